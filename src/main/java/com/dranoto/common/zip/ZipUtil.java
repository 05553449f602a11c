package com.dranoto.common.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the files of one folder that a filter accepts, reporting progress from 0 to 100.
 */
public class ZipUtil {

    public interface ZipProgressCallBack {
        void onStart();

        void onProgress(float progress);

        /**
         * Called with the path of the archive, or with null when it could not be written.
         */
        void onComplete(String output);
    }

    /**
     * Writes the accepted files directly in folder (sub-folders are left out) into output, on
     * the calling thread.
     */
    public static void zip(File folder, File output, FilenameFilter filter, ZipProgressCallBack callBack) {
        if (callBack != null) {
            callBack.onStart();
        }
        String result = output.getAbsolutePath();
        File[] files = folder.listFiles(filter);
        if (files == null) {
            files = new File[0];
        }
        byte[] buffer = new byte[64 * 1024];
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(output))) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    zip.putNextEntry(new ZipEntry(files[i].getName()));
                    try (InputStream in = new FileInputStream(files[i])) {
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            zip.write(buffer, 0, read);
                        }
                    }
                    zip.closeEntry();
                }
                if (callBack != null) {
                    callBack.onProgress((i + 1) * 100f / files.length);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }
        if (callBack != null) {
            callBack.onComplete(result);
        }
    }
}
