// Stand-in for GPUImage's GPUImage (not served here): binds a camera by starting its preview and
// keeps the rotation and flips; no GL rendering.
package jp.co.cyberagent.android.gpuimage;

import android.hardware.Camera;

public class GPUImage {

    private int degrees;
    private boolean flipHorizontal, flipVertical;

    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        this.degrees = degrees;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        camera.startPreview();
    }

    public int getDegrees() {
        return degrees;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }
}
