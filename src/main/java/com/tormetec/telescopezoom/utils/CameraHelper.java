/*
 * Wraps the static android.hardware.Camera calls. It counts cameras, opens them by id, copies a
 * camera's facing and sensor orientation into a CameraInfo2, and combines those with the display
 * rotation to work out the preview rotation in degrees.
 */
package com.tormetec.telescopezoom.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

// Thin wrapper around android.hardware.Camera for opening cameras and orienting their preview
public class CameraHelper {

    private final Activity mActivity;

    public CameraHelper(Activity activity) {
        mActivity = activity;
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    /**
     * Only facing and orientation are copied from the platform's CameraInfo into the caller's
     * holder.
     */
    public void getCameraInfo(int id, CameraInfo2 info) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(id, cameraInfo);
        info.facing = cameraInfo.facing;
        info.orientation = cameraInfo.orientation;
    }

    // Degrees that turn the camera picture upright for the display's current rotation
    public int getCameraDisplayOrientation(Activity activity, int id) {
        CameraInfo2 info = new CameraInfo2();
        getCameraInfo(id, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Front camera example: sensor 270 and display at 90 give (270+90)%360 = 0, then
        // (360-0)%360 = 0. The second modulo turns a result of 360 into 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int result = (info.orientation + degrees) % 360;
            return (360 - result) % 360; // compensate the mirror
        }
        // Back camera example: sensor 90 and display at 270 give (90-270+360)%360 = 180. The +360
        // keeps the value non-negative before the modulo.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Filled by getCameraInfo. facing is compared with the Camera.CameraInfo facing constants.
     */
    public static class CameraInfo2 {
        public int facing;
        public int orientation;
    }
}
