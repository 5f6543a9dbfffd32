/*
 * Holds a process-wide list of absolute paths to the .jpg, .png and .mp4 files in the app's folder
 * under the public Pictures directory. The list is read when the singleton is created and again on
 * initPhotosPaths. Capture code appends new files with addPhoto and addVideo, so getLastPhotoUri
 * returns the entry added last. deleteFile removes an entry from the list and raises fileDeleted.
 */
package com.tormetec.telescopezoom.utils;

import android.os.Environment;

import com.tormetec.telescopezoom.NVApplication;
import com.tormetec.telescopezoom.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the list of photos and videos saved in the app's Pictures folder, oldest first, so the
 * newest file is always the last entry.
 */
public class FileManager {

    private static FileManager instance;

    private final List<String> paths = new ArrayList<>();

    // Set after a delete so the gallery knows to refresh; the gallery clears it.
    public boolean fileDeleted;

    /**
     * synchronized so that two threads cannot each build their own instance.
     */
    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    private FileManager() {
        initPhotosPaths();
    }

    /** Reads the app's folder again. */
    public void initPhotosPaths() {
        paths.clear();
        // The folder name comes from NVApplication's context, so NVApplication.onCreate must have
        // run before this is called.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                NVApplication.getContext().getString(R.string.folder_name));
        File[] files = dir.listFiles();
        // listFiles returns null when the folder does not exist or cannot be read, and the list
        // then stays empty.
        if (files == null) {
            return;
        }
        // Sorted by modification time with the name breaking ties, so files written within the
        // same clock tick still get a fixed order.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        for (File file : files) {
            // Directories and other extensions are skipped. The check is case-sensitive, so a name
            // ending in .JPG is left out.
            if (file.isFile() && isMedia(file.getName())) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    private static boolean isMedia(String name) {
        return name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".mp4");
    }

    public int getFilesCount() {
        return paths.size();
    }

    public String getPath(int position) {
        return paths.get(position);
    }

    public String getUriForPosition(int position) {
        return "file://" + paths.get(position);
    }

    public String getLastPhotoUri() {
        // Returns null when the list is empty.
        return paths.isEmpty() ? null : getUriForPosition(paths.size() - 1);
    }

    public void addPhoto(File file) {
        paths.add(file.getAbsolutePath());
    }

    public void addVideo(File file) {
        paths.add(file.getAbsolutePath());
    }

    public void deleteFile(int position) {
        // Later positions shift down by one. A position out of range throws
        // IndexOutOfBoundsException.
        paths.remove(position);
        fileDeleted = true;
    }
}
