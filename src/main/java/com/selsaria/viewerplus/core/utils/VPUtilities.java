/*
 * Static helpers for an Android app. They cover copying bundled assets, extracting zip and tar
 * archives with a check that keeps every entry inside the target folder, and reading and writing
 * text or bytes. They also cover device, storage and network queries, mail intents, reflection,
 * HTML text cleanup, the soft keyboard, a delayed fade-in timer, synch id generation, merging two
 * sync sources and parsing dates in several formats. Many methods read the shared
 * VPApplication.staticContext, so it must be set before they are called. Most failures are caught
 * and turned into null, false, an empty value or a log line; unTarFile instead lets IOException
 * escape to its caller.
 */
package com.selsaria.viewerplus.core.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.advertising.DeviceType;
import com.selsaria.viewerplus.core.data.issue.interfaces.ISyncSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.Synchronizable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

@SuppressWarnings("unused")
public class VPUtilities {

    /**
     * Two-letter language codes mapped to display strings, filled once by the static block below
     * when the class loads.
     */
    static HashMap<String, String> languages = new HashMap<>();

    static {
        languages.put("it", "italiano");
        languages.put("en", "inglese");
        languages.put("fr", "francese");
        languages.put("es", "spagnola");
    }

    /**
     * Quick method to get the size of an image without loading it in memory
     */

    public static Point getImageSize(String imagePath) {

        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile reads only the image header: it fills outWidth
        // and outHeight and builds no bitmap, so large images cost no pixel memory.
        o.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imagePath, o);

