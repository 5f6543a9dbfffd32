// Stand-in for the GPUImage build's GPUImageMovieWriter (no published release has it): encodes no
// video; startRecording creates the output file and keeps it open until stopRecording.
package jp.co.cyberagent.android.gpuimage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class GPUImageMovieWriter extends GPUImageFilter {

    private FileOutputStream output;

    public void startRecording(String path, int width, int height, int degree) {
        try {
            output = new FileOutputStream(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stopRecording() {
        try {
            output.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        output = null;
    }
}
