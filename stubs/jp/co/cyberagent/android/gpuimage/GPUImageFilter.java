// Stand-in for GPUImage's GPUImageFilter (not served here): base of the filter chain; renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

    public GPUImageFilter() {
    }
}
