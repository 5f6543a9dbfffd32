// Stand-in for GPUImage's GPUImage (not served here): binds a camera by starting its preview and
// keeps the rotation and horizontal flip; no GL rendering.
package jp.co.cyberagent.android.gpuimage;

import android.hardware.Camera;

public class GPUImage {

    private int degrees;
    private boolean flipHorizontal;

    /**
     * flipVertical is ignored, unlike the library.
     */
    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        this.degrees = degrees;
        this.flipHorizontal = flipHorizontal;
        camera.startPreview();
    }

    public int getDegrees() {
        return degrees;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }
}
