package com.selsaria.viewerplus.core.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the listed files into a single flat zip archive.
 */
public class ZipBuilder {
    private String[] _files;
    private String _zipFile;
    /**
     * Both the copy buffer and the input buffer use this size.
     */
    private static final int BUFFER = 2048;

    //output will be zip
    public ZipBuilder(String[] files, String zipFile) {
        _files = files;
        _zipFile = zipFile;
    }

    public void zip() {
        try {
            int count;
            BufferedInputStream inputStream;
            FileOutputStream dest = new FileOutputStream(_zipFile);
            ZipOutputStream outputStream = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < _files.length; i++) {
                // Paths that do not exist are skipped silently, so the archive can hold fewer
                // entries than were given.
                if (!(new File(_files[i])).exists())
                    continue;

                FileInputStream fi = new FileInputStream(_files[i]);
                inputStream = new BufferedInputStream(fi, BUFFER);
                // Only the part after the last '/' is kept, so "a/x.txt" and "b/x.txt" produce the
                // same entry name.
                ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                outputStream.putNextEntry(entry);
                while ((count = inputStream.read(data, 0, BUFFER)) != -1) {
                    outputStream.write(data, 0, count);
                }
                inputStream.close();
            }
            outputStream.close();
        } catch (Exception ex) {
            // Failures are only printed. The caller gets no signal and may be left with a partial
            // zip.
            ex.printStackTrace();
        }
    }
}
