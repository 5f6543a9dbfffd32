/*
 * Robolectric tests for MainActivity's capture paths: photos by button and volume key, video
 * recording, and refused storage and audio permissions. start prepares the media folder and grants
 * the given permissions before opening the camera screen. answer replays the activity's latest
 * permission request with chosen results. assertInserted checks that the last saved file reached
 * both the media store and the end of FileManager's list. The main looper is stepped by hand, and
 * the video timer is waited for with real sleeps.
 */
package com.tormetec.telescopezoom;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormetec.telescopezoom.utils.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/** Photo, video, refused permissions (info panel, settings, Back), rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    private MainActivity start(String... granted) {
        Screens.mediaDir();
        // Granting before start means MainActivity never has to ask for these permissions.
        shadowOf(Screens.app()).grantPermissions(granted);
        return Screens.startCamera().get();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void assertInserted(MainActivity main, Uri table, File file) {
        List<InsertStatement> inserts = shadowOf(main.getContentResolver()).getInsertStatements();
        // Only the last insert is checked, because earlier steps in the same test may have
        // inserted other files.
        InsertStatement last = inserts.get(inserts.size() - 1);
        assertEquals(table, last.getUri());
        // The "_data" column carries the file's path.
        assertEquals(file.getAbsolutePath(), last.getContentValues().getAsString("_data"));
        assertTrue(FileManager.getInstance().getLastPhotoUri().endsWith("/" + file.getName()));
    }

    private static String[] answer(MainActivity main, int... results) {
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The callback is called directly with the last request's code and permissions, so results
        // can be given one per permission in request order.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request.requestedPermissions;
    }

    private static void back(MainActivity main) {
        // A full down and up pair is sent, because onBackPressed fires on the key up.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void photoByButtonAndVolumeKey() {
        MainActivity main = start(WRITE_EXTERNAL_STORAGE);
        Camera camera = Screens.camera(main);
        File dir = Screens.mediaDir();
        main.findViewById(R.id.btnCapture).performClick();
        // Focus mode is auto: nothing is saved before the autofocus answers.
        assertEquals(0, dir.list().length);
        // A successful autofocus lets the capture go ahead.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // Step the looper to see the flash fade in, then reset.
        View flash = main.findViewById(R.id.viewAnim);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        float peak = 0;
        // Runs at most 100 tasks one at a time, recording the flash's highest alpha before the
        // animation resets it.
        for (int i = 0; i < 100 && !looper.isIdle(); i++) {
            looper.runOneTask();
            peak = Math.max(peak, flash.getAlpha());
        }
        assertTrue(peak > 0.9f);
        // Once the animation ends, the flash view is transparent again.
        assertEquals(0f, flash.getAlpha(), 0f);
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".jpg"));
        assertInserted(main, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files[0]);

        // A lastShowDate of 1 makes the rating prompt long overdue, so this capture brings it up.
        main.getSharedPreferences("apprater", 0).edit().putLong("lastShowDate", 1).commit();
        // The activity consumes volume up and starts a capture, just as the button does.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        Screens.idle();
        assertEquals(2, dir.list().length);
        // The rating dialog appears after the second photo.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnRate).isShown());
    }

    @Test
    public void storageRefusedShowsPanelSettingsAndBack() {
        MainActivity main = start();
        Camera camera = Screens.camera(main);
        main.findViewById(R.id.btnCapture).performClick();
        // With storage refused, the info panel explains why capture needs it.
        answer(main, PERMISSION_DENIED);
        ViewGroup info = main.findViewById(R.id.layInfo);
        assertTrue(info.isShown());
        assertEquals(main.getString(R.string.capture_permission), text(main, R.id.txtInfo));

        // The panel's second child hides the panel and opens the app's details page in system
        // settings.
        info.getChildAt(1).performClick();
        assertEquals(View.GONE, info.getVisibility());
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + main.getPackageName()), settings.getData());

        // After a second refusal, Back only hides the panel and does not leave the screen.
        answer(main, PERMISSION_DENIED);
        back(main);
        assertEquals(View.GONE, info.getVisibility());
        assertFalse(main.isFinishing());

        // Granted later: the capture is retried a second after.
        shadowOf(Screens.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A later grant retries the capture after exactly 1000 ms: no autofocus at 900 ms, one at
        // 1000 ms.
        answer(main, PERMISSION_GRANTED);
        Screens.idleFor(900);
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        Screens.idleFor(100);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        back(main);
        // With the panel closed, Back finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void recordAfterAudioGrantedThenStop() throws Exception {
        MainActivity main = start(WRITE_EXTERNAL_STORAGE);
        File dir = Screens.mediaDir();
        View record = main.findViewById(R.id.btnRecord);
        record.performClick();
        // Record asks for storage and audio together, in that order. Refusing audio shows the
        // record panel.
        String[] asked = answer(main, PERMISSION_GRANTED, PERMISSION_DENIED);
        assertEquals(List.of(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO), List.of(asked));
        assertTrue(main.findViewById(R.id.layInfo).isShown());
        assertEquals(main.getString(R.string.record_permission), text(main, R.id.txtInfo));

        shadowOf(Screens.app()).grantPermissions(RECORD_AUDIO);
        // With both granted, recording starts within a second and creates one file named VID_
        // followed by 8 and 6 digits.
        answer(main, PERMISSION_GRANTED, PERMISSION_GRANTED);
        Screens.idleFor(1000);
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertTrue(main.findViewById(R.id.txtDuration).isShown());
        // The gallery and colour mode buttons are disabled while recording.
        int[] locked = {R.id.imgGallery, R.id.btnColorCamera, R.id.btnBW};
        for (int id : locked)
            assertFalse(main.findViewById(id).isEnabled());
        // The timer ticks on its own thread and posts to the UI thread.
        for (int i = 0; i < 50 && text(main, R.id.txtDuration).equals("00:00:00"); i++) {
            // Real sleeps, up to 5 s in all, because the timer thread does not follow the looper's
            // clock.
            Thread.sleep(100);
            Screens.idle();
        }
        assertEquals("00:00:01", text(main, R.id.txtDuration));
        // The recording animation is on screen while recording.
        assertTrue(main.findViewById(R.id.imgAnim).isShown());

        // A second tap stops recording, re-enables the buttons, hides the timer and registers the
        // video.
        record.performClick();
        Screens.idle();
        for (int id : locked)
            assertTrue(main.findViewById(id).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.txtDuration).getVisibility());
        assertInserted(main, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, files[0]);
    }

    @Test
    public void recordWithoutMediaFolderDoesNotStart() throws Exception {
        MainActivity main = start(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        // The folder's name leads into a plain file, as when its storage is gone: it cannot be made.
        File dir = Screens.mediaDir();
        // delete works here only because the folder is empty.
        dir.delete();
        File gone = new File(dir.getParentFile(), "gone");
        new FileOutputStream(gone).close();
        Files.createSymbolicLink(dir.toPath(), new File(gone, "x").toPath());
        main.findViewById(R.id.btnRecord).performClick();
        // Recording did not start: the timer is hidden and BW stays enabled.
        assertEquals(View.GONE, main.findViewById(R.id.txtDuration).getVisibility());
        assertTrue(main.findViewById(R.id.btnBW).isEnabled());
        // Not left recording: the next tap tries again instead of stopping.
        main.findViewById(R.id.btnRecord).performClick();
        // Neither tap inserted anything into the media store.
        assertTrue(shadowOf(main.getContentResolver()).getInsertStatements().isEmpty());
    }
}
