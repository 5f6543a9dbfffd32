/*
 * Shared helpers for the Robolectric tests: they run the main looper, register fake cameras, start
 * screens as a device would, write media files with set modification times and render screens to
 * PNG. startCamera grants the permission and registers the camera before setup. started turns the
 * next intent an activity launched into a running activity.
 */
package com.tormetec.telescopezoom;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Test helper: starts the app's screens on Robolectric's camera and reads their state. */
final class Screens {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs only tasks already due, while idleFor also moves the looper clock forward so that
        // delayed posts run too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The camera screen with the camera permission granted and a back camera registered. */
    static ActivityController<MainActivity> startCamera() {
        // Granted and registered before setup, so the screen's start-up already finds them in
        // place.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** The camera the screen opened. */
    static Camera camera(MainActivity activity) {
        // Reads private fields by name, so renaming either field in the app makes
        // ReflectionHelpers throw here.
        Object loader = ReflectionHelpers.getField(activity, "mCameraLoader");
        return ReflectionHelpers.getField(loader, "mCameraInstance");
    }

    /** The app's folder, Pictures/folder_name, as the FileProvider's external-path sees it too. */
    static File mediaDir() {
        // Makes getExternalStorageDirectory return the public directory root, which Pictures sits
        // under, so the provider's external roots cover the files made here.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory("").toPath());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app().getString(R.string.folder_name));
        dir.mkdirs();
        return dir;
    }

    static File makeFile(String name, long modified) throws Exception {
        File file = new File(mediaDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        // Tests rely on these times to fix which file counts as newest.
        file.setLastModified(modified);
        return file;
    }

    static Activity started(Activity from) {
        // Takes the next intent the activity started from Robolectric's record, removing it, and
        // builds that activity from it.
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(activityClass(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Turns a component that is not on the class path into a test failure.
            throw new AssertionError(e);
        }
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    static void savePng(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a window with zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
