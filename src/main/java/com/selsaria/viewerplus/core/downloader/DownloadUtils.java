/*
 * Downloads one URL over HttpURLConnection into a sibling temp file, and renames that file to the
 * target only when the transfer completes. download opens the connection and hands the content
 * length, status and headers to the optional callback. It then streams the body in chunks while
 * reporting progress and polling for cancel, and finally classifies the outcome as SUCCESS,
 * INTERRUPTED or FAILED. Every return path first calls onDownloadFinish, passing the result of
 * isSuccessResultCode for the HTTP status.
 */
package com.selsaria.viewerplus.core.downloader;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadUtils {

    public static final int CONNECT_TIMEOUT = 20000; // [ms]
    public static final int READ_TIMEOUT = 20000; // [ms]
    public static final int BUFFER_SIZE = 4096; // [B]

    /**
     * resultCodeSuccess must be non-null, because every finish path passes it to
     * isSuccessResultCode. properties become request headers and may be null. The status code
     * never decides the returned value; it only feeds the boolean given to onDownloadFinish.
     */
    public static DownloadResult download(String urlString, File filePath,
                                          int[] resultCodeSuccess,
                                          OnProgressUpdateCallback processCallback,
                                          Map<String, String> properties) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        // Stays 0 if the call fails before a response arrives, so the success flag is then false
        // unless 0 is among the expected codes.
        int statusCode = 0;
        // The body is written beside the target with a .vptemp suffix, so a partial download never
        // sits at filePath itself.
        File temp = new File(filePath.getAbsolutePath() + ".vptemp");
        long fileSize;
        long progressSize;
        boolean stoppedByCancel = false;

        try {
            // This is a process-wide system property, so it also turns off keep-alive for every
            // later HttpURLConnection, not only this one.
            System.setProperty("http.keepAlive", "false");

            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (properties != null) {
                for (String key : properties.keySet()) {
                    connection.setRequestProperty(key, properties.get(key));
                }
            }
            connection.connect();
            // getContentLength returns -1 when the server sends no length; the checks after the
            // try treat that as unknown.
            fileSize = connection.getContentLength();
            statusCode = connection.getResponseCode();
            HashMap<String, String> headers = new HashMap<String, String>();
            int headerPosition = 0;
            // Index 0 may hold the status line under a null key; the loop keeps it, and stops only
            // when both key and value are null. For repeated header names, the last value wins.
            while (true) {
                String headerKey = connection.getHeaderFieldKey(headerPosition);
                String headerValue = connection.getHeaderField(headerPosition);
                if (headerKey == null && headerValue == null) {
                    break;
                }
                headers.put(headerKey, headerValue);
                headerPosition++;
            }
            if (processCallback != null) {
                processCallback.onBeforeDownloadStart(fileSize, statusCode, headers);
            }


            byte data[] = new byte[BUFFER_SIZE];
            input = connection.getInputStream();

            // Allow overwrite of old files
            if (temp.exists()) {
                temp.delete();
            }
            output = new FileOutputStream(temp.toString());

            // Cancel is polled once before reading and again after each chunk. A chunk read after
            // the flag turned true is dropped, not written.
            boolean cancelled = processCallback != null ? processCallback
                    .isCancelledCallback() : false;
            progressSize = 0;
            int count;
            while ((count = input.read(data)) > 0) {
                if (cancelled) {
                    stoppedByCancel = true;
                    break;
                }

                output.write(data, 0, count);

                progressSize = progressSize + count;
                // Multiplying as long before dividing avoids int overflow. With fileSize 10000 and
                // 4096-byte reads, progress goes 40, 81, 100 as progressSize reaches 4096, 8192
                // and 10000.
                final int progress = (int) ((progressSize * 100) / fileSize);
                if (processCallback != null) {
                    processCallback.onProgressUpdate(progress,
                            progressSize);
                }
                cancelled = processCallback != null ? processCallback.isCancelledCallback() : false;
            }

            XRLog.d("DOWNLOAD FINISHED...");

            output.flush();
            output.close();

        } catch (MalformedURLException e) {
            XRLog.e("MalformedURLException: " + e.getMessage());
            if (processCallback != null) {
                processCallback.onDownloadFinish(DownloadResult.FAILED,
                        isSuccessResultCode(statusCode, resultCodeSuccess), filePath);
            }
            return DownloadResult.FAILED;
        } catch (FileNotFoundException e) {
            XRLog.e("FileNotFoundException: " + e.getMessage());
            if (processCallback != null) {
                processCallback.onDownloadFinish(DownloadResult.FAILED,
                        isSuccessResultCode(statusCode, resultCodeSuccess), filePath);
            }
            return DownloadResult.FAILED;
        } catch (IOException e) {
            XRLog.e("IOException: " + e.getMessage());
            if (processCallback != null) {
                processCallback.onDownloadFinish(DownloadResult.FAILED,
                        isSuccessResultCode(statusCode, resultCodeSuccess), filePath);
            }
            return DownloadResult.FAILED;
        } finally {
            // Runs on every path, including the returns inside the catch blocks, so the connection
            // is released before the outcome checks below.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // A cancelled transfer, or a short one that leaves progressSize below fileSize, has its
        // temp file deleted. With an unknown length (-1) only a cancel makes this check fire.
        if (stoppedByCancel || progressSize < fileSize) {
            XRLog.d("... INTERRUPTED (progressSize<fileSize) " + progressSize + ", " + fileSize);
            temp.delete();
            if (processCallback != null) {
                processCallback.onDownloadFinish(DownloadResult.INTERRUPTED,
                        isSuccessResultCode(statusCode, resultCodeSuccess), filePath);
            }
            return DownloadResult.INTERRUPTED;

        } else if (progressSize == 0 && fileSize <= 0) {
            XRLog.d("... FAILED");
            temp.delete();
            if (processCallback != null) {
                processCallback.onDownloadFinish(DownloadResult.FAILED,
                        isSuccessResultCode(statusCode, resultCodeSuccess), filePath);
            }
            return DownloadResult.FAILED;
        }

        // A body at least as long as the advertised length, or any non-empty body of unknown
        // length, ends here, and the temp file takes the target's name.
        temp.renameTo(filePath);
        XRLog.d("... SUCCESS!");
        if (processCallback != null) {
            processCallback.onDownloadFinish(DownloadResult.SUCCESS,
                    isSuccessResultCode(statusCode, resultCodeSuccess), filePath);
        }
        return DownloadResult.SUCCESS;
    }

    /**
     * Scans expectedCodes and returns true at the first equal entry. It returns false for an empty
     * array and throws NullPointerException for a null one.
     */
    public static boolean isSuccessResultCode(int actualCode, int[] expectedCodes) {
        boolean returnCode = false;
        for (int aExpectedCode : expectedCodes) {
            if (actualCode == aExpectedCode) {
                returnCode = true;
                break;
            }
        }
        return returnCode;
    }
}
