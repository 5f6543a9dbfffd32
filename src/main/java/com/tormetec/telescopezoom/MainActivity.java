/*
 * Runs a full-screen camera screen that shows the live preview through a GPU filter chain and adds
 * zoom, exposure, tap focus, photo capture, video recording, a compass strip and interstitial ads.
 * onResume builds a new GPUImageView, opens the camera through CameraLoader and installs a colour
 * or black-and-white filter group, and onPause undoes each of these steps. zoomTo and exposureTo
 * clamp a value and push it into the current filters, the camera zoom and the slider bars, so they
 * need a filter group in place first. Capture and record check storage (and audio) permission
 * first and are retried from onRequestPermissionsResult once it is granted. Saved photos and
 * videos go to FileManager and are inserted into MediaStore.
 */
package com.tormetec.telescopezoom;

import android.Manifest;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.tormetec.telescopezoom.utils.CameraHelper;
import com.tormetec.telescopezoom.utils.Compass;
import com.tormetec.telescopezoom.utils.CompassView;
import com.tormetec.telescopezoom.utils.FileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Minimum gap in milliseconds (90 s) between two interstitials, compared against lastAdShown
     * in showInterstitial.
     */
    private static final long AdInterval = 90000;
    /**
     * True from the start of a recording until record() is called again. It makes record() stop
     * rather than start, blocks ads, makes capture skip autofocus and picks video focus after a
     * tap focus.
     */
    private boolean mIsRecording = false;
    private View bottomBar;
    private Compass compass;
    private TextView txtInfo;
    private RelativeLayout layRoot;
    private ImageView imgFocus, imgGallery, imgAnim;
    private TextView btnColorCamera;
    private TextView btnBW;
    private ImageView btnCapture, btnRecord;
    private View layZoom, layExp;
    private TextView txtExpPercent, txtZoom;
    private ProgressBar zoomBar, ampBar;
    private View viewAnim;
    private View layInfo;
    /**
     * Rotation in degrees (0, 90 or 270) passed to saved pictures and to the movie writer. It is
     * kept current by the orientation listener.
     */
    private int screenDegree = 0;
    /**
     * The single-finger touch path only starts a tap focus while this is true, and every ACTION_UP
     * sets it back to true.
     */
    private boolean canFocus = true;
    private CameraHelper mCameraHelper;
    private CameraLoader mCameraLoader;
    private GPUImageView mGPUImageView;
    /**
     * Hides the focus ring one second after a focus attempt. autoFocus removes any pending run
     * first, so an earlier tap cannot hide a newer ring early.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };
    private boolean hasFlash;
    /**
     * Guards the torch methods, so turnOffFlash only writes camera parameters after turnOnFlash
     * has switched the torch on.
     */
    private boolean isFlashOn;
    /**
     * Upper bound for zoomTo; the lower bound is 1. With zoomBar progress computed as (zoom - 1) *
     * 10, this maximum gives 290.
     */
    private static final float TOTAL_ZOOM = 30;
    /**
     * Upper bound for exposureTo; the lower bound of -2 is coded there. The whole range of 7 maps
     * to 70 slider steps of 0.1.
     */
    private static final float TOTAL_EXP = 5;
    /**
     * currentZoom is the total magnification asked for. currentScale is the part left to the GPU
     * transform after any optical camera zoom.
     */
    private float currentZoom = 1;
    private float currentScale = 1.0f;
    /**
     * These filter references are replaced each time setFilter or setBWFilter builds a group, and
     * zoomTo, exposureTo and record write into whichever group is current.
     */
    private GPUImageExposureFilter exposureFilter;
    private GPUImageTransformFilter scaleFilter;
    private GPUImageFilter mFilter;
    private GPUImageMovieWriter mMovieWriter;
    /**
     * One Timer for the activity's lifetime drives the recording clock. tTask is the running tick
     * task, and duration counts whole seconds since recording began.
     */
    private Timer timer;
    private TextView txtDuration;
    private TimerTask tTask;
    private long duration = 0;
    /**
     * Time of the last interstitial, or of onCreate, checked against AdInterval.
     */
    private long lastAdShown;
    private OrientationEventListener orientationEventListener;
    /**
     * Type codes for getOutputMediaFile.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * File of the current recording. It is set on start and read again on stop to register it with
     * FileManager and MediaStore.
     */
    File recordFile;
    private InterstitialAd mInterstitialAd;
    /**
     * Display size in pixels, measured once in onCreate. It is used to lay out the bottom bar, to
     * size recorded frames and to clamp tap areas.
     */
    private int screenWidth, screenHeight;


    /**
     * Reads the default display's metrics, so the values hold for the orientation at the time of
     * the call.
     */
    public void initScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, so the title is removed and
        // full screen is set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        initScreenSize();
        // Starts the ad gap from creation, so no interstitial can show during the first 90
        // seconds.
        lastAdShown = System.currentTimeMillis();
        // The compass strip is set up to span 270 degrees, white on black and with no marker. The
        // Compass object then drives it and the heading text between onResume and onPause.
        CompassView compassView = findViewById(R.id.compass);
        compassView.setDegrees(0f);
        compassView.setBackgroundColor(Color.BLACK);
        compassView.setLineColor(Color.WHITE);
        compassView.setTextColor(Color.WHITE);
        compassView.setShowMarker(false);
        compassView.setRangeDegrees(270);

        compass = new Compass(this);
        compass.setArrowImageView(compassView);
        compass.setAzimuthTextView(findViewById(R.id.txtHeading),true);

        layInfo = findViewById(R.id.layInfo);
        txtInfo = findViewById(R.id.txtInfo);
        txtDuration = findViewById(R.id.txtDuration);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        btnColorCamera = findViewById(R.id.btnColorCamera);
        btnBW = findViewById(R.id.btnBW);
        btnCapture = findViewById(R.id.btnCapture);
        btnRecord = findViewById(R.id.btnRecord);
        imgGallery = findViewById(R.id.imgGallery);
        imgAnim = findViewById(R.id.imgAnim);
        bottomBar = findViewById(R.id.bottomBar);
        txtExpPercent = findViewById(R.id.txtExpPercent);
        txtZoom = findViewById(R.id.txtZoom);
        zoomBar = findViewById(R.id.zoomBar);
        ampBar = findViewById(R.id.ampBar);
        layExp = findViewById(R.id.layExp);
        layZoom = findViewById(R.id.layZoom);
        // Plain buttons go through onClick. The four zoom and exposure buttons use touchListener,
        // so holding them repeats.
        btnColorCamera.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnBW.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        findViewById(R.id.btnZoomPlus).setOnTouchListener(touchListener);
        findViewById(R.id.btnZoomMinus).setOnTouchListener(touchListener);
        findViewById(R.id.btnAmpPlus).setOnTouchListener(touchListener);
        findViewById(R.id.btnAmpMinus).setOnTouchListener(touchListener);
        // Colour mode starts selected. onResume later reads btnBW's selection to pick the filter
        // group, so the mode survives a pause.
        btnColorCamera.setSelected(true);
        // Only the helpers are built here. The camera itself is opened in onResume and released in
        // onPause.
        mCameraHelper = new CameraHelper(this);
        mCameraLoader = new CameraLoader();
        // Enabled in onResume only when the device can report orientation, and disabled in
        // onPause.
        orientationEventListener = new OrientationEventListener(MainActivity.this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }

                // Map the device rotation to the degree used for saved photos and videos
                if (orientation < 315 && orientation >= 45) {
                    // Worked cases: 100 gives 90, 180 gives 0, 300 gives 270, and 10 or 330 fall
                    // to the outer else and give 0. Upside down (135 to 225) also maps to 0.
                    if (orientation >= 45 && orientation < 135) {
                        screenDegree = 90;
                    } else if (orientation >= 135 && orientation < 225) {
                        screenDegree = 0;
                    } else if (orientation >= 225 && orientation < 315) {
                        screenDegree = 270;
                    }
                } else {
                    screenDegree = 0;
                }
            }
        };

        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // The Timer cannot be reused once onDestroy cancels it.
        timer = new Timer();
        // Recording is disabled and dimmed below API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            btnRecord.setEnabled(false);
            btnRecord.setAlpha(0.4f);
        }

        // View sizes are zero until the first layout, so slider placement waits for it. The
        // listener removes itself with the method that matches the API level, so it runs once.
        layExp.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    layExp.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    layExp.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // bottomBarY is captured only once. configVertSliders therefore offsets from the
                // bar's laid-out position and not from an already shifted one.
                if (bottomBarY == 0)
                    bottomBarY = bottomBar.getY();
                configVertSliders();
            }
        });

        initAdMob();

        // Each local SHOW_AD broadcast reaches showAdReceiver. The receiver is unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(showAdReceiver, new IntentFilter(NVApplication.SHOW_AD));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the Timer drops any pending duration tick.
        timer.cancel();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards every SHOW_AD broadcast to showInterstitial, which decides whether an ad is
     * actually shown.
     */
    BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showInterstitial();
        }
    };

    /**
     * Shared by all four hold buttons. step grows by 0.1 on each 100 ms tick while isPressed stays
     * true.
     */
    boolean isPressed = false;
    float step = 0.1f;
    Handler repeatHandler = new Handler();
    /**
     * Returns true for every event, so the view keeps the gesture and receives the matching UP.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            // A CANCEL ends the repeat chain like an UP. A new DOWN drops this button's chain if
            // it still waits for its next tick, so a quick second press never runs two.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    repeatHandler.removeCallbacksAndMessages(v);
                    // Each press starts from the smallest step, whatever a previous hold reached.
                    step = 0.1f;
                    isPressed = true;
                    touchedView(v);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Only the flag is cleared here. The next scheduled tick sees it, resets step
                    // and stops rescheduling, so the repeat ends within 100 ms.
                    isPressed = false;
                    break;
            }
            return true;
        }
    };

    // Repeats while the button is held, accelerating the step each time
    private void touchedView(final View v) {
        // Trace for a zoom hold from 1.0: DOWN applies step 0.1 to give 1.1, the first tick raises
        // step to 0.2 to give 1.3, and the next raises it to 0.3 to give 1.6.
        if (!isPressed) {
            step = 0.1f;
            return;
        }
        // Values are passed unclamped; zoomTo and exposureTo keep them in range.
        switch (v.getId()) {
            case R.id.btnAmpPlus:
                exposureTo(currentExp + step);
                break;
            case R.id.btnAmpMinus:
                exposureTo(currentExp - step);
                break;
            case R.id.btnZoomPlus:
                zoomTo(currentZoom + step);
                break;
            case R.id.btnZoomMinus:
                zoomTo(currentZoom - step);
                break;
        }
        // Posted with the button as its token, so a new press of that button can drop it.
        repeatHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                step += 0.1;
                touchedView(v);
            }
        }, v, SystemClock.uptimeMillis() + 100);
    }

    /**
     * Zero means the bar's laid-out Y has not been captured yet.
     */
    private float bottomBarY = 0;

    /**
     * Tablets only centre the bar. Phones scale it so the bg_bottom bitmap width matches the
     * screen. With a 1080 px screen and a 720 × 200 bitmap, the scale is 1.5, X is (1080 - 720) /
     * 2 = 180 by integer division, and the Y shift is |300 - 200| / 2 = 50. Math.abs keeps the
     * shift downward even when the screen is narrower than the bitmap.
     */
    private void configVertSliders() {
        if (getResources().getBoolean(R.bool.isTablet))
            bottomBar.setX((screenWidth - bottomBar.getWidth()) / 2);
        else {
            // The bitmap is decoded only to read its dimensions.
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bottom);
            if (screenWidth != bm.getWidth()) {
                float scaleFactor = (float) screenWidth / bm.getWidth();
                bottomBar.setScaleX(scaleFactor);
                bottomBar.setScaleY(scaleFactor);
                bottomBar.setX((screenWidth - bm.getWidth()) / 2);
                bottomBar.setY(bottomBarY + Math.abs((bm.getHeight() * scaleFactor - bm.getHeight()) / 2));
                // The duration label, zoom slider and exposure slider are each set to the bar's
                // new Y minus their own height, plus the same half-height difference once more.
                txtDuration.setY(bottomBar.getY() - txtDuration.getHeight() + Math.abs((bm.getHeight() * scaleFactor - bm.getHeight()) / 2));
                layZoom.setY(bottomBar.getY() - layZoom.getHeight() + Math.abs((bm.getHeight() * scaleFactor - bm.getHeight()) / 2));
                layExp.setY(bottomBar.getY() - layExp.getHeight() + Math.abs((bm.getHeight() * scaleFactor - bm.getHeight()) / 2));
            } else
                bottomBar.setX(0);
        }
    }

    /**
     * A new preview view is built on each resume. It is inserted at index 0, so it is drawn
     * beneath the other children of layRoot.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            private float startX;
            private float startY;
            // Finger spacing at the previous move of the pinch, and that gesture's down time
            private float mDist = 0;
            private long mDownTime;
            // Maximum finger travel in pixels, on either axis, for an UP to still count as a tap.
            private int CLICK_ACTION_THRESHOLD = 200;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without an open camera the touch is not consumed.
                if (mCameraLoader == null || mCameraLoader.mCameraInstance == null) {
                    return false;
                }

                // A single-finger tap focuses. A drag longer than 200 px on either axis between
                // DOWN and UP does not.
                if (event.getPointerCount() == 1 && canFocus) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getX();
                            startY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            float endX = event.getX();
                            float endY = event.getY();
                            if (isAClick(startX, endX, startY, endY)) {
                                autoFocus(event);
                            }
                            break;
                        default:
                            break;
                    }
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        canFocus = true;
                        break;
                }
                // Parameters are read here only to test zoom support; zoomTo reads its own.
                Camera.Parameters params = mCameraLoader.mCameraInstance.getParameters();
                // Each pinch move changes zoom by a fixed 0.1 in the direction the fingers moved,
                // whatever the distance.
                if (event.getPointerCount() > 1) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE && params.isZoomSupported()) {
                        handleZoom(event, params);
                    }
                }
                return true;
            }

            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                if (differenceX > CLICK_ACTION_THRESHOLD || differenceY > CLICK_ACTION_THRESHOLD) {
                    return false;
                }
                return true;
            }

            private void handleZoom(MotionEvent event, Camera.Parameters params) {
                float newDist = getFingerSpacing(event);
                // The first move of a gesture (new down time) only records the spacing
                if (mDist != 0 && event.getDownTime() == mDownTime) {
                    // Equal spacing leaves the zoom unchanged.
                    if (newDist > mDist)
                        zoomTo(currentZoom + 0.1f);
                    else if (newDist < mDist)
                        zoomTo(currentZoom - 0.1f);
                }
                mDist = newDist;
                mDownTime = event.getDownTime();
            }

            // Straight-line distance between the first two pointers; for example, dx 30 and dy 40
            // give 50.
            private float getFingerSpacing(MotionEvent event) {
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return (float) Math.sqrt(x * x + y * y);
            }
        });
    }

    /**
     * Shows a ring centred on the tap, forces FOCUS_MODE_AUTO, restarts the preview and runs one
     * autofocus. The callback returns to continuous focus for the current mode and shows a success
     * or failure icon for one second.
     */
    void autoFocus(MotionEvent event) {
        if (mCameraLoader == null || mCameraLoader.mCameraInstance == null)
            return;
        focusHandler.removeCallbacks(focusRunnable);
        // The ring's half size uses integer division to centre it on the touch point.
        imgFocus.setX(event.getX() - imgFocus.getWidth() / 2);
        imgFocus.setY(event.getY() - imgFocus.getHeight() / 2);
        imgFocus.setImageResource(R.drawable.focus);
        imgFocus.setVisibility(View.VISIBLE);
        Camera camera = mCameraLoader.mCameraInstance;
        // Any focus already running is cancelled before the parameters are read, and again before
        // they are written.
        camera.cancelAutoFocus();
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.getFocusMode().contentEquals(
                Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // If setParameters, startPreview or autoFocus throws, the failure icon shows and is hidden
        // after one second, just as on a failed focus.
        try {
            camera.cancelAutoFocus();
            camera.setParameters(parameters);
            camera.startPreview();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // changeToVideo and changeToPhoto only change the focus mode when the device
                    // supports the continuous mode they ask for.
                    if (mIsRecording) {
                        mCameraLoader.changeToVideo();
                    } else {
                        mCameraLoader.changeToPhoto();
                    }
                    imgFocus.setImageResource(success ? R.drawable.focus_succeed : R.drawable.focus_failed);
                    focusHandler.postDelayed(focusRunnable, 1000);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            imgFocus.setImageResource(R.drawable.focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }
    }

    /**
     * The square's side is maxNumFocusAreas times coefficient, kept inside the screen. With a side
     * of 300 and a tap at (50, 900) on a 1080 × 1920 screen, left is clamp(-100, 0, 780) = 0 and
     * top is clamp(750, 0, 1620) = 750, giving Rect(0, 750, 300, 1050).
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        float maxNumFocusAreas = mCameraLoader.mCameraInstance.getParameters().getMaxNumFocusAreas();
        int areaSize = (int) (maxNumFocusAreas * coefficient);
        int left = clamp((int) x - areaSize / 2, 0, screenWidth - areaSize);
        int top = clamp((int) y - areaSize / 2, 0, screenHeight - areaSize);
        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    /**
     * The max test comes first. When max < min, any x above max yields max and every other x
     * yields min.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Builds the colour chain: transform, then exposure, then the movie writer. The writer comes
     * last, so it receives frames after zoom and exposure. Rebuilding replaces all three filter
     * fields. Record disables the mode buttons while it runs, and onPause stops recording before
     * onResume rebuilds, so a live writer is not swapped out.
     */
    private void setFilter(boolean updateProgress) {
        List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(exposureFilter = new GPUImageExposureFilter(0f));
        filters.add(mMovieWriter = new GPUImageMovieWriter());
        mFilter = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(mFilter);

        // true replays the stored zoom and exposure onto the new filters, while false resets them
        // to 1× and 0. Every caller in this class passes true.
        if (updateProgress) {
            zoomTo(currentZoom);
            exposureTo(currentExp);
        } else {
            zoomTo(1);
            exposureTo(0);
        }
    }

    /**
     * Same chain as setFilter, with a saturation filter at 0 between exposure and the writer,
     * which removes colour from both the preview and the recording.
     */
    private void setBWFilter(boolean updateProgress) {
        List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(exposureFilter = new GPUImageExposureFilter(0f));
        filters.add(new GPUImageSaturationFilter(0f));
        filters.add(mMovieWriter = new GPUImageMovieWriter());
        mFilter = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(mFilter);

        if (updateProgress) {
            zoomTo(currentZoom);
            exposureTo(currentExp);
        } else {
            zoomTo(1);
            exposureTo(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        compass.stop();
        // A running recording is stopped and registered before the camera is released and the view
        // removed, so the writer is not left without frames.
        turnOffFlash();
        if (mIsRecording)
            record();
        stopTimer();
        // The camera is released before the preview view pauses and is removed. onResume then
        // builds both again.
        mCameraLoader.onPause();
        // Unset when onResume handed over to the permission screen before creating it.
        if (mGPUImageView != null)
            mGPUImageView.onPause();
        layRoot.removeView(mGPUImageView);
        // Orientation updates stop until the next resume.
        orientationEventListener.disable();
    }


    /**
     * The preview view is created again on every resume because onPause removes it. It must exist
     * before mCameraLoader.onResume, since setUpCamera binds the camera to it, and before the
     * filter is set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        compass.start();
        // Without camera permission the activity opens PermissionsActivity and finishes, so no
        // camera or preview view is set up.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(MainActivity.this, PermissionsActivity.class));
            finish();
        } else {
            initGpuImageView();
            mCameraLoader.onResume();
            // The filter is chosen from the mode button's selection, so black-and-white survives a
            // pause.
            if (btnBW.isSelected())
                setBWFilter(true);
            else
                setFilter(true);
            if (orientationEventListener.canDetectOrientation()) {
                orientationEventListener.enable();
            }
            // Refreshes the gallery thumbnail without the capture animation.
            displayImage(false);
            FileManager.getInstance().initPhotosPaths();
        }
    }

    /**
     * The thumbnail is loaded from FileManager's last photo URI and is left as it is when there is
     * none. With showAnimation, it first runs the rate-dialog check, then fades viewAnim in over
     * 200 ms and sets it back to transparent at the end.
     */
    private void displayImage(boolean showAnimation) {
        String uri = FileManager.getInstance().getLastPhotoUri();
        if (uri != null) {
            ImageLoader.getInstance().displayImage(uri, imgGallery);
        }
        if (showAnimation) {
            AppRater.checkAndShowRateDialog(this);
            viewAnim.animate().alpha(1).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    viewAnim.setAlpha(0);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgGallery:
                // GalleryActivity opens first. If any files exist, PhotoViewActivity opens on top
                // of it at the last index; for example, 5 files give pos 4.
                startActivity(new Intent(this, GalleryActivity.class));
                if (FileManager.getInstance().getFilesCount() > 0)
                    startActivity(new Intent(this, PhotoViewActivity.class).putExtra("pos", FileManager.getInstance().getFilesCount() - 1));
                break;
            case R.id.btnBW:
                btnColorCamera.setSelected(false);
                btnBW.setSelected(true);
                setBWFilter(true);
                break;
            case R.id.btnColorCamera:
                btnColorCamera.setSelected(true);
                btnBW.setSelected(false);
                setFilter(true);
                break;
            case R.id.btnCapture:
                // The focus mode is switched to suit the action before the camera is used.
                mCameraLoader.changeToPhoto();
                capture();
                break;
            case R.id.btnRecord:
                mCameraLoader.changeToVideo();
                record();
                break;
        }
    }

    /**
     * A failure while writing parameters is caught, and isFlashOn stays false.
     */
    private void turnOnFlash() {
        try {
            if (!isFlashOn && mCameraLoader.mCameraInstance != null) {
                Camera.Parameters params = mCameraLoader.mCameraInstance.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCameraLoader.mCameraInstance.setParameters(params);
                isFlashOn = true;
                toggleButtonImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void turnOffFlash() {
        if (isFlashOn && mCameraLoader.mCameraInstance != null) {
            Camera.Parameters params = mCameraLoader.mCameraInstance.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCameraLoader.mCameraInstance.setParameters(params);
            isFlashOn = false;
            toggleButtonImage();
        }
    }

    private void toggleButtonImage() {
    }

    /**
     * The first tick comes after one second, and then one follows every second. duration is
     * incremented on the Timer thread and formatted on the UI thread. For example, 3725 seconds
     * gives hours 1, minutes 2 and seconds 5, shown as "01:02:05", and imgAnim toggles on each
     * tick so it blinks.
     */
    void startTimer() {
        txtDuration.setVisibility(View.VISIBLE);
        // Cancelling the previous task keeps a single task counting.
        if (tTask != null)
            tTask.cancel();
        // Counts from zero again even if a tick raced with the last stopTimer's reset.
        duration = 0;
        tTask = new TimerTask() {
            @Override
            public void run() {
                duration++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        long hours = (duration / 3600);
                        long minutes = (duration - (hours * 3600)) / 60;
                        long seconds = duration - ((hours * 3600) + (minutes * 60));

                        String str_minutes = (minutes < 10 ? String.format(Locale.US, "0%d", minutes) : String.valueOf(minutes));
                        String str_seconds = (seconds < 10 ? String.format(Locale.US, "0%d", seconds) : String.valueOf(seconds));

                        txtDuration.setText("0" + hours + ":" + str_minutes + ":" + str_seconds);
                        if (imgAnim.getVisibility() != View.VISIBLE)
                            imgAnim.setVisibility(View.VISIBLE);
                        else
                            imgAnim.setVisibility(View.GONE);
                    }
                });
            }
        };
        timer.schedule(tTask, 1000, 1000);
    }

    /**
     * Does nothing when no task runs. Otherwise it resets the count and label, hides the blink and
     * drops the task.
     */
    void stopTimer() {
        if (tTask != null) {
            duration = 0;
            txtDuration.setText("00:00:00");
            imgAnim.setVisibility(View.GONE);
            tTask.cancel();
            tTask = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    capture();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    capture();
                }
                break;
            default:
                result = super.dispatchKeyEvent(event);
                break;
        }
        return result;
    }

    /**
     * The if/else chain below is the body of the permission check, so nothing runs while
     * permission is being requested. While recording, or with continuous-picture focus, the
     * picture is taken at once. Otherwise it is taken in the autofocus callback, whether focus
     * succeeded or not.
     */
    private void capture() {
        if (mCameraLoader.mCameraInstance == null)
            return;
        if (checkPermissionsForCapture())
            if (mIsRecording) {
                takePicture();
            } else if (mCameraLoader.mCameraInstance.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                takePicture();
            } else {
                mCameraLoader.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        takePicture();
                    }
                });
            }
    }


    /**
     * Toggles recording; the whole body runs only when storage and audio permissions are granted.
     * Start creates the output file, gives it to the writer with the screen size and screenDegree,
     * locks the gallery and mode buttons and starts the clock. Stop undoes each step and registers
     * the file.
     */
    private void record() {
        if (checkPermissionsForRecord())
            if (mIsRecording) {
                mIsRecording = false;
                mMovieWriter.stopRecording();
                FileManager.getInstance().addVideo(recordFile);
                // The thumbnail refreshes twice: at once with the animation, and again one second
                // later without it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        displayImage(false);
                    }
                }, 1000);
                displayImage(true);
                stopTimer();
                imgGallery.setEnabled(true);
                btnColorCamera.setEnabled(true);
                btnBW.setEnabled(true);
                txtDuration.setVisibility(View.GONE);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
                values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
                values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                // The MediaStore row carries the absolute path in "_data" and a bucket id taken
                // from the hash of the lowercased full path.
                values.put(MediaStore.Video.Media.BUCKET_ID, recordFile.toString().toLowerCase(Locale.US).hashCode());
                values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, recordFile.getName().toLowerCase(Locale.US));
                values.put("_data", recordFile.getAbsolutePath());
                getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
                // If no file can be made, recording does not start and mIsRecording stays false.
                if (recordFile == null)
                    return;
                mIsRecording = true;
                mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight, screenDegree);
                imgGallery.setEnabled(false);
                btnColorCamera.setEnabled(false);
                btnBW.setEnabled(false);
                startTimer();
            }
    }

    /**
     * GPUImageView saves the filtered frame under folder_name as millisecond-time plus ".jpg",
     * rotated by screenDegree. The callback registers the file with FileManager, plays the capture
     * animation and inserts a MediaStore row.
     */
    private void takePicture() {
        mGPUImageView.saveToPictures(getString(R.string.folder_name), System.currentTimeMillis() + ".jpg", screenDegree, new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(final File file) {
                FileManager.getInstance().addPhoto(file);
                displayImage(true);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "NightVision");
                values.put(MediaStore.Images.Media.DESCRIPTION, "NightVision");
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
                values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
                values.put("_data", file.getAbsolutePath());
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        });
    }

    /**
     * Builds a path under the public Pictures directory in folder_name, named with a
     * seconds-resolution yyyyMMdd_HHmmss stamp, so two calls in the same second get the same name.
     * Returns null when the directory is missing and cannot be created, or when the type is
     * unknown.
     */
    private File getOutputMediaFile(int type) {
        File mediaFile = null;
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.folder_name));
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("MyCameraApp", "failed to create directory");
        } else {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            if (type == MEDIA_TYPE_IMAGE) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
            } else if (type == MEDIA_TYPE_VIDEO) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
            }
        }
        return mediaFile;
    }

    /**
     * Owns the open Camera. mCameraInstance is null whenever no camera is open, and every user in
     * this class checks for that. switchCamera cycles the id modulo the camera count, so with two
     * cameras it goes 0, 1, 0.
     */
    private class CameraLoader {
        private int mCurrentCameraId = 0;
        private Camera mCameraInstance;

        void onResume() {
            setUpCamera(mCurrentCameraId);
        }

        void onPause() {
            releaseCamera();
        }

        void switchCamera() {
            releaseCamera();
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
        }

        void refreshCamera() {
            releaseCamera();
            setUpCamera(mCurrentCameraId);
        }


        /**
         * getCameraInstance returns null when opening fails; the camera is then left unset and the
         * preview stays empty.
         */
        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);
            if (mCameraInstance == null)
                return;
            // Continuous-picture focus is chosen when supported; otherwise the default mode stays.
            Camera.Parameters parameters = mCameraInstance.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCameraInstance.setParameters(parameters);

            int orientation = mCameraHelper.getCameraDisplayOrientation(MainActivity.this, mCurrentCameraId);
            CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
            // The display orientation and a horizontal mirror for front-facing cameras are handed
            // to GPUImage, which binds the camera to the current preview view.
            boolean flipHorizontal = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

            mGPUImageView.getGPUImage().setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
        }

        /**
         * Any exception from opening is printed and turned into a null return.
         */
        private Camera getCameraInstance(final int id) {
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }

        /**
         * The preview callback is cleared before release, and the field is nulled so later null
         * checks see no camera.
         */
        void releaseCamera() {
            if (mCameraInstance != null) {
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }

        /**
         * Parameters are written only when the mode differs. If continuous-video focus is
         * unsupported, the write still clears focus areas on devices that allow at least one.
         */
        void changeToVideo() {
            if (mCameraInstance == null)
                return;
            Camera.Parameters parameters = mCameraInstance.getParameters();
            if (!parameters.getFocusMode().contentEquals(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                if (parameters.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters
                            .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                if (parameters.getMaxNumFocusAreas() > 0) {
                    parameters.setFocusAreas(null);
                }
                mCameraInstance.setParameters(parameters);
            }
        }

        /**
         * Mirrors changeToVideo for continuous-picture focus.
         */
        void changeToPhoto() {
            if (mCameraInstance == null)
                return;
            Camera.Parameters parameters = mCameraInstance.getParameters();
            if (!parameters.getFocusMode().contentEquals(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                if (parameters.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters
                            .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                if (parameters.getMaxNumFocusAreas() > 0) {
                    parameters.setFocusAreas(null);
                }
                mCameraInstance.setParameters(parameters);
            }
        }
    }

    /**
     * Clamps to -2..5 and maps onto the 0..70 bar by (exp + 2) * 10, truncated. For example, exp 1
     * gives progress 30 and "42.9%", and exp 5 gives 70, which is shown exactly as "100%".
     */
    public void exposureTo(float exp) {
        currentExp = exp;
        if (exp > TOTAL_EXP)
            currentExp = TOTAL_EXP;
        else if (currentExp < -2)
            currentExp = -2;

        exposureFilter.setExposure(currentExp);

        float shifted = currentExp + 2;
        int progress = (int) (shifted * 10);
        ampBar.setProgress(progress);
        float percent = progress * 100 / 70f;
        if (percent == 100)
            txtExpPercent.setText("100%");
        else
            txtExpPercent.setText(String.format(Locale.US, "%.1f%%", percent));
    }

    /**
     * Exposure in the clamped range -2..5, starting at 0.
     */
    private float currentExp = 0;

    /**
     * Clamps to 1..30 and first assigns the whole zoom to the GPU scale. updateZoom then moves
     * part of it onto the camera. If the camera has no zoom, or none is open, the GPU scale keeps
     * the whole value.
     */
    public void zoomTo(float zoom) {
        currentZoom = zoom;
        if (currentZoom > TOTAL_ZOOM)
            currentZoom = TOTAL_ZOOM;
        else if (currentZoom < 1)
            currentZoom = 1;

        currentScale = currentZoom;
        updateZoom();
    }

    // Uses the camera's optical zoom where possible and scales the image for the rest
    private void updateZoom() {
        try {
            // With no open camera this throws, the exception is caught, and currentScale keeps the
            // full zoom.
            Camera.Parameters params = mCameraLoader.mCameraInstance.getParameters();
            if (params.isZoomSupported()) {
                List<Integer> ratios = params.getZoomRatios();
                // A missing ratio list is treated as a single 1× step.
                if (ratios == null || ratios.size() == 0) {
                    ratios = new ArrayList<>();
                    ratios.add(100);
                }
                int index = getCurrentZoomIndex(ratios);
                int beforeIndex = params.getZoom();
                // Parameters are written only when the index changes, so repeat ticks within one
                // step cause no camera writes.
                if (beforeIndex != index) {
                    params.setZoom(index);
                    mCameraLoader.mCameraInstance.setParameters(params);
                }
                // With ratios 100, 200, 300 and 400: zoom 2.5 picks index 1 and keeps the GPU
                // scale at 1.0, while zoom 6 picks the last index and scales by 6 / 4 = 1.5.
                if (index < ratios.size() - 1) {
                    currentScale = 1.0f;
                } else {
                    float camZoom = ratios.get(index) / 100.0f;
                    currentScale = currentZoom / camZoom;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A uniform scale matrix drives the transform filter.
        float[] transform = new float[16];
        Matrix.setIdentityM(transform, 0);
        Matrix.scaleM(transform, 0, currentScale, currentScale, currentScale);
        scaleFilter.setTransform3D(transform);

        txtZoom.setText(String.format(Locale.US, "%.1fx", currentZoom));
        // Progress is (zoom - 1) * 10 truncated, so 1.0 gives 0 and 30 gives 290.
        zoomBar.setProgress((int) ((currentZoom - 1) * 10));
    }

    /**
     * Returns the first index whose pair brackets currentZoom, so a zoom equal to a shared
     * boundary (2.0 in 100, 200, 300) gives the lower index 0. Above the last ratio, or below a
     * first ratio greater than 100, it gives the last index. A one-entry list skips the loop and
     * gives 0.
     */
    private int getCurrentZoomIndex(List<Integer> ratios) {
        int index;
        for (index = 0; index < ratios.size() - 1; ++index) {
            double d1 = ratios.get(index) / 100.0;
            double d2 = ratios.get(index + 1) / 100.0;
            if (d1 <= currentZoom && currentZoom <= d2)
                return index;
        }
        return ratios.size() - 1;
    }

    /**
     * The ad unit comes from resources. A closed ad loads the next one, and a failed load retries
     * after 10 seconds.
     */
    private void initAdMob() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAds();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAds();
                    }
                }, 10000);
            }
        });
        loadAds();
    }

    /**
     * Nothing happens while recording. An ad is shown only when some activity is visible, one is
     * loaded and more than AdInterval has passed. Otherwise, while visible, it asks for a load.
     */
    private void showInterstitial() {
        if (mIsRecording)
            return;
        if (NVApplication.isAnyActivityVisible() && mInterstitialAd != null && mInterstitialAd.isLoaded() && System.currentTimeMillis() - lastAdShown > AdInterval) {
            lastAdShown = System.currentTimeMillis();
            mInterstitialAd.show();
        } else if (NVApplication.isAnyActivityVisible())
            loadAds();
    }

    /**
     * Starts a load only when none is loading or already loaded.
     */
    private void loadAds() {
        if (mInterstitialAd != null && !mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Returns false while the request is pending. The result arrives in onRequestPermissionsResult
     * under code 100.
     */
    private boolean checkPermissionsForCapture() {
        boolean granted = false;
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        } else
            granted = true;
        return granted;
    }

    /**
     * Asks for both permissions together under code 200 if either is missing.
     */
    private boolean checkPermissionsForRecord() {
        boolean granted = false;
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 200);
        } else
            granted = true;
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Counts as granted only if every result is granted. An empty array, which Android
        // delivers when the request is interrupted, leaves it true, and the retried action checks
        // permission again.
        boolean granted = true;
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        switch (requestCode) {
            case 100:
                if (granted) {
                    // The retry runs after one second and only if a preview view exists.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null)
                                capture();
                        }
                    }, 1000);
                } else {
                    // On denial an info panel explains why. btnTurnOn_Click leads from it to the
                    // app settings.
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            case 200:
                if (granted) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null)
                                record();
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Hides the panel and opens this app's details screen in system settings.
     */
    public void btnTurnOn_Click(View view) {
        layInfo.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses a visible info panel and only then follows the normal back
        // behaviour.
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
        } else
            super.onBackPressed();
    }
}
