/*
 * Exercises the gallery grid and the full-screen viewer against real files written to the app's
 * media folder. Each test first writes files with rising modification times and has FileManager
 * rescan them. It then starts screens directly or through the camera screen and drives them with
 * clicks, synthetic touches and the delete dialog. Ad requests are counted by listening for the
 * app's local SHOW_AD broadcast, and the main looper is idled after actions so posted work runs
 * before the asserts.
 */
package com.tormetec.telescopezoom;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tormetec.telescopezoom.utils.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The gallery grid opened from the camera screen, and the full-screen viewer. */
@RunWith(RobolectricTestRunner.class)
public class GalleryViewerTest {

    /**
     * Prefix every shared or played file URI must carry: the provider's content authority.
     */
    private static final String PROVIDER = "content://com.tormetec.telescopezoom.provider/";
    /**
     * JUnit makes a new test object for each test, so the count starts at zero every time.
     */
    private int ads;

    private void countAds() {
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so the count only
        // moves after Screens.idle.
        LocalBroadcastManager.getInstance(Screens.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ads++;
            }
        }, new IntentFilter(NVApplication.SHOW_AD));
    }

    private static File[] files(String... names) throws Exception {
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            // Times rise by 1000 ms per file in argument order, so the fourth name gets 1,003,000
            // and the last name is always the newest.
            files[i] = Screens.makeFile(names[i], 1_000_000L + i * 1000);
        }
        // Rescanned after writing so FileManager sees the files just made.
        FileManager.getInstance().initPhotosPaths();
        return files;
    }

    private static Activity viewer(int pos) {
        Activity viewer = Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent(Screens.app(), PhotoViewActivity.class).putExtra("pos", pos)).setup().get();
        Screens.idle();
        return viewer;
    }

    private static String title(Activity viewer) {
        return ((TextView) viewer.findViewById(R.id.txtTitle)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // Idled after the release so any click or toggle the view posted runs before the caller
        // checks.
        Screens.idle();
    }

    private static void delete(Activity viewer, File file) {
        viewer.findViewById(R.id.btnDelete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The file must still exist while the confirmation shows, so removal waits for the
        // positive button.
        assertTrue(dialog.isShowing() && file.exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertFalse(file.exists());
    }

    @Test
    public void thumbnailOpensTheGridAndTheNewestFile() throws Exception {
        File video = files("p0.jpg", "p1.jpg", "v2.mp4", "p3.jpg")[2];
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(Screens.app(), Uri.fromFile(video)),
                METADATA_KEY_DURATION, "65000");
        MainActivity main = Screens.startCamera().get();
        main.findViewById(R.id.imgGallery).performClick();
        // Latest first: the viewer on top of the gallery.
        Intent top = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), top.getComponent().getClassName());
        // Position 3 is the fourth file, p3.jpg, the newest by modification time.
        assertEquals(3, top.getIntExtra("pos", -1));
        Activity gallery = Screens.started(main);
        Screens.idle();

        RecyclerView grid = gallery.findViewById(R.id.recView);
        assertEquals(4, grid.getChildCount());
        View c0 = grid.getChildAt(0), c2 = grid.getChildAt(2);
        for (int i = 0; i < 4; i++) {
            View cell = grid.getChildAt(i);
            // Three columns with 10 px gaps: cell 3 wraps to a second row whose top is cell 0's
            // bottom plus 10, and cells 1 and 2 start 10 px right of their left neighbour.
            assertEquals(i == 3 ? c0.getBottom() + 10 : c0.getTop(), cell.getTop());
            assertEquals(i % 3 == 0 ? 0 : grid.getChildAt(i - 1).getRight() + 10, cell.getLeft());
            int shown = i == 2 ? View.VISIBLE : View.GONE;
            assertEquals(shown, cell.findViewById(R.id.iconVideo).getVisibility());
            assertEquals(shown, cell.findViewById(R.id.txtLength).getVisibility());
        }
        // The registered 65000 ms is 65 s, shown as one minute and five seconds.
        assertEquals("01:05", ((TextView) c2.findViewById(R.id.txtLength)).getText().toString());

        c2.findViewById(R.id.img).performClick();
        // Grid order matches file order, so the video cell opens the viewer at position 2.
        assertEquals(2, shadowOf(gallery).getNextStartedActivity().getIntExtra("pos", -1));
        // Counting starts only now, so the one ad expected below is tied to closing the gallery.
        countAds();
        gallery.findViewById(R.id.btnClose).performClick();
        Screens.idle();
        assertTrue(gallery.isFinishing());
        assertEquals(1, ads);
    }

    @Test
    public void viewerSharesSwipesTogglesPlaysAndGoesBack() throws Exception {
        files("p0.jpg", "v1.mp4", "p2.jpg");
        Activity viewer = viewer(0);
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        View layBar = viewer.findViewById(R.id.layBar), bottomBar = viewer.findViewById(R.id.bottomBar);
        assertEquals("1/3", title(viewer));

        viewer.findViewById(R.id.btnShare).performClick();
        // The share button starts a chooser, and Intent.createChooser carries the real send intent
        // in EXTRA_INTENT.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        String shared = send.getParcelableExtra(Intent.EXTRA_STREAM).toString();
        assertTrue(shared, shared.startsWith(PROVIDER) && shared.endsWith("/p0.jpg"));

        float w = pager.getWidth(), y = pager.getHeight() / 2f;
        touch(pager, MotionEvent.ACTION_DOWN, w * 0.8f, y);
        // A leftward drag: down at 80% of the width, moves at about 70%, 60% and on down to 20%,
        // then release at 20%, which the pager takes as a swipe to the next page.
        for (float x = 0.7f; x > 0.15f; x -= 0.1f) {
            touch(pager, MotionEvent.ACTION_MOVE, w * x, y);
        }
        touch(pager, MotionEvent.ACTION_UP, w * 0.2f, y);
        Screens.idle();
        assertEquals("2/3", title(viewer));

        // Share hid the bars; taps on the video page beside its play button toggle them.
        tap(pager, 5, y);
        assertTrue(layBar.isShown() && bottomBar.isShown());
        tap(pager, 5, y);
        assertFalse(layBar.isShown() || bottomBar.isShown());

        tap(pager, w / 2, y);
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        // assertEquals on the whole flag set means the read grant is the only flag on the intent.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, play.getFlags());
        assertTrue(play.getDataString().startsWith(PROVIDER) && play.getDataString().endsWith("/v1.mp4"));

        countAds();
        viewer.findViewById(R.id.btnBack).performClick();
        Screens.idle();
        assertTrue(viewer.isFinishing());
        // The result carries the page the viewer ended on, index 1 after the swipe.
        assertEquals(1, shadowOf(viewer).getResultIntent().getIntExtra("newPosition", -1));
        assertEquals(1, ads);
    }

    @Test
    public void deleteRemovesTheOnlyTheLastOrAMiddleFileAndTheGridRefreshes() throws Exception {
        File only = files("a.jpg")[0];
        Activity viewer = viewer(0);
        delete(viewer, only);
        // Deleting the only file leaves nothing to show, so the viewer closes.
        assertTrue(viewer.isFinishing());
        assertEquals(0, FileManager.getInstance().getFilesCount());

        File[] f = files("p0.jpg", "p1.jpg", "v2.mp4", "p3.jpg");
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class).setup();
        // Paused before the deletions so the grid keeps its old four cells until resume, which the
        // checks below rely on.
        gallery.pause();
        delete(viewer = viewer(3), f[3]);
        // With the newest of four removed, the viewer shows the new last file, 3 of 3.
        assertEquals("3/3", title(viewer));
        delete(viewer = viewer(1), f[1]);
        assertEquals("2/2", title(viewer));

        RecyclerView grid = gallery.get().findViewById(R.id.recView);
        assertEquals(4, grid.getChildCount());
        gallery.resume();
        assertEquals(2, grid.getChildCount());
        // After resume the grid has refreshed, and the test expects FileManager's deletion flag to
        // be cleared.
        assertFalse(FileManager.getInstance().fileDeleted);
    }
}
