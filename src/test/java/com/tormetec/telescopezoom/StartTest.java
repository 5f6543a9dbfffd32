/*
 * Starts the app from its manifest launcher intent and checks four paths: the hand-off from the
 * permission screen to the camera screen, the camera screen's controls and defaults, that screen
 * without the permission, and a camera that fails to open. Native graphics mode gives views real
 * layout and drawing, which the size checks and the PNG snapshots need. Each test registers a back
 * camera first and grants or withholds the camera permission to pick its path.
 */
package com.tormetec.telescopezoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.tormetec.telescopezoom.utils.CameraHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The app's start: the manifest's launcher activity, started as the system would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    private Activity launch() {
        // The same intent the home screen would fire, resolved from the manifest's launcher entry.
        Intent launcher = Screens.app().getPackageManager().getLaunchIntentForPackage(Screens.app().getPackageName());
        assertNotNull(launcher);
        Activity activity = Robolectric.buildActivity(Screens.activityClass(launcher), launcher).setup().get();
        Screens.idle();
        return activity;
    }

    @Test
    public void withoutPermissionAsksThenOpensTheCamera() throws Exception {
        Screens.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        Activity permissions = launch();
        // With no camera permission, the launcher screen stays up and asks for it.
        assertTrue(permissions instanceof PermissionsActivity);
        assertFalse(permissions.isFinishing());
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        Screens.savePng(permissions, "permission");

        // Refused: the explanation stays.
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(permissions.isFinishing());

        // Granted in the shadow before the result arrives, because the camera screen checks the
        // permission itself and closes without it, as the third test shows.
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.CAMERA);
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(permissions.isFinishing());
        Activity camera = Screens.started(permissions);
        Screens.idle();
        assertTrue(camera instanceof MainActivity);
        assertNotNull(Screens.camera((MainActivity) camera));
    }

    @Test
    public void withPermissionShowsTheCameraScreen() throws Exception {
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.CAMERA);
        Screens.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        Activity permissions = launch();
        assertTrue(permissions.isFinishing());
        MainActivity main = (MainActivity) Screens.started(permissions);
        Screens.idle();
        // Robolectric tracks preview state on its shadow camera.
        assertTrue(shadowOf(Screens.camera(main)).isPreviewing());
        for (int id : new int[]{R.id.compass, R.id.btnZoomPlus, R.id.btnZoomMinus, R.id.zoomBar, R.id.btnAmpPlus,
                R.id.btnAmpMinus, R.id.ampBar, R.id.btnColorCamera, R.id.btnBW, R.id.btnCapture, R.id.btnRecord,
                R.id.imgGallery, R.id.bottomBar}) {
            View view = main.findViewById(id);
            // isShown needs the view and every ancestor to be visible; the size check catches a
            // control laid out with no room.
            assertTrue(view.isShown());
            assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        }
        assertEquals("1.0x", ((TextView) main.findViewById(R.id.txtZoom)).getText().toString());
        assertEquals("28.6%", ((TextView) main.findViewById(R.id.txtExpPercent)).getText().toString());
        assertTrue(main.findViewById(R.id.btnColorCamera).isSelected());
        assertEquals(View.GONE, main.findViewById(R.id.layInfo).getVisibility());
        Screens.savePng(main, "camera");
    }

    @Test
    public void cameraScreenWithoutPermissionHandsOverAndCloses() {
        Screens.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Without permission the screen finishes during setup, before any pause.
        assertTrue(controller.get().isFinishing());
        // Runs the rest of the lifecycle; the intent the screen started stays recorded for the
        // check below.
        controller.pause().stop().destroy();
        assertTrue(Screens.started(controller.get()) instanceof PermissionsActivity);
    }

    @Test
    public void cameraThatCannotOpenLeavesTheScreenUp() {
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Screens.startCamera();
        MainActivity main = controller.get();
        // Swapped into the private field after a normal start, so only the reopen on resume meets
        // the failing helper.
        ReflectionHelpers.setField(main, "mCameraHelper", new CameraHelper(main) {
            @Override
            public Camera openCamera(int id) {
                throw new RuntimeException("Fail to connect to camera service");
            }
        });
        controller.pause().resume();
        // The test expects the loader to end with no camera instead of the screen crashing or
        // closing.
        assertNull(Screens.camera(main));
        main.findViewById(R.id.btnCapture).performClick();
        main.findViewById(R.id.btnRecord).performClick();
        // Capture and record with no camera must leave the screen open.
        assertFalse(main.isFinishing());
    }
}
