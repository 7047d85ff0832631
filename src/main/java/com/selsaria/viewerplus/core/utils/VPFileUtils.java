package com.selsaria.viewerplus.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper class for file operations
 */
public final class VPFileUtils {

    private VPFileUtils() {
    }

    /**
     * Move every child of srcDir into destDir (created if missing), merging folders that exist in
     * both and replacing files; srcDir is removed once empty. Nothing happens if srcDir is missing.
     */
    public static void moveFromDirToDir(File srcDir, File destDir) throws IOException {
        // listFiles gives null when srcDir is missing or not a directory, hence the early return.
        File[] children = srcDir.listFiles();
        if (children == null) {
            return;
        }
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            throw new IOException("Cannot create " + destDir);
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Sub-folders are merged child by child rather than renamed, so files already in
                // the matching destination folder survive.
                moveFromDirToDir(child, new File(destDir, child.getName()));
            } else {
                move(child, destDir);
            }
        }
        // The delete fails without error if anything stayed behind, and srcDir then remains.
        srcDir.delete();
    }

    /**
     * Move file into destDir, keeping its name and replacing a file already there. Renames when
     * possible, otherwise copies and deletes the source.
     */
    public static void move(File file, File destDir) throws IOException {
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            throw new IOException("Cannot create " + destDir);
        }
        File dest = new File(destDir, file.getName());
        // Cleared first because renameTo does not replace an existing file on every file system.
        if (dest.exists() && !dest.delete()) {
            throw new IOException("Cannot replace " + dest);
        }
        // renameTo fails across file systems, e.g. internal storage to an SD card; the copy below
        // covers that case.
        if (file.renameTo(dest)) {
            return;
        }
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // Reached only after both streams closed without error; a failed copy throws first and
        // keeps the source.
        if (!file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
    }

    /**
     * List the entries of dir whose name ends with suffix, sorted by path.
     * @param filesOnly : leave out directories
     * @param recursive : also look inside sub-directories
     * @return the entries found, empty if dir is missing
     */
    public static List<File> getListFiles(File dir, String suffix, boolean filesOnly, boolean recursive) {
        List<File> result = new ArrayList<File>();
        // A null or missing dir gives the empty list.
        File[] children = dir != null ? dir.listFiles() : null;
        if (children == null) {
            return result;
        }
        for (File child : children) {
            // A directory with a matching name is added unless filesOnly; with recursive it is
            // searched either way.
            if (child.getName().endsWith(suffix) && !(filesOnly && child.isDirectory())) {
                result.add(child);
            }
            if (recursive && child.isDirectory()) {
                result.addAll(getListFiles(child, suffix, filesOnly, true));
            }
        }
        // Each recursion level sorts its own part and the caller sorts the merged list again; File
        // sorts by path.
        Collections.sort(result);
        return result;
    }
}
