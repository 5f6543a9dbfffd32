// Stand-in for GPUImage's GPUImageSaturationFilter (not served here): a marker in the filter chain;
// no GL rendering.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {

    /**
     * The saturation is ignored; the library filter applies it.
     */
    public GPUImageSaturationFilter(float saturation) {
    }
}
