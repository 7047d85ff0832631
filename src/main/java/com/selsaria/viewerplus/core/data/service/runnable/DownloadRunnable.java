/*
 * Performs one HTTP download as a Runnable. Given an output file, it delegates to
 * DownloadUtils.download and wraps the progress callback. Without a file, it issues a GET through
 * MyHttpClient and keeps the body as text. The wrapper records file size, response code,
 * downloaded and remaining bytes and a percentage, then forwards each event to the optional outer
 * callback, which setCallback may replace before run. getFileSize can learn the length beforehand
 * with a HEAD request, and isSuccessResultCode checks the last recorded response code against the
 * accepted codes.
 */
package com.selsaria.viewerplus.core.data.service.runnable;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.downloader.DownloadUtils;
import com.selsaria.viewerplus.core.networking.MyHttpClient;
import com.selsaria.viewerplus.core.networking.MyHttpRequest;
import com.selsaria.viewerplus.core.networking.MyHttpResponse;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadRunnable implements Runnable{
    private String name;
    private String url;
    private File fileOut;
    private boolean terminated = false;
    private OnProgressUpdateCallback callback;
    /**
     * Only the file branch of run assigns this, so a no-file run always leaves it FAILED.
     */
    DownloadResult result = DownloadResult.FAILED;
    /**
     * Filled only by the no-file branch on a 200 response; otherwise it stays empty.
     */
    protected String responseData = "";
    /**
     * Set by onBeforeDownloadStart or by the HEAD in getFileSize; until then it is 0, so
     * isSuccessResultCode is false unless 0 is an accepted code.
     */
    private int responseCode = 0;
    private int[] successStatusCodes = {HttpURLConnection.HTTP_OK};
    /**
     * Zero or less means the size is unknown; getFileSize uses a positive value as a cache and
     * skips the HEAD request.
     */
    protected long fileSize = 0;
    protected long downloadedBytes = 0;
    protected long remainingBytes = 0;
    protected int percentage = 0;
    private Map<String, String> mHeaderParams;
    /**
     * Starts null and is read only by the no-file GET branch.
     */
    private Map<String, String> mQueryStringParams;

    /**
     * With no output file, run performs an in-memory GET instead of a file download.
     */
    public DownloadRunnable(String name, String url) {
        this(name, url, null, null);
    }

    public DownloadRunnable(String name, String url, File fileOut) {
        this(name, url, fileOut, null);
    }

    public DownloadRunnable(String name, String url, File fileOut, OnProgressUpdateCallback callback) {
        this(name, url, fileOut, callback, null);
    }

    public DownloadRunnable(String name, String url, File fileOut, OnProgressUpdateCallback callback, Map<String, String> headerParams) {
        this(name, url, fileOut, callback, headerParams, new int[]{HttpURLConnection.HTTP_OK});
    }

    /**
     * A null header map is replaced by an empty one, so addHeaderParams merges into it and the
     * header log in onBeforeDownloadStart can read its keys.
     */
    public DownloadRunnable(String name, String url, File fileOut, OnProgressUpdateCallback callback, Map<String, String> headerParams, int[] successStatusCodes) {
        this.name = name;
        this.url = url;
        this.fileOut = fileOut;
        this.callback = callback;
        this.mHeaderParams = headerParams;
        this.successStatusCodes = successStatusCodes;
        if(this.mHeaderParams == null)
            this.mHeaderParams = new HashMap<>();
    }

    @Override
    public void run() {
        if (fileOut != null){
            result = DownloadUtils.download(url, fileOut, successStatusCodes, new OnProgressUpdateCallback() {
                @Override
                public void onProgressUpdate(int percentage, long downloadedBytes) {
                    DownloadRunnable.this.percentage = percentage;
                    DownloadRunnable.this.downloadedBytes = downloadedBytes;
                    // The remaining bytes are derived from the size known beforehand. Example:
                    // fileSize 1000 and downloadedBytes 400 give 600 remaining. With fileSize
                    // still 0, 400 downloaded gives -400, so the percentage below is forced to
                    // 100.
                    DownloadRunnable.this.remainingBytes = fileSize - downloadedBytes;

                    // nessun byte rimanente: il download e' da considerarsi completo
                    if(remainingBytes <= 0)
                        DownloadRunnable.this.percentage = 100;

                    // The outer callback receives the percentage parameter as reported, not the
                    // field that may have been forced to 100 above.
                    if (callback != null)
                        callback.onProgressUpdate(percentage, downloadedBytes);
                }

                @Override
                public void onDownloadFinish(DownloadResult result, boolean canRead, File downloadedFile) {
                    DownloadRunnable.this.percentage = 100;
                    if (callback != null)
                        callback.onDownloadFinish(result, canRead, downloadedFile);
                }

                @Override
                public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> responseHeaders) {
                    // A size of 0 or less keeps any size already known, for example from
                    // getFileSize, and marks progress as complete.
                    if(fileSize > 0)
                        DownloadRunnable.this.fileSize = fileSize;
                    else
                        DownloadRunnable.this.percentage = 100;
                    DownloadRunnable.this.responseCode = responseCode;
                    XRLog.d("Downloading " + url + " responseCode=" + responseCode);
                    XRLog.d("Headers: " + mHeaderParams.keySet().toString());
                    if (callback != null)
                        callback.onBeforeDownloadStart(fileSize, responseCode, responseHeaders);
                }

                @Override
                public boolean isCancelledCallback() {
                    // Without an outer callback the download can never be cancelled.
                    if(callback != null)
                        return callback.isCancelledCallback();
                    else
                        return false;
                }
            }, mHeaderParams);
        }
        else{
            // Headers and any added query-string parameters go on a plain GET; successStatusCodes
            // is not consulted here, only 200 counts.
            MyHttpRequest httpRequest = MyHttpRequest.getNewInstance(url, MyHttpRequest.MyHttpRequestType.GET);
            httpRequest.setHeaderParams(mHeaderParams);
            httpRequest.addQueryStringParams(mQueryStringParams);
            MyHttpResponse myHttpResponse = new MyHttpClient().executeRequest(httpRequest);
            if(myHttpResponse != null && myHttpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
                responseData = myHttpResponse.getResponseBodyToString();
        }
        // Reached after either branch returns normally; DownloadRunnableExecutor counts a runnable
        // as running until this flag is set.
        terminated = true;
    }

    public File getDownloadedFile(){
        return fileOut;
    }

    public boolean isTerminated() {
        return terminated;
    }

    protected void setTerminated(boolean terminated) {
        this.terminated = terminated;
    }

    public DownloadResult getResult() {
        return result;
    }

    protected void setResult(DownloadResult result) {
        this.result = result;
    }

    public void setCallback(OnProgressUpdateCallback callback) {
        this.callback = callback;
    }

    public OnProgressUpdateCallback getCallback() {
        return callback;
    }

    /**
     * Returns the cached size when positive. Otherwise it sends a HEAD request with 20-second
     * timeouts and the same headers, and stores both the response code and the content length. An
     * unknown length (-1) is stored, so the next call repeats the request. On an I/O or URL error
     * it only logs and returns whatever fileSize already held.
     */
    public long getFileSize(){
        if(fileSize > 0)
            return fileSize;

        try {
            URL httpRequest = new URL(url);

            XRLog.d("head request: " + httpRequest);
            HttpURLConnection httpConnection = (HttpURLConnection) httpRequest.openConnection();
            httpConnection.setRequestMethod("HEAD");
            httpConnection.setConnectTimeout(20000);
            httpConnection.setReadTimeout(20000);

            //aggiungi eventuali parametri all'header
            if(mHeaderParams != null){
                for(String key : mHeaderParams.keySet()){
                    httpConnection.setRequestProperty(key, mHeaderParams.get(key));
                }
            }

            httpConnection.connect();

            // prendo il responseCode
            responseCode = httpConnection.getResponseCode();

            // prendo la dimensione del file
            fileSize = httpConnection.getContentLength();

            httpConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileSize;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getUrl() {
        return url;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void printDownloadStatus(){
        // Bytes are shown in MiB by dividing by 1024 twice, e.g. 5242880 bytes prints as 5.00.
        XRLog.i(String.format("Download status of %s\t\t\t - Downloaded %.2fMb\t of\t %.2fMb -\t %d", name, downloadedBytes/1024f/1024f, fileSize/1024f/1024f, percentage));
    }

    public String getName() {
        return name;
    }

    // Imposta i parametri da inviare nell'header della richiesta http
    public void setHeaderParams(HashMap<String, String> headerParams) {
        this.mHeaderParams = headerParams;
    }

    public Map<String, String> getHeaderParams() {
        return mHeaderParams;
    }

    /**
     * When no map exists, the given map object itself is stored, so later additions write into the
     * caller's map; otherwise entries are merged, and incoming keys overwrite existing ones.
     */
    public void addHeaderParams(Map<String, String> headerParams) {
        if(this.mHeaderParams == null)
            this.mHeaderParams = headerParams;
        else
            this.mHeaderParams.putAll(headerParams);
    }

    /**
     * Same adopt-or-merge rule as addHeaderParams, applied to the query-string map.
     */
    public void addQueryStringParams(Map<String, String> queryStringParams) {
        if(this.mQueryStringParams == null)
            this.mQueryStringParams = queryStringParams;
        else
            this.mQueryStringParams.putAll(queryStringParams);
    }

    public void setSuccessStatusCodes(int[] successStatusCodes) {
        this.successStatusCodes = successStatusCodes;
    }

    /**
     * Linear scan of the accepted codes. Example: codes {200, 206} with responseCode 206 give
     * true, while 304 gives false.
     */
    public boolean isSuccessResultCode() {
        boolean success = false;
        for(int i = 0; i < successStatusCodes.length; i++) {
            if(responseCode == successStatusCodes[i]) {
                success = true;
                break;
            }
        }
        return success;
    }

    public String getResponseData() {
        return responseData;
    }
}
