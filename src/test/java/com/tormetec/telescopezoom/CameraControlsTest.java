/*
 * Robolectric tests for MainActivity's camera controls. start opens the camera screen and gives
 * the shadow camera zoom ratios of 1x, 2x and 4x. That lets the tests check how a requested zoom
 * is split between the camera's zoom index and the x scale of the first GPUImage filter. Helpers
 * read the preview, its filter group, the labels and the progress bars. They drive hold-to-repeat
 * buttons and touch gestures with synthetic MotionEvents while moving the clock.
 */
package com.tormetec.telescopezoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/** The camera screen's controls: zoom, pinch, exposure, colour/BW, tap to focus, camera facing. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {

    private MainActivity main;

    private void start() {
        main = Screens.startCamera().get();
        // The parameters are fetched, changed and set back. zoom-ratios are in hundredths, so
        // 100,200,400 means 1x, 2x and 4x at indices 0 to 2.
        Camera.Parameters p = Screens.camera(main).getParameters();
        p.set("zoom-supported", "true");
        p.set("zoom-ratios", "100,200,400");
        Screens.camera(main).setParameters(p);
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private GPUImageView preview() {
        // The tests expect the preview to be the first child of layRoot.
        return (GPUImageView) ((RelativeLayout) view(R.id.layRoot)).getChildAt(0);
    }

    private List<GPUImageFilter> filters() {
        return ((GPUImageFilterGroup) preview().getFilter()).getFilters();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int bar(int id) {
        return ((ProgressBar) view(id)).getProgress();
    }

    private float exposure() {
        // Exposure is the group's second filter; the transform is first and the colour filter
        // third.
        return ((GPUImageExposureFilter) filters().get(1)).getExposure();
    }

    private void press(int id, int action) {
        // The touch lands at (10, 10) inside the button, with down time and event time both 0.
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    private void hold(int id, long ms) {
        press(id, MotionEvent.ACTION_DOWN);
        // The button stays down while the clock runs, so repeats keep firing. The extra 200 ms
        // after release lets tasks already due run.
        Screens.idleFor(ms);
        press(id, MotionEvent.ACTION_UP);
        Screens.idleFor(200);
    }

    private void assertZoom(String label, int index, float scale) {
        assertEquals(label, text(R.id.txtZoom));
        assertEquals(index, Screens.camera(main).getParameters().getZoom());
        // Element 0 of the 4x4 transform is the x scale, the part of the zoom done in the preview.
        assertEquals(scale, ((GPUImageTransformFilter) filters().get(0)).getTransform3D()[0], 1e-4);
    }

    @Test
    public void zoomButtonsRepeatSpeedUpAndSplitOpticalAndDigital() {
        start();
        press(R.id.btnZoomPlus, MotionEvent.ACTION_DOWN);
        // Pressing gives one step at once, before any delay.
        assertZoom("1.1x", 0, 1);
        Screens.idleFor(250);
        // The label moves 0.5 in the first 250 ms and 0.9 in the next 200 ms, so each step grows
        // the longer the button is held.
        assertZoom("1.6x", 0, 1);
        Screens.idleFor(200);
        // At 2.5x the camera is at index 1 and the preview is still unscaled.
        assertZoom("2.5x", 1, 1);
        press(R.id.btnZoomPlus, MotionEvent.ACTION_UP);
        Screens.idleFor(1000);
        // After release nothing more changes, even a second later.
        assertEquals("2.5x", text(R.id.txtZoom));

        hold(R.id.btnZoomPlus, 3000);
        // At 30x the camera is at its last index (4x) and the preview scale of 7.5 makes up the
        // rest: 4 × 7.5 = 30.
        assertZoom("30.0x", 2, 7.5f);
        // The zoom bar reads 290 at 30.0x.
        assertEquals(290, bar(R.id.zoomBar));
        hold(R.id.btnZoomMinus, 3000);
        // Three seconds on minus bring it back down to 1.0x, with the camera at index 0 and no
        // preview scale.
        assertZoom("1.0x", 0, 1);
    }

    private void pinch(long downTime, float spacing) {
        // Two pointers at y 0, the first at x 0 and the second at x = spacing. The down time marks
        // which gesture a move belongs to.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[1].id = 1;
        coords[1].x = spacing;
        preview().dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_MOVE,
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pinchZoomsInAndOut() {
        start();
        pinch(1, 100);
        assertEquals("1.0x", text(R.id.txtZoom));
        // Within one gesture, spacing going from 100 to 200 to 300 takes 1.0x to 1.2x, and
        // dropping back to 250 lowers it to 1.1x.
        pinch(1, 200);
        pinch(1, 300);
        assertEquals("1.2x", text(R.id.txtZoom));
        pinch(1, 250);
        assertEquals("1.1x", text(R.id.txtZoom));
        // A new gesture's first move only records its spacing.
        pinch(2, 50);
        assertEquals("1.1x", text(R.id.txtZoom));
    }

    @Test
    public void exposureStaysInRangeAndColourSwitchKeepsIt() {
        start();
        // Two seconds on plus reach 100%, shown without decimals, while the amp bar reads 70.
        hold(R.id.btnAmpPlus, 2000);
        assertEquals("100%", text(R.id.txtExpPercent));
        assertEquals(70, bar(R.id.ampBar));
        hold(R.id.btnAmpMinus, 3000);
        // Three seconds on minus reach the bottom, shown with one decimal. The exposure filter
        // then holds -2.
        assertEquals("0.0%", text(R.id.txtExpPercent));

        view(R.id.btnBW).performClick();
        assertTrue(view(R.id.btnBW).isSelected());
        assertFalse(view(R.id.btnColorCamera).isSelected());
        assertTrue(filters().get(2) instanceof GPUImageSaturationFilter);
        // The exposure of -2 set in colour mode carries over into BW, which puts a saturation
        // filter third.
        assertEquals(-2, exposure(), 1e-4);
        view(R.id.btnColorCamera).performClick();
        assertTrue(view(R.id.btnColorCamera).isSelected());
        assertFalse(view(R.id.btnBW).isSelected());
        // In colour mode the group still holds three filters.
        assertEquals(3, filters().size());
    }

    private void tap(float x, float y, float upX) {
        // Down and up are 50 ms apart. The up's x can differ from the down's to make a drag.
        preview().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        preview().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, upX, y, 0));
    }

    private int focusImage() {
        // The shadow records which drawable resource the focus image was created from.
        return shadowOf(((ImageView) view(R.id.imgFocus)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapFocusesShowsResultAndHides() {
        start();
        View focus = view(R.id.imgFocus);
        Camera camera = Screens.camera(main);
        tap(300, 400, 300);
        assertEquals(View.VISIBLE, focus.getVisibility());
        // Until the autofocus answers, the indicator shows the plain focus image.
        assertEquals(R.drawable.focus, focusImage());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(R.drawable.focus_succeed, focusImage());
        // After a successful focus the indicator stays up for 1000 ms: still visible at 999 ms,
        // gone at 1000 ms.
        Screens.idleFor(999);
        assertEquals(View.VISIBLE, focus.getVisibility());
        Screens.idleFor(1);
        assertEquals(View.GONE, focus.getVisibility());

        tap(200, 250, 210);
        Screens.idle();
        // The indicator is centred on the up position, so x follows the up's 210 rather than the
        // down's 200.
        assertEquals(210 - focus.getWidth() / 2, focus.getX(), 0.5);
        assertEquals(250 - focus.getHeight() / 2, focus.getY(), 0.5);
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        // A failed focus shows its own image.
        assertEquals(R.drawable.focus_failed, focusImage());
        Screens.idleFor(1000);
        // A drag is no tap.
        tap(0, 400, 500);
        // A drag of 500 px to the side brings up no focus indicator.
        assertEquals(View.GONE, focus.getVisibility());
    }

    @Test
    public void frontCameraIsMirroredBackCameraNot() {
        start();
        // The default back camera is not mirrored.
        assertFalse(preview().getGPUImage().isFlipHorizontal());
        // Adds a front camera at id 0 with sensor orientation 270. A freshly built activity then
        // opens it.
        Screens.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(preview().getGPUImage().isFlipHorizontal());
        // With the display unrotated, the front camera at 270 gives (360 - 270) % 360 = 90 in
        // CameraHelper.
        assertEquals(90, preview().getGPUImage().getDegrees());
    }
}