        return new Point(o.outWidth, o.outHeight);
    }

    /**
     * Reads the stream to its end through a 4 KB buffer and returns all its bytes. The input
     * stream is closed only on the success path. Any IOException is printed and null is returned,
     * so callers must handle a null result.
     */
    public static byte[] convertInputStreamToByteArray(InputStream inputStream) {

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024 * 4;

        byte[] buffer = new byte[bufferSize];

        int len = 0;

        try {

            // Each read returns how many bytes arrived, or -1 at the end. For a 10000-byte stream
            // the passes write 4096, 4096 and then 1808 bytes.
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }

            byteBuffer.flush();

            byteBuffer.close();
            inputStream.close();

            return byteBuffer.toByteArray();

        } catch (IOException e) {

            e.printStackTrace();

        }
        return null;
    }

    /**
     * With force false and the target already present, the existing file is returned untouched and
     * the asset is never opened. Otherwise the asset is copied over the file. The result is the
     * target file, or null when opening or copying fails.
     */
    public static File copyAssetFileToFile(AssetManager assetManager, String assetFilename, File file, boolean force) {

        if (!force) {
            if (file.exists()) {
                XRLog.w("copyAssetFileToFile: file %s already exists!", file.getAbsolutePath());
                return file;
            }
        }
        XRLog.v("copyAssetFileToFile ASSET %s TO FILE %s", assetFilename, file.getAbsolutePath());
        OutputStream out;
        try {
            InputStream inputStream = assetManager.open(assetFilename);
            out = new FileOutputStream(file);

            copyFile(inputStream, out);
            inputStream.close();

            out.flush();
            out.close();

        } catch (IOException e) {
            XRLog.e("...FAILED! ", e.getMessage());
            // A null return is how callers learn the copy failed; the exception itself is only
            // logged.
            file = null;
        }

        return file;
    }


    /**
     * Copies one asset into dir and returns the written file, or null on IOException. With
     * keepPath, an asset named "fonts/a.ttf" becomes dir/fonts/a.ttf and missing parent folders
     * are created. Without it the copy is dir/a.ttf. With force false and an existing target, the
     * existing file is returned without copying.
     */
    public static File copyAssetFileToDir(AssetManager assetManager, String filename, File dir, boolean force, boolean keepPath) {

        File outFile = null;
        XRLog.v("copyAssetFileToDir ASSET %s TO DIR %s", filename, dir.getAbsolutePath());

        OutputStream out;
        try {

            InputStream inputStream = assetManager.open(filename);

            // This File is built only to take the last path segment of the asset name for the flat
            // case.
            File inputFile = new File(filename);

            if (keepPath) {

                outFile = new File(dir, filename);

                if (!outFile.getParentFile().exists()) {
                    outFile.getParentFile().mkdirs();
                }

            } else {
                outFile = new File(dir, inputFile.getName());
            }

            // The asset is opened before this check, so a missing asset yields null even when the
            // target file already exists.
            if (!force) {
                if (outFile.exists()) {
                    XRLog.w("File " + outFile.getAbsolutePath() + " already exists");
                    return outFile;
                }
            }

            XRLog.v("copyAssetFileToDir OUT FILE %s", outFile);

            out = new FileOutputStream(outFile);
            copyFile(inputStream, out);
            inputStream.close();

            out.flush();
            out.close();

        } catch (IOException e) {
            XRLog.e("...FAILED! ", e.getMessage());
            outFile = null;
        }

        return outFile;
    }

    /**
     * Walks an asset path recursively and returns dest, or null when listing fails.
     * AssetManager.list returns an empty array for a plain file, so a path with no children is
     * copied as a file with force true and keepPath false. Because dest is passed unchanged to
     * every recursive call, files from all subfolders land directly in dest. For example,
     * "www/css/a.css" and "www/b.js" both end up as dest/a.css and dest/b.js.
     */
    public static File copyAssetDirToDir(AssetManager assetManager, String inputDirectory, File dest) {

        try {

            String[] assetFiles = assetManager.list(inputDirectory);

            if (assetFiles.length == 0) {
                // this is a file
                copyAssetFileToDir(assetManager, inputDirectory, dest, true, false);
            } else {
                if (!dest.exists()) {
                    dest.mkdirs();
                }
                for (String File : assetFiles) {

                    // The result of the nested call is not checked, so a failed child copy does
                    // not change the dest returned here.
                    copyAssetDirToDir(assetManager, inputDirectory + "/" + File, dest);
                }
            }
        } catch (IOException e) {
            XRLog.e("IOException: " + e.getMessage());
            return null;
        }

        return dest;
    }

    /**
     * Shorthand for the buffered copy below with its default buffer size.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        copyFile(in, out, null);
    }

    /**
     * Copies in to out until end of stream, with a 4096-byte buffer when buffer_size is null.
     * Neither stream is flushed or closed here; the callers own both and close them.
     */
    private static void copyFile(InputStream in, OutputStream out, Integer buffer_size) throws IOException {

        if (buffer_size == null) {
            buffer_size = 4096;
        }

        byte[] buffer = new byte[buffer_size];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Estrae un file zip.
     *
     * @param zipPath la path del file zip da estrarre
     * @param destDir la directory di destinazione
     * @param force   se <b>false</b> e la directory di destinazione esiste gia', non estrae nulla
     */
    public static boolean unzipFile(File zipPath, File destDir, boolean force) {

        // With force false, an existing destDir counts as already extracted and true is returned
        // without reading the archive. Any IOException, including an entry that escapes destDir,
        // is caught below and gives false. Files written before the failure stay on disk.
        int BUFFER = 2048;

        // controlliamo se la directory di destinazione esiste
        if (!force) {

            if (destDir.exists()) {
                XRLog.d("File " + destDir.getAbsolutePath() + " already exists");
                return true;
            }
        }
        FileInputStream fis = null;
        ZipInputStream zis = null;
        ZipEntry ze;

        try {
            fis = new FileInputStream(zipPath);
            zis = new ZipInputStream(fis);

            XRLog.d("Starting unzip for: " + zipPath);

            while ((ze = zis.getNextEntry()) != null) {

                File file = new File(destDir, ze.getName());

                // An entry name such as "../x" resolves outside destDir and is rejected before
                // anything is written for it.
                if (!isInsideDir(destDir, file)) {
                    throw new IOException("Entry outside destination directory: " + ze.getName());
                }

                XRLog.d("Current entry path: " + file);

                // Parent folders are not created for file entries, so the archive must list each
                // directory entry before the files inside it. Otherwise FileOutputStream fails and
                // the whole extraction returns false.
                if (!ze.isDirectory()) {

                    FileOutputStream fout = new FileOutputStream(file);

                    BufferedOutputStream bufferOut = new BufferedOutputStream(fout, BUFFER);

                    int count;

                    byte data[] = new byte[BUFFER];
                    while ((count = zis.read(data, 0, BUFFER)) != -1) {
                        bufferOut.write(data, 0, count);
                    }

                    bufferOut.flush();
                    bufferOut.close();

                } else {

                    // mkdirs returns false both when creation fails and when the folder already
                    // exists; either case is only logged and extraction goes on.
                    if (!file.mkdirs()) {
                        XRLog.e("Fail directory creation: " + file + " already exists!");
                    }
                }

                // Closing the entry moves the stream to the start of the next one for
                // getNextEntry.
                zis.closeEntry();
            }
            XRLog.d("Unzip complete");

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Errors while closing are swallowed so they cannot change the result already decided
            // above.
            try {
                if (zis != null) {
                    zis.close();
                }
                if (fis != null) {
                    fis.close();
                }

            } catch (IOException e) {
            }
        }

        return true;
    }

    public static boolean unTarFile(final File tarFile, final File dest, boolean flatten) throws IOException {
        XRLog.d("unTarFile: %s -> %s | START...", tarFile, dest);
        // A null tarFile returns false, while I/O errors and escaping entries are thrown to the
        // caller instead.
        if (tarFile == null) {
            XRLog.e("tarFile cannot be null!");
            return false;
        }

        File file;

        FileOutputStream fos;
        BufferedOutputStream bos;

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(tarFile));
        TarInputStream tis = new TarInputStream(bis);
        TarEntry entry;

        while ((entry = tis.getNextEntry()) != null) {
            int count;
            byte data[] = new byte[2048];
            // In flatten mode directory entries are skipped entirely, because every file is
            // written directly into dest. Otherwise the folder is created after the same
            // containment check that file entries get.
            if (entry.isDirectory()) {
                if (!flatten) {
                    File dir = new File(dest.getAbsolutePath() + File.separator + entry.getName());
                    if (!isInsideDir(dest, dir)) {
                        tis.close();
                        throw new IOException("Entry outside destination directory: " + entry.getName());
                    }
                    dir.mkdirs();
                }
                continue;
            } else {
                // Without flatten, file entries need their folders to exist already, which depends
                // on directory entries coming earlier in the archive.
                if (!flatten)
                    file = new File(dest.getAbsolutePath() + File.separator + entry.getName());
                else {
                    // Directory entries were skipped above in flatten mode, so the path built here
                    // is dest joined with the name returned by
                    // VPStringUtilities.getLastElementAfterSplitByChar.
                    String entryName = VPStringUtilities.getLastElementAfterSplitByChar(entry.getName(), File.separator);
                    file = new File(dest.getAbsolutePath() + File.separator + entryName);
                }
            }

            // The containment check runs before the file is opened, so an escaping entry never
            // creates a file; the stream is closed before throwing.
            if (!isInsideDir(dest, file)) {
                tis.close();
                throw new IOException("Entry outside destination directory: " + entry.getName());
            }

            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);

            // The loop copies until read returns -1 for the current entry; the next getNextEntry
            // call then moves on, so each outer pass writes one entry.
            while ((count = tis.read(data)) != -1) {
                bos.write(data, 0, count);
            }

            bos.flush();
            bos.close();
        }

        tis.close();

        XRLog.d("...unTarFile: %s -> %s | COMPLETE!", tarFile, dest);

        return true;
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. The separator is
     * appended to dirPath so that a sibling sharing the same prefix is refused. For example, with
     * dir "/data/out", the path "/data/outside/x" fails while "/data/out/x" passes. An entry
     * resolving to dir itself also passes.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(dirPath) || filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    /**
     * Deletes depth-first: children are removed before their folder, since a non-empty directory
     * cannot be deleted. If folderName is a plain file, listFiles is null and only the file itself
     * is deleted. Delete results are ignored, so no failure is reported.
     */
    public static void deleteFolder(File folderName) {

        File[] files = folderName.listFiles();

        if (files != null) { //null if not a directory or on I/O error
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFolder(f);
                } else {
                    f.delete();
                }
            }
        }
        folderName.delete();
    }

    /**
     * Decodes the stream as UTF-8 and joins its lines with "\n". Line endings are therefore
     * normalised and a trailing line break is dropped: "a\r\nb\n" becomes "a\nb". On IOException
     * the text read so far is returned. Closing the reader also closes the stream.
     */
    public static String inputStreamToString(InputStream stream) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        try {

            br = new BufferedReader(new InputStreamReader(stream, "utf-8"));

            String line;
            boolean first = true;
            while ((line = br.readLine()) != null) {

                // The first flag puts separators only between lines, never before the first line.
                if (first) first = false;
                else sb.append("\n");

                sb.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    /**
     * With overrideFile false and the file present, nothing is written. Otherwise FileWriter
     * replaces the file's contents using the platform default charset. Failures are only logged,
     * so callers get no result.
     */
    public static void writeStringToFile(String data, File destinationFile, boolean overrideFile) {

        XRLog.d("writeStringToFile: " + destinationFile.getAbsolutePath());

        if (!overrideFile) {

            if (destinationFile.exists()) {
                XRLog.w("...file " + destinationFile.getAbsolutePath() + " already exists!");
                return;
            }

        }

        FileWriter destinationFileWriter;

        try {
            destinationFileWriter = new FileWriter(destinationFile);
            destinationFileWriter.write(data);
            destinationFileWriter.close();

            XRLog.d("Wrote to file: " + destinationFile.getAbsolutePath() + " success!");

        } catch (IOException e) {
            XRLog.e("writeStringToFile IOException: " + destinationFile.getAbsolutePath());
            e.printStackTrace();
        }
    }

    public static void writeStringToFile(String data, File destinationFile) {
        writeStringToFile(data, destinationFile, true);
    }

    /**
     * Writes into the app's private files area through openFileOutput, which replaces any earlier
     * content under MODE_PRIVATE. The name must be a plain file name, because openFileOutput
     * rejects path separators with an IllegalArgumentException that is not caught here. Returns
     * true only after the stream closed without error.
     */
    public static boolean writeStringToFile(String data, String relativePath) {

        XRLog.d("writeStringToFile: " + relativePath);

        boolean written = false;

        Context context = VPApplication.staticContext;

        FileOutputStream fos;

        try {

            fos = context.openFileOutput(relativePath, Context.MODE_PRIVATE);
            // getBytes uses the platform default charset, matching the FileWriter overload above.
            fos.write(data.getBytes());
            fos.close();

            written = true;

            XRLog.d("Wrote to file: " + relativePath + " success!");

        } catch (FileNotFoundException e) {
            XRLog.e("writeStringToFile FileNotFoundException: " + relativePath);
            e.printStackTrace();
        } catch (IOException e) {
            XRLog.e("writeStringToFile IOException: " + relativePath);
            e.printStackTrace();
        }

        return written;
    }

    /**
     * Replaces the file's contents with data; returns false when the file cannot be opened or
     * written.
     */
    public static boolean writeByteArrayToFile(byte[] data, File destinationFile) {

        XRLog.d("writeByteArrayToFile: " + destinationFile.getAbsolutePath());

        FileOutputStream fos;

        try {

            fos = new FileOutputStream(destinationFile);
            fos.write(data);
            fos.close();

        } catch (FileNotFoundException e) {
            XRLog.e("writeStringToFile FileNotFoundException: " + destinationFile.getAbsolutePath());
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            XRLog.e("writeStringToFile IOException: " + destinationFile.getAbsolutePath());
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Reads a file from the app's private files area; returns null when it does not exist, or
     * possibly partial text if reading fails midway.
     */
    public static String readStringFromFile(Context context, String fileName) {

        String text = null;

        FileInputStream fis = null;

        try {
            fis = context.openFileInput(fileName);
            text = inputStreamToString(fis);
        } catch (FileNotFoundException e) {
            XRLog.e("readStringFromFile FileNotFoundException: " + fileName);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    XRLog.w("Error while closing stream : " + fileName);
                }
            }
        }

        return text;

    }

    /**
     * Same as the overload above but for any file path; returns null when the file cannot be
     * opened.
     */
    public static String readStringFromFile(Context context, File sourceFile) {

        XRLog.d("readStringFromFile: " + sourceFile.getAbsolutePath());

        String text = null;

        FileInputStream fis = null;

        try {

            fis = new FileInputStream(sourceFile);
            text = inputStreamToString(fis);

        } catch (FileNotFoundException e) {
            XRLog.e("readStringFromFile FileNotFoundException: " + sourceFile.getAbsolutePath());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    XRLog.w("Error while closing stream : " + sourceFile.getAbsolutePath());
                }
            }
        }

        return text;

    }

    public static String getAndroidDeviceId() {
        // Reads ANDROID_ID through the shared application context; genSynchId feeds this value
        // into its hash.
        return Settings.Secure.getString(VPApplication.staticContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isTablet() {
        // The tablet flag comes from the boolean resource R.bool.isTablet, so the answer follows
        // that resource's value for the current configuration.
        return VPApplication.staticContext.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isSmartphone() {
        // Always the negation of isTablet, read from the same resource.
        return !VPApplication.staticContext.getResources().getBoolean(R.bool.isTablet);
    }

    public static int getDeviceOrientation() {
        return VPApplication.staticContext.getResources().getConfiguration().orientation;
    }

    public static String getDeviceOrientationString() {

        int orientation = getDeviceOrientation();

        // Any value other than landscape or portrait, including the undefined constant, maps to
        // "undefined".
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            return "landscape";
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
            return "portrait";
        else
            return "undefined";
    }

    public static String getAppVersionName() {
        Context context = VPApplication.staticContext;

        // Stays "" when the package lookup fails, so callers get an empty string rather than null.
        String versionName = "";


        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            XRLog.d("Error retrieving app versionName!");
            e.printStackTrace();
        }


        return versionName;
    }

    public static int getAppVersionCode() {
        Context context = VPApplication.staticContext;

        // -1 marks a failed lookup, since real version codes are positive.
        int versionCode = -1;


        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            XRLog.d("Error retrieving app versionCode!");
            e.printStackTrace();
        }


        return versionCode;
    }


    public static String getApplicationPackageName() {
        return VPApplication.staticContext.getPackageName();
    }

    public static String getInternalTotalSpace() {

        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());

        // Both factors are cast to long before multiplying to avoid int overflow: 2,000,000 blocks
        // of 4096 bytes is 8,192,000,000 bytes, far above the int maximum. The result is then
        // reduced to whole megabytes.
        long bytesAvailable = (long) stat.getBlockCount() * (long) stat.getBlockSize();

        return formatDiskSpace(bytesAvailable / (1024 * 1024));
    }

    public static String getInternalFreeSpace() {

        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());

        long bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();

        return formatDiskSpace(bytesAvailable / (1024 * 1024));
    }

    public static String getInternalBusySpace() {

        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());

        long bytesTotal = (long) stat.getBlockCount() * (long) stat.getBlockSize();
        long bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();

        // Busy space is the difference of the two values after each is truncated to megabytes. For
        // example, 1000.9 MB total and 200.9 MB free give 1000 - 200 = 800 MB.
        return formatDiskSpace((bytesTotal / (1024 * 1024)) - (bytesAvailable / (1024 * 1024)));
    }

    public static String getExternalTotalSpace() {

        // Same calculation as the internal methods, applied to the primary external storage
        // directory.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

        long bytesAvailable = (long) stat.getBlockCount() * (long) stat.getBlockSize();

        return formatDiskSpace(bytesAvailable / (1024 * 1024));
    }

    public static String getExternalFreeSpace() {

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

        long bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();

        return formatDiskSpace(bytesAvailable / (1024 * 1024));
    }

    public static String getExternalBusySpace() {

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

        long bytesTotal = (long) stat.getBlockCount() * (long) stat.getBlockSize();
        long bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();

        return formatDiskSpace((bytesTotal / (1024 * 1024)) - (bytesAvailable / (1024 * 1024)));
    }

    /**
     * Values above 1024 MB are shown as whole gigabytes, truncated. So 1536 gives "1 Gb", 1024
     * stays "1024 Mb" and 1025 gives "1 Gb".
     */
    public static String formatDiskSpace(long megaBytesAvailble) {

        if (megaBytesAvailble > 1024) {

            long gigaBytesAvailable = megaBytesAvailble / (long) 1024;

            return gigaBytesAvailable + " Gb";
        }

        return megaBytesAvailble + " Mb";
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // A NameNotFoundException from the lookup is the only signal of absence; any
            // successful lookup means the package is installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static boolean isConnectionAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) VPApplication.staticContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected; no active network
        // gives false.
        return activeNetwork != null && activeNetwork.isConnected();
    }


    public static String getConnectionTypeName() {
        ConnectivityManager cm =
                (ConnectivityManager) VPApplication.staticContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) {
            return activeNetwork.getTypeName();
        } else {
            // Fixed marker returned when there is no active network, instead of null.
            return "NO_CONNECTION";
        }
    }

    public static final void sendMail(Context context, String subject, String emailSubject, String emailText, String fileUri) {

        Intent intent;
        intent = new Intent(Intent.ACTION_SEND);

        intent.setType("plain/text");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);

        // An attachment is added only for a non-empty path to an existing file. Missing files are
        // silently skipped and the mail is still offered.
        if (fileUri != null) {

            if (fileUri.length() > 0) {

                File attachedFile = new File(fileUri);

                if (attachedFile.exists()) {
                    // FileProvider.getUriForFile needs a provider whose authority is the package
                    // name plus ".provider". If no such provider is declared in the manifest, or
                    // the file is outside its configured paths, it throws
                    // IllegalArgumentException.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", attachedFile));
                }

            }

        }

        // Wrapping in a chooser lets the user pick the mail app each time; startActivity throws if
        // no app can handle the intent.
        context.startActivity(Intent.createChooser(intent, "Email"));
    }

    public static final void sendMail(Context context, String subject, String emailTo, String emailSubject, String emailText, String fileUri) {

        Intent intent;
        intent = new Intent(Intent.ACTION_SEND);

        intent.setType("plain/html");

        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailTo});
        // The body is parsed as HTML, so the extra carries a Spanned and markup such as <br>
        // becomes formatting.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailText));
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);

        if (fileUri != null) {

            if (fileUri.length() > 0) {

                File attachedFile = new File(fileUri);

                if (attachedFile.exists()) {
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", attachedFile));
                }

            }

        }

        context.startActivity(Intent.createChooser(intent, "Email"));
    }

    /**
     * Sends one mail with any number of attachments. Each path goes through the same null, empty
     * and existence checks as the single-file version, and paths that fail them are skipped. With
     * no valid paths, the stream extra is an empty list.
     */
    public static final void sendMailMultiple(Context context, String subject, String emailTo, String emailSubject, String emailText, String... fileUris) {

        Intent intent;
        intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        intent.setType("plain/text");

        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailTo});
        intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailText));
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);

        ArrayList<Uri> attachedUris = new ArrayList<>();

        for (int i = 0; i < fileUris.length; i++) {

                String fileUri = fileUris[i];

            if (fileUri != null) {

                if (fileUri.length() > 0) {

                    File attachedFile = new File(fileUri);

                    if (attachedFile.exists()) {

                        Uri attachedUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", attachedFile);

                        XRLog.w("Attach %s", attachedUri.toString());

                        attachedUris.add(attachedUri);
                    }

                }

            }

        }

        // ACTION_SEND_MULTIPLE expects EXTRA_STREAM as a list of URIs rather than a single one.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachedUris);

        context.startActivity(Intent.createChooser(intent, "Email"));
    }

    /**
     * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex digits. A null
     * input raises NullPointerException, which is caught, and null is returned.
     */
    public static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1, 3));

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Calls a public method by name on the given Activity. Its class is found from the class name
     * of the top activity in the first running task, and the method is looked up there by
     * parameterTypes. Nothing happens when context is not an Activity. All reflection failures are
     * only printed, so the caller cannot tell whether the call ran.
     */
    public static void reflectAction(final Context context, String actionName, Object[] parameters, Class<?>[] parameterTypes) {

        if (context instanceof Activity) {

            try {

                ActivityManager.RunningTaskInfo foregroundTaskInfo = ((ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);

                String foregroundActivity = foregroundTaskInfo.topActivity.getClassName();

                Class<?> currentClass;
                Method callBackMethod;

                currentClass = Class.forName(foregroundActivity);

                callBackMethod = currentClass.getMethod(actionName, parameterTypes);

                // The method is invoked on context itself. It must therefore be an instance of the
                // foreground class; otherwise invoke throws IllegalArgumentException, which is
                // caught below.
                callBackMethod.invoke(context, parameters);

            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Calls the public constructor matching parameterTypes with parameters. Returns null when no
     * such constructor exists or construction fails.
     */
    public static Object instantiateClass(Class<?> clazz, Object[] parameters, Class<?>[] parameterTypes) {

        Object instance = null;

        try {
            instance = clazz.getConstructor(parameterTypes).newInstance(parameters);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return instance;
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
        // Multiplies by the screen density and rounds to the nearest pixel. At density 2.0, 16 dp
        // gives 32 px; at 1.5, 15 dp gives 22.5 and rounds to 23.
        int px = Math.round(dp * (displayMetrics.density));
        return px;
    }

    public static int getDrawableResourceFromName(String resourceName, Context context) {
        final String packageName = context.getPackageName();
        // getIdentifier returns 0 when no drawable has that name, so callers should check for 0
        // before using the id.
        final int drawableId = context.getResources().getIdentifier(resourceName, "drawable", packageName);
        return drawableId;
    }

    /**
     * Turns an HTML fragment into plain text while keeping line breaks; null or empty input is
     * returned unchanged.
     */
    public static String getTextFromHtml(String html) {

        CharSequence sequence;

        if (html != null && html.length() > 0) {

        /* strip the tags, keeping the line breaks */
            html = html.replaceAll("<br(.*?)\\>", "BR_REPLACE");
            html = html.replaceAll("<(.*?)\\>", "");
            // Removes a tag that opens but does not close before the end of its line, along with
            // the line break.
            html = html.replaceAll("<(.*?)\\\n", "");
            // Removes text up to and including the first remaining ">", which covers a tag cut off
            // at the start of the string.
            html = html.replaceFirst("(.*?)\\>", "");
            // Placeholders become "<br>" again, so Html.fromHtml turns them into newlines: the
            // example above ends as "Hi\nthere".
            html = html.replaceAll("BR_REPLACE", "<br>");

            sequence = Html.fromHtml(html);
        } else {
            return html;
        }

        return sequence.toString();

    }

    /**
     * Collects the text between every <tag> and </tag> pair on a single line. The opening tag must
     * have no attributes, and the lazy match keeps pairs apart: "<b>x</b><b>y</b>" with tag "b"
     * gives ["x", "y"]. The tag is inserted into the pattern as regex text.
     */
    public static List<String> getHtmlTagValues(String htmlString, String tag) {

        String regex = String.format("<%s>(.*?)\\</%s>", tag, tag);

        XRLog.d("getHtmlTagValues(String tag: " + tag + ")");
        XRLog.d("getHtmlTagValues(String patternString: " + regex + ")");
        XRLog.d("getHtmlTagValues(String htmlString: " + htmlString + ")");

        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(htmlString);

        List<String> rawValuesAsList = new ArrayList<>();

        while (matcher.find()) {
            rawValuesAsList.add(matcher.group(1));
        }

        return rawValuesAsList;
    }

    public static void showMobileConnectionDialog(final Context context) {
        XRLog.d("entering in showMobileConnectionDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The positive button opens the system settings screen through the same context that shows
        // the dialog.
        builder.setPositiveButton(context.getResources().getString(R.string.settings_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });

        builder.setNegativeButton(context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Cancelable lets back or an outside tap close the dialog, with the same effect as the
        // cancel button.
        builder.setCancelable(true);
        builder.setMessage(context.getResources().getString(R.string.connection_not_available));

        builder.show();
    }

    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Context context) {

        // The cast requires an Activity; any other Context throws ClassCastException. The width is
        // the current display's width in pixels.
        Activity activity = (Activity) context;

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int width;

        width = outMetrics.widthPixels;

        return width;
    }

    @SuppressWarnings("deprecation")
    public static int getScreenHeight(Context context) {

        // Same Activity requirement as getScreenWidth, returning the height in pixels.
        Activity activity = (Activity) context;

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int height;

        height = outMetrics.heightPixels;

        return height;
    }

    /**
     * Half-open range: the lower bound is included and the upper bound excluded, so adjacent
     * ranges never overlap.
     */
    private static boolean valueBetweenRange(int value, int lowerRangeValue, int higherRangeValue) {
        return value >= lowerRangeValue && value < higherRangeValue;
    }

    public static DeviceType getDeviceType() {
        DeviceType type;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) VPApplication.staticContext.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        display.getMetrics(metrics);

        // Each line below replaces the default only when the density falls in its range. The
        // ranges do not overlap, so at most one applies.
        if (isTablet() == true) {
            type = DeviceType.TABLET_FULL_HD;

            // Tablets from 120 to 239 dpi are HD; every other density, including below 120 and 480
            // or more, stays FULL_HD. For example, 213 dpi gives TABLET_HD.
            type = valueBetweenRange(metrics.densityDpi, 120, 160) ? DeviceType.TABLET_HD : type;
            type = valueBetweenRange(metrics.densityDpi, 160, 240) ? DeviceType.TABLET_HD : type;
            type = valueBetweenRange(metrics.densityDpi, 240, 320) ? DeviceType.TABLET_FULL_HD : type;
            type = valueBetweenRange(metrics.densityDpi, 320, 480) ? DeviceType.TABLET_FULL_HD : type;

        } else {
            type = DeviceType.SMARTPHONE_FULL_HD;

            // Phones from 120 to 239 dpi are LOW and from 240 to 479 are HD. Below 120 or from 480
            // up they stay FULL_HD, so 480 dpi gives SMARTPHONE_FULL_HD.
            type = valueBetweenRange(metrics.densityDpi, 120, 160) ? DeviceType.SMARTPHONE_LOW : type;
            type = valueBetweenRange(metrics.densityDpi, 160, 240) ? DeviceType.SMARTPHONE_LOW : type;
            type = valueBetweenRange(metrics.densityDpi, 240, 320) ? DeviceType.SMARTPHONE_HD : type;
            type = valueBetweenRange(metrics.densityDpi, 320, 480) ? DeviceType.SMARTPHONE_HD : type;

        }

        return type;
    }

    public static void showSoftInput(View pView) {

        if (pView == null) return;

        Context context = pView.getContext();

        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            // This toggles rather than forcing the keyboard open, so a keyboard that is already
            // showing may be hidden by this call.
            inputMethodManager.toggleSoftInput(0, 1);
        }
    }

    public static boolean hideSoftInput(View pView) {

        if (pView == null) return false;

        Context context = pView.getContext();

        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            // Returns whatever the input method manager reports about hiding; a null view or
            // missing manager gives false.
            return inputMethodManager.hideSoftInputFromWindow(pView.getWindowToken(), 0);
        } else {
            return false;
        }
    }

    public static CountDownTimer handleVisibilityTimer(View pViewToToggle, CountDownTimer pTimer, boolean pIsPrepared) {
        // Uses a 3000 ms delay before the view reappears.
        return handleVisibilityTimer(pViewToToggle, pTimer, pIsPrepared, 3000);
    }

    /**
     * Hides a view and fades it back in after ms milliseconds of no further calls. Callers keep
     * the returned timer and pass it back on the next call so the same countdown is restarted. The
     * anonymous timer captures pViewToToggle, so a timer passed back in keeps its original view
     * and duration, and ms is then ignored. A null view returns pTimer unchanged.
     */
    public static CountDownTimer handleVisibilityTimer(final View pViewToToggle, CountDownTimer pTimer, boolean pIsPrepared, int ms) {

        if (pViewToToggle == null) return pTimer;

        CountDownTimer fTimer;
        if (pTimer == null) {
            // Interval equal to the duration means the timer only matters for its single onFinish.
            fTimer = new CountDownTimer(ms, ms) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    try {
                        // The fade runs only if the view is still hidden, so a view shown by other
                        // code in the meantime is left alone.
                        if (pViewToToggle.getVisibility() != View.VISIBLE) {
                            Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                            fadeInAnimation.setDuration(100);
                            fadeInAnimation.setInterpolator(new DecelerateInterpolator());
                            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // Visibility is set when the 100 ms fade starts so the
                                    // animation is visible from its first frame.
                                    pViewToToggle.setVisibility(View.VISIBLE);
                                }
                            });
                            pViewToToggle.startAnimation(fadeInAnimation);
                        }
                    } catch (NullPointerException ignore) {
                    }
                }
            };
        } else {
            fTimer = pTimer;
        }

        // The view is hidden only when pIsPrepared is true; otherwise only the countdown is
        // restarted.
        if (pViewToToggle.getVisibility() == View.VISIBLE && pIsPrepared) {
            pViewToToggle.setVisibility(View.INVISIBLE);
        }

        // Cancel then start restarts the full delay. Calls within the window keep pushing the
        // fade-in back: with ms 3000, calls 1 second apart keep the view hidden until 3 seconds
        // after the last call.
        fTimer.cancel();
        fTimer.start();

        return fTimer;
    }

    public static final String genSynchId() {
        String deviceId;
        String timeInstance;
        String randomInstance;

        deviceId = getAndroidDeviceId();
        long now = System.currentTimeMillis();
        timeInstance = now + "";
        // Random is seeded with the same millisecond value, and nextLong() % 1000 lies between
        // -999 and 999. A negative result keeps its minus sign in the string.
        randomInstance = (new Random(now).nextLong() % 1000) + "";

        // The id is the 32-digit MD5 of device id, time and random text. If ANDROID_ID is null,
        // the text "null" takes its place in the concatenation.
        return md5(deviceId + timeInstance + randomInstance);
    }

    public static String hexColor(int color) {
        // Prints all 32 bits as 8 uppercase hex digits with alpha first. A negative int is shown
        // unsigned: 0xFF336699 gives "#FF336699" and -1 gives "#FFFFFFFF".
        return String.format("#%08X", color);
    }

    public static String hexColorWhithoutAlpha(int color) {
        // The mask drops the alpha byte before formatting, so 0x80FF0000 gives "#FF0000".
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public static String getOSType() {
        return "android";
    }

    /**
     * Presents two sources as one. Callbacks go to src1 when its saved map contains the synch id,
     * otherwise to src2 when its map does, and are dropped when neither does. An id present in
     * both is routed only to src1. Both saved maps are rebuilt on every callback.
     */
    public static ISyncSource mergeSyncSource(final ISyncSource src1, final ISyncSource src2) {
        return new ISyncSource() {
            @Override
            public void onSynchronizableUpdated(Synchronizable updatedSynchronizable) {
                if (src1.listSavedSynchronizablesAsMap().containsKey(updatedSynchronizable.getSynchId())) {
                    src1.onSynchronizableUpdated(updatedSynchronizable);
                } else if (src2.listSavedSynchronizablesAsMap().containsKey(updatedSynchronizable.getSynchId())) {
                    src2.onSynchronizableUpdated(updatedSynchronizable);
                }
            }

            @Override
            public void onSynchronizableDeleted(Synchronizable deletedSynchronizable) {
                if (src1.listSavedSynchronizablesAsMap().containsKey(deletedSynchronizable.getSynchId())) {
                    src1.onSynchronizableDeleted(deletedSynchronizable);
                } else if (src2.listSavedSynchronizablesAsMap().containsKey(deletedSynchronizable.getSynchId())) {
                    src2.onSynchronizableDeleted(deletedSynchronizable);
                }
            }

            @Override
            public void onSynchronizableCreated(Synchronizable createdSynchronizable) {
                if (src1.listSavedSynchronizablesAsMap().containsKey(createdSynchronizable.getSynchId())) {
                    src1.onSynchronizableCreated(createdSynchronizable);
                } else if (src2.listSavedSynchronizablesAsMap().containsKey(createdSynchronizable.getSynchId())) {
                    src2.onSynchronizableCreated(createdSynchronizable);
                }
            }

            @Override
            public Map<String, Synchronizable> listSavedSynchronizablesAsMap() {
                Map<String, Synchronizable> mergedMap = new HashMap<>();
                // src2 is added last, so for a key present in both sources the merged map holds
                // src2's object.
                mergedMap.putAll(src1.listSavedSynchronizablesAsMap());
                mergedMap.putAll(src2.listSavedSynchronizablesAsMap());
                return mergedMap;
            }

            @Override
            public List<Synchronizable> listSavedSynchronizables() {
                List<Synchronizable> mergedList = new ArrayList<>();
                // The list keeps all of src1's items first, then src2's; an object present in both
                // appears twice.
                mergedList.addAll(src1.listSavedSynchronizables());
                mergedList.addAll(src2.listSavedSynchronizables());
                return mergedList;
            }
        };
    }

    /**
     * Patterns are tried in order and the first successful parse wins. SimpleDateFormat.parse
     * accepts a matching prefix and ignores trailing text, so longer patterns must stay first; a
     * full timestamp would otherwise match "yyyy-MM-dd" and lose its time.
     */
    private static final String[] DATE_FORMATS = {
            "dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm'Z'",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy-MM",
            "yyyy"
    };

    public static Date formatDate(String dateTime) {
        if (dateTime == null) return null;
        for (String format : DATE_FORMATS) {
            try {
                // No locale is given, so month and day names in the "MMM" and "EEE" patterns are
                // read in the device's default locale. Patterns without 'Z' use the device time
                // zone.
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                // A trailing 'Z' is the UTC designator, so the time is read in UTC.
                if (format.endsWith("'Z'")) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                return sdf.parse(dateTime);
            } catch (ParseException ignored) {

            }
        }
        // Null means no pattern matched. A null input returns null before any pattern is tried.
        return null;
    }

    /**
     * Same pattern list, but month and day names are read in the given locale. No pattern is
     * switched to UTC here, so the 'Z'-suffixed ones are read in the device time zone. dateTime
     * must not be null, since there is no guard before parse.
     */
    public static Date formatDate(String dateTime, Locale locale) {
        for (String format : DATE_FORMATS) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
                return sdf.parse(dateTime);
            } catch (ParseException ignored) {

            }
        }
        return null;
    }

    public static boolean checkTtsLanguage(Context context, String language) {

        // Returns false whenever VPStringUtilities.checkString(language, 1) rejects the value,
        // before any lower-casing.
        if (!VPStringUtilities.checkString(language, 1)) {
            return false;
        }

        String lowerLanguage = language.toLowerCase();

        // "it" is accepted without any check. Any other code needs an installed package named by
        // the configured language-pack prefix plus the lower-cased code. For example, "EN" looks
        // up the prefix followed by "en".
        return  lowerLanguage.equals("it")
                || VPUtilities.isAppInstalled(context, VPApplication.getInstance().getVPConfiguration().getTtsPackageNameLanguagePack() + lowerLanguage);
    }
}
