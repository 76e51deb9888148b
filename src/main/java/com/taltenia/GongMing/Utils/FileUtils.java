/*
 * File and image helpers that all find their directories through UIUtils.getContext(). They give
 * paths for cached uploads and downloaded images, write a bitmap as a JPEG or into the system
 * gallery, and measure and format folder sizes.
 */
package com.taltenia.GongMing.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class FileUtils {

    /** 存入系统相册 */
    public static boolean saveImageToPhotoAlbum(Bitmap bitmap) {
        Context context = UIUtils.getContext();
        String title = "YY_" + System.currentTimeMillis();
        // insertImage returns the new image's URI as a string, or null when it fails, and that
        // becomes the boolean.
        return MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title, null) != null;
    }

    /**
     * A file in the external cache dir (the crop activity of another app writes there), or in the
     * internal one when there is no external storage.
     */
    public static String tmpUploadImageCachePath(String name) {
        Context context = UIUtils.getContext();
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // Only the path is built; the file itself is not created.
        return new File(dir, name).getAbsolutePath();
    }

    /** The folder for downloaded images, ending with "/". */
    public static String getImageSaveDir() {
        File dir = new File(UIUtils.getContext().getFilesDir(), "images");
        // mkdirs runs on every call and its result is ignored, so a folder that already exists is
        // fine.
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    public static boolean saveImageToFilePath(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(file)) {
            // Always a JPEG at quality 100, whatever the path's extension; try-with-resources
            // closes the stream, and any exception gives false.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (Exception e) {
            return false;
        }
    }

    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        // listFiles returns null when the folder can't be read, and such a folder counts as empty.
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /** e.g. 0 gives "0B", 1536 gives "1.50KB", 5242880 gives "5.00MB" */
    public static String formatFileSize(long size) {
        // Negative sizes also take this branch.
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int i = -1;
        // The index stops at TB, so larger sizes stay in TB; e.g. 1024^5 bytes gives "1024.00TB".
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[i]);
    }
}
