// Stand-in for the GPUImage build's GPUImageView (its saveToPictures with degree and File listener
// is in no published release): a plain dark view in place of the GL preview. saveToPictures writes
// what the view draws, rotated by degree, as a JPEG under Pictures/<folder>.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class GPUImageView extends View {

    public interface OnPictureSavedListener {
        void onPictureSaved(File file);
    }

    private final GPUImage gpuImage = new GPUImage();
    private GPUImageFilter filter;

    public GPUImageView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(32, 32, 32));
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    /**
     * Only stores the filter and never passes it to gpuImage or redraws, unlike the library, which
     * also sets it on its GPUImage and requests a render.
     */
    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    public void onPause() {
        // Nothing to pause: there is no GL thread.
    }

    public void saveToPictures(String folderName, String fileName, int degree, final OnPictureSavedListener listener) {
        int w = getWidth() > 0 ? getWidth() : 64;
        int h = getHeight() > 0 ? getHeight() : 48;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        folder.mkdirs();
        final File file = new File(folder, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPictureSaved(file);
            }
        });
    }
}
