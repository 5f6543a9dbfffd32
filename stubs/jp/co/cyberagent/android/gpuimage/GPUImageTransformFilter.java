// Stand-in for GPUImage's GPUImageTransformFilter (not served here): keeps the 4x4 transform matrix.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageTransformFilter extends GPUImageFilter {

    private float[] transform3D;

    public GPUImageTransformFilter() {
    }

    public void setTransform3D(float[] transform3D) {
        this.transform3D = transform3D;
    }

    public float[] getTransform3D() {
        return transform3D;
    }
}
