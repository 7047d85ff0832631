/*
 * Builds and runs one HTTP request with the Apache HttpClient on an AsyncTask, then turns the
 * reply into a MyHttpResponse. Callers set the URL, method, query and POST parameters, headers,
 * timeouts and output mode through chained methods, then call executeAsyncRequest, which stores
 * the callback and starts HttpRequestAsyncTask. On the background thread, makeRequest calls
 * buildRequest to compose the URL, headers and request id, executes the request, and then calls
 * buildResponse to copy the status, headers and body, optionally streaming the body into a file.
 * The callback's onBeforeFinish runs on that background thread. After that, onPostExecute calls
 * onRequestSuccess or onRequestError, followed by onRequestFinish.
 */
package com.selsaria.viewerplus.core.networking;

import android.os.AsyncTask;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.androidlogger.annotation.XRLogDisable;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.ByteArrayBuffer;

@XRLogDisable
public class MyHttpRequest {

    /**
     * Bytes read per chunk in buildResponse, and the starting body buffer size when the entity
     * reports no positive length.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    /**
     * Socket buffer size handed to HttpConnectionParams when createDefaultHttpClient builds the
     * client.
     */
    private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;
    /**
     * Default read timeout in ms, copied into mSocketTimeout by the constructor; setSocketTimeout
     * can replace it before the client is created.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 60 * 1000; //(60 seconds)
    /**
     * Default connect timeout in ms, used unless setConnectionTimeout changes mConnectionTimeout
     * before doInBackground creates the client.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 20 * 1000; //(20 seconds)

    /**
     * Set by buildRequest on the background thread; executeAsyncRequest throws when it is already
     * non-null, so an instance runs once.
     */
    private HttpRequestBase mHttpRequestBase;
    /**
     * Explicit body: for POST it takes precedence over the form parameters, and for PUT it is the
     * only possible body.
     */
    private HttpEntity mHttpEntity;
    /**
     * Stays null until executeAsyncRequest, which is why getStatus reports PENDING before the
     * first execution.
     */
    private HttpRequestAsyncTask mRequestTask;

    /*
     * Request parameters
     */
    private String mBaseURL;
    private MyHttpRequestType mRequestType;
    private int mSocketTimeout; //ms
    private int mConnectionTimeout; //ms

    /*
     * Request data
     */
    private List<NameValuePair> mQueryStringParamsList;
    /**
     * Encoded as a form body only for POST without mHttpEntity, but always part of the request id
     * string, whatever the method.
     */
    private List<NameValuePair> mPostParamsToAppendList;
    /**
     * Added with addHeader, so several headers with the same name are all sent.
     */
    private List<Header> mHeadersToAppendList;
    /**
     * Applied after the appended list with setHeader, which replaces the first header of the same
     * name (appended ones included) or adds it if none exists.
     */
    private List<Header> mHeadersToSetList;

    /*
     * Request output data
     */
    private File mFileOut;
    /**
     * Decides whether the body bytes are stored on the response; whether a file is written depends
     * on mEnableOutFile instead.
     */
    private MyHttpRequestOutputMode mOutputMode = MyHttpRequestOutputMode.RESPONSE_DATA;
    /**
     * True only after setOutputMode with a non-null file and a mode other than RESPONSE_DATA.
     */
    private boolean mEnableOutFile = false;
    /**
     * Null until buildRequest runs; then derived from the URL, type, headers and POST params.
     */
    private String mRequestId;

    /*
     * Request callback
     */

    private WeakReference<MyHttpRequestCallback> mWeakMyHttpRequestCallback;
    /**
     * Strong callback, preferred over the weak one when non-null; setRequestCallback keeps at most
     * one of the two set.
     */
    private MyHttpRequestCallback mMyHttpRequestCallback;
    /**
     * May be null; when set, it receives every message passed through log().
     */
    private MyHttpRequest.LoggerListener mLoggerListener;

    public enum MyHttpRequestType {
        HEAD,
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * FILE writes the body to mFileOut, RESPONSE_DATA keeps it as bytes on the response, and
     * FILE_AND_RESPONSE_DATA does both; in every mode buildResponse still reads the whole body
     * into memory.
     */
    public enum MyHttpRequestOutputMode {
        FILE,
        RESPONSE_DATA,
        FILE_AND_RESPONSE_DATA
    }

    public interface LoggerListener {
        void onLog(String msg);
    }

    /**
     * Only reachable through getNewInstance. Every list starts empty rather than null, so the add
     * methods can append directly.
     */
    private MyHttpRequest(String baseURL,
                          MyHttpRequestType requestType,
                          MyHttpRequest.LoggerListener logListener) {
        mBaseURL = baseURL;
        mRequestType = requestType;
        mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
        mSocketTimeout = DEFAULT_SOCKET_TIMEOUT;

        mQueryStringParamsList = new ArrayList<>();
        mPostParamsToAppendList = new ArrayList<>();
        mHeadersToAppendList = new ArrayList<>();
        mHeadersToSetList = new ArrayList<>();

        mWeakMyHttpRequestCallback = null;
        mMyHttpRequestCallback = null;
        mLoggerListener = logListener;
    }

    public static MyHttpRequest getNewInstance(String baseURL, MyHttpRequestType requestType) {
        return getNewInstance(baseURL, requestType, null);
    }

    /**
     * The listener may be null, in which case log() only returns the message.
     */
    public static MyHttpRequest getNewInstance(String baseURL, MyHttpRequestType requestType, MyHttpRequest.LoggerListener logListener) {
        return new MyHttpRequest(baseURL, requestType, logListener);
    }

    public String getBaseUrl() {
        return this.mBaseURL;
    }

    /**
     * Parameters keep insertion order and duplicates, and are form-encoded only when a POST is
     * built without mHttpEntity.
     */
    public MyHttpRequest addPostParam(String paramName, String paramValue) {
        if (mPostParamsToAppendList == null) {
            mPostParamsToAppendList = new ArrayList<>();
        }
        mPostParamsToAppendList.add(new BasicNameValuePair(paramName, paramValue));
        return this;
    }

    public MyHttpRequest addPostParam(String paramName, int paramValue) {
        return addPostParam(paramName, String.valueOf(paramValue));
    }

    /**
     * A null list is ignored; entries are appended after any existing ones, never replacing them.
     */
    public MyHttpRequest addPostParams(List<NameValuePair> postParamsList) {
        if (mPostParamsToAppendList == null) {
            mPostParamsToAppendList = new ArrayList<>();
        }
        if (postParamsList != null) {
            mPostParamsToAppendList.addAll(postParamsList);
        }
        return this;
    }

    public MyHttpRequest addPostParams(Map<String, String> queryStringParams) {
        throw new UnsupportedOperationException("Operation not yet supported!");
    }


    /**
     * Convenience method of addPostParams
     * @see MyHttpRequest#addPostParams(Map)
     */
    public MyHttpRequest setPostParams(Map<String, String> queryStringParams) {
        throw new UnsupportedOperationException("Operation not yet supported!");
    }


    /**
     * Set all POST parameters using a list.
     * Convenience method of addPostParams
     * @see MyHttpRequest#addPostParams(List)
     */
    public MyHttpRequest setPostParams(List<NameValuePair> postParamsList) {
        throw new UnsupportedOperationException("Operation not yet supported!");
    }


    /**
     * For POST this replaces the form parameters as body, though the parameters still feed the
     * request id.
     */
    public void setEntity(HttpEntity entity) {
        mHttpEntity = entity;
    }

    /**
     * Returns the field itself, so changes made by the caller change what is sent.
     */
    public List<NameValuePair> getPostParams() {
        return mPostParamsToAppendList;
    }

    /**
     * Pass values unencoded; appendQueryStringParamsToUrl encodes them as UTF-8 when the URL is
     * built.
     */
    public MyHttpRequest addQueryStringParam(String paramName, String paramValue) {
        mQueryStringParamsList.add(new BasicNameValuePair(paramName, paramValue));
        return this;
    }

    public MyHttpRequest addQueryStringParam(String paramName, int paramValue) {
        return addQueryStringParam(paramName, String.valueOf(paramValue));
    }

    /**
     * Add all Query String parameters using a list.
     */
    public MyHttpRequest addQueryStringParams(List<NameValuePair> queryStringParams) {
        if (queryStringParams != null) {
            mQueryStringParamsList.addAll(queryStringParams);
        }
        return this;
    }

    /**
     * The map's iteration order decides the order of the parameters in the URL and in the request
     * id.
     */
    public MyHttpRequest addQueryStringParams(Map<String, String> queryStringParams) {
        if (queryStringParams != null) {
            Set<String> keySet = queryStringParams.keySet();
            for (String key : keySet) {
                mQueryStringParamsList.add(new BasicNameValuePair(key, queryStringParams.get(key)));
            }
        }
        return this;
    }

    /**
     * Convenience method of addQueryStringParams
     * @see MyHttpRequest#addQueryStringParams(Map)
     */
    public MyHttpRequest setQueryStringParams(Map<String, String> queryStringParams) {
        throw new UnsupportedOperationException("Operation not yet supported!");
    }

    public List<NameValuePair> getQueryStringParams() {
        return mQueryStringParamsList;
    }

    /**
     * Set an HTTP Header key-value pair without removing previous parameters of the same name (if any).
     */
    public MyHttpRequest addHeaderParam(String headerName, String headerValue) {
        mHeadersToAppendList.add(new BasicHeader(headerName, headerValue));
        return this;
    }

    /**
     * Set an HTTP Header key-value pair without removing previous parameters of the same name (if any).
     */
    public MyHttpRequest addHeaderParam(String headerName, int headerValue) {
        return addHeaderParam(headerName, String.valueOf(headerValue));
    }

    /**
     * Add HTTP Header key-value pairs without removing previous parameters (if any).
     */
    public MyHttpRequest addHeaderParams(Map<String, String> headerMap) {
        // Unlike addQueryStringParams(Map), a null map is not checked and throws
        // NullPointerException on keySet.
        for (String key : headerMap.keySet()) {
            addHeaderParam(key, headerMap.get(key));
        }
        return this;
    }

    /**
     * Set HTTP Header key-value pairs by removing previous parameters of same name (if any).
     */
    public MyHttpRequest setHeaderParam(String headerName, String headerValue) {
        // Only queued here; the replacement happens in buildRequest after all appended headers
        // have been added.
        mHeadersToSetList.add(new BasicHeader(headerName, headerValue));
        return this;
    }

    /**
     * Set an HTTP Header key-value pair by removing previous parameters of same name (if any).
     */
    public MyHttpRequest setHeaderParams(Map<String, String> headerMap) {
        for (String key : headerMap.keySet()) {
            setHeaderParam(key, headerMap.get(key));
        }
        return this;
    }

    /**
     * Value in ms; it takes effect only if set before doInBackground creates the client.
     */
    public void setSocketTimeout(int mSocketTimeout) {
        this.mSocketTimeout = mSocketTimeout;
    }

    public void setConnectionTimeout(int mConnectionTimeout) {
        this.mConnectionTimeout = mConnectionTimeout;
    }

    public int getSocketTimeout() {
        return this.mSocketTimeout;
    }

    public int getConnectionTimeout() {
        return this.mConnectionTimeout;
    }

    /**
     * PENDING is also returned before any execute call, when no task exists yet.
     */
    public AsyncTask.Status getStatus() {
        if (mRequestTask == null) {
            return AsyncTask.Status.PENDING;
        }
        return mRequestTask.getStatus();
    }

    @Deprecated
    public void executeAsyncRequest(MyHttpRequestCallback requestCallback) {
        executeAsyncRequest(requestCallback, false);
    }

    /**
     * Asynchronously requests the specified resource.
     * By default, this method uses the ThreadPool Executors {@link AsyncTask#THREAD_POOL_EXECUTOR} .
     * This method should be invoked from a UI thread so that the user is notified of
     * the data received by the event loop.
     * @see AsyncTask#execute(Object[])
     * @see AsyncTask#executeOnExecutor(Executor, Object[]) (android.os.AsyncTask)
     */
    @Deprecated
    public void executeAsyncRequest(MyHttpRequestCallback requestCallback, boolean useWeakReference) {
        executeAsyncRequest(requestCallback, AsyncTask.THREAD_POOL_EXECUTOR, useWeakReference);
    }

    /**
     * The callback is stored before the task starts so that both notify methods find it; the
     * executor decides whether requests run in parallel.
     */
    @Deprecated
    public void executeAsyncRequest(MyHttpRequestCallback requestCallback, Executor executor, boolean useWeakReference) {
        if (mHttpRequestBase != null) {
            throw new IllegalStateException("Cannot support multiple execution");
        }
        setRequestCallback(requestCallback, useWeakReference);
        mRequestTask = new HttpRequestAsyncTask();
        mRequestTask.executeOnExecutor(executor);
    }

    @Deprecated
    public MyHttpResponse executeSyncRequest() {
        throw new UnsupportedOperationException("Operation not yet supported!");
    }

    @Deprecated
    private DefaultHttpClient createDefaultHttpClient() {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        /* Set Default HttpParams */
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, mConnectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, mSocketTimeout);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        HttpConnectionParams.setSocketBufferSize(httpParams, DEFAULT_SOCKET_BUFFER_SIZE);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(httpParams, "Android");

        return httpClient;
    }

    /**
     * Returns null without calling onBeforeFinish when the request cannot be built. An IOException
     * from execute leaves httpResponse null, so buildResponse returns null, onBeforeFinish gets
     * null, and the result later goes to onRequestError.
     */
    private MyHttpResponse makeRequest(DefaultHttpClient httpClient) {
        HttpResponse httpResponse = null;
        if (buildRequest() == null) {
            return null;
        }
        // Durations are logged in seconds, e.g. 1500 ms elapsed is logged as 1.5 sec.
        long startTime = System.currentTimeMillis();
        XRLog.d(log("Start request..."));
        try {
            httpResponse = httpClient.execute(mHttpRequestBase);
        } catch (IOException e) {
            e.printStackTrace();
        }
        XRLog.d(log("Request finished! (Duration: " + ((System.currentTimeMillis() - startTime) / 1000.0f) + " sec)"));

        startTime = System.currentTimeMillis();
        XRLog.d(log("Start preparing response..."));
        MyHttpResponse response = buildResponse(httpResponse);
        XRLog.d(log("Preparing response done! (Duration: " + ((System.currentTimeMillis() - startTime) / 1000.0f) + " sec)"));
        // Called on the background thread, so onBeforeFinish always runs before onPostExecute and
        // the other callbacks.
        notifyBeforeRequestResult(response);
        return response;
    }

    /**
     * Composes the id string in a fixed order: URL with query, type, appended headers, set
     * headers, POST params; changing that order changes every request id.
     */
    HttpRequestBase buildRequest() {
        String path = appendQueryStringParamsToUrl(mBaseURL, mQueryStringParamsList);
        XRLog.d(log("*** Request URL: " + path));

        XRLog.d(log("Request TYPE: " + mRequestType));
        // Example: base "a" with query x=1 and type GET starts the string as "a?x=1GET", before
        // the header and parameter lists are appended.
        String requestStringToHash = path + mRequestType;


        mHttpRequestBase = createRequest(path);
        if (mHttpRequestBase == null) {
            XRLog.e(log("Error creating HTTP request!"));
            return null;
        }

        if (mHeadersToAppendList != null) {
            for (Header header : mHeadersToAppendList) {
                mHttpRequestBase.addHeader(header);
            }
            requestStringToHash += mHeadersToAppendList.toString();
        }

        if (mHeadersToSetList != null) {
            for (Header header : mHeadersToSetList) {
                mHttpRequestBase.setHeader(header);
            }
            requestStringToHash += mHeadersToSetList.toString();
        }

        // Logged after both header lists have been applied, so this shows the headers as they will
        // be sent.
        Header[] headers = mHttpRequestBase.getAllHeaders();
        for (int i = 0; i < headers.length; i++) {
            XRLog.d(log("HTTP Request Header | " + headers[i].getName() + " : " + headers[i].getValue()));
        }

        // POST params are part of the id even for GET, and even when mHttpEntity is the POST body.
        if (mPostParamsToAppendList != null) {
            requestStringToHash += mPostParamsToAppendList.toString();
        }

        XRLog.d("requestStringToHash: " + requestStringToHash);
        mRequestId = buildRequestId(requestStringToHash);
        XRLog.d("requestId: " + mRequestId);

        return mHttpRequestBase;
    }

    /**
     * Returns null when the response is null or reading its body fails; otherwise the status line,
     * headers and, depending on mOutputMode, the body bytes.
     */
    MyHttpResponse buildResponse(HttpResponse response) {
        MyHttpResponse myHttpResponse = null;
        FileOutputStream fileOut = null;

        if (response != null) {
            myHttpResponse = new MyHttpResponse();

            StatusLine s = response.getStatusLine();
            if (s != null) {
                XRLog.d(log("HTTP Response status code: " + s.getStatusCode()));
                myHttpResponse.setStatusLine(s);
            }

            Header[] headers = response.getAllHeaders();
            for (int i = 0; i < headers.length; i++) {
                XRLog.d(log("HTTP Response Header | " + headers[i].getName() + " : " + headers[i].getValue()));
            }
            myHttpResponse.setHeaders(headers);

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                BufferedInputStream bis = null;
                try {
                    bis = new BufferedInputStream(entity.getContent());
                    if (bis != null) {
                        // getContentLength is negative when the length is unknown; then, as for
                        // zero, the buffer starts at DEFAULT_BUFFER_SIZE and grows as chunks are
                        // appended. A length above Integer.MAX_VALUE cannot be cast to int, so it
                        // is rejected and the catch below returns null.
                        long contentLength = entity.getContentLength();
                        if (contentLength > Integer.MAX_VALUE) {
                            throw new IllegalArgumentException(
                                    "HTTP entity too large to be buffered in memory");
                        }
                        int i = (int) contentLength;
                        if (i <= 0) {
                            i = DEFAULT_BUFFER_SIZE;
                        }

                        try {
                            ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(i);
                            byte[] tmp = new byte[DEFAULT_BUFFER_SIZE];
                            int l = -1;
                            try {
                                int code = s.getStatusCode();
                                // The file is written only for 2xx codes, e.g. 200 or 204; a 404
                                // body is still read into memory, but no file is opened.
                                if (mEnableOutFile && code >= 200 && code < 300) {
                                    XRLog.d("save response into file: " + mFileOut.getAbsolutePath());
                                    fileOut = new FileOutputStream(mFileOut);
                                }
                                // Each chunk goes to both the file and the buffer, so the full
                                // body is held in memory even in FILE mode.
                                while ((l = bis.read(tmp)) != -1) {
                                    if (fileOut != null) {
                                        fileOut.write(tmp, 0, l);
                                    }
                                    byteArrayBuffer.append(tmp, 0, l);
                                }
                                // In FILE mode the bytes are read but not stored, so
                                // getResponseBody on the result returns null.
                                if (mOutputMode == MyHttpRequestOutputMode.RESPONSE_DATA || mOutputMode == MyHttpRequestOutputMode.FILE_AND_RESPONSE_DATA) {
                                    XRLog.d("set response body");
                                    myHttpResponse.setResponseBody(byteArrayBuffer.toByteArray());
                                }
                            } finally {
                                if (entity != null) {
                                    entity.consumeContent();
                                }
                                if (fileOut != null) {
                                    //Flush memory data and wipe out the stream
                                    fileOut.flush();
                                    fileOut.close();
                                }
                                if (bis != null) {
                                    bis.close();
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            // The OutOfMemoryError becomes an IOException, which the catch below
                            // turns into a null result.
                            System.gc();
                            throw new IOException("File too large to fit into available memory");
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    myHttpResponse = null;
                } catch (IOException e) {
                    // When a file stream had been opened, the partly written file is deleted so
                    // that no truncated output is left behind.
                    e.printStackTrace();
                    if (fileOut != null) {
                        mFileOut.delete();
                    }
                    myHttpResponse = null;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    myHttpResponse = null;
                }
            }
        } else {
            XRLog.w(log("HTTP Response is null!"));
        }

        return myHttpResponse;
    }

    /**
     * The input is the concatenated request description composed by buildRequest.
     */
    private String buildRequestId (String formattedString) {
        return VPUtilities.md5(formattedString);
    }

    /**
     * Any exception, e.g. from UrlEncodedFormEntity or from reading the body for logging, is
     * printed and leaves the result null; buildRequest then logs an error and makeRequest returns
     * null.
     */
    private HttpRequestBase createRequest(String path) {
        HttpRequestBase httpRequest = null;
        try {
            switch (mRequestType) {
                case GET:
                    httpRequest = new HttpGet(path);
                    break;

                case POST:
                    HttpPost httpPost = new HttpPost(path);
                    // The form Content-Type is set even when mHttpEntity is the body; a header
                    // queued with setHeaderParam replaces it later in buildRequest.
                    httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
                    if (mHttpEntity != null) {
                        httpPost.setEntity(mHttpEntity);
                    } else if (mPostParamsToAppendList != null) {
                        XRLog.d(log("Request POST params: " + mPostParamsToAppendList.toString()));
                        httpPost.setEntity(new UrlEncodedFormEntity(mPostParamsToAppendList, "UTF-8"));
                    }

                    HttpEntity httpEntity = httpPost.getEntity();
                    // Only repeatable entities are read for logging, because reading a
                    // non-repeatable stream would use up the body before it is sent.
                    if (httpEntity != null && httpEntity.isRepeatable()) {
                        XRLog.d(log("Request BODY: " + VPUtilities.inputStreamToString(httpEntity.getContent())));
                    } else {
                        XRLog.d(log("No Request BODY"));
                    }
                    httpRequest = httpPost;
                    break;

                case PUT:
                    HttpPut httpPut = new HttpPut(path);
                    // The PUT request is returned even if logging its body fails
                    httpRequest = httpPut;
                    if (mHttpEntity != null) {
                        httpPut.setEntity(mHttpEntity);
                    }

                    HttpEntity httpPutEntity = httpPut.getEntity();
                    if (httpPutEntity != null && httpPutEntity.isRepeatable()) {
                        XRLog.d(log("Request BODY: " + VPUtilities.inputStreamToString(httpPutEntity.getContent())));
                    } else {
                        XRLog.d(log("No Request BODY"));
                    }
                    break;

                case HEAD:
                    httpRequest = new HttpHead(path);
                    break;

                case DELETE:
                    httpRequest = new HttpDelete(path);
                    break;

                default:
                    String errorMsg = "Unsupported request type: " + mRequestType;
                    throw new Exception(errorMsg);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return httpRequest;
    }

    /**
     * Null or empty params return the URL unchanged. A URL ending in "?" or "&", e.g. "a?", gets
     * no extra separator before the parameters.
     */
    private String appendQueryStringParamsToUrl(String url, List<NameValuePair> networkParams) {
        if (networkParams == null) {
            return url;
        }
        if (networkParams.size() == 0) {
            return url;
        }

        char QUESTION_MARK_CHAR = '?';

        // A '?' is added when the URL has no query yet. A URL that already has a query, e.g.
        // "a?x=1", becomes "a?x=1&y=2".
        if (url.indexOf(QUESTION_MARK_CHAR) < 0) {
            url = url + "" + QUESTION_MARK_CHAR;
        } else if (!url.endsWith("" + QUESTION_MARK_CHAR) && !url.endsWith("&")) {
            url = url + "&";
        }
        // URLEncodedUtils joins the pairs with "&" and form-encodes names and values as UTF-8,
        // e.g. a space becomes "+".
        return url + URLEncodedUtils.format(networkParams, "UTF-8");
    }

    /**
     * Set a {@link MyHttpRequestCallback} object that will be used to notify the
     * caller of the Request result.
     * If useWeakReference is true, the callback is held through a WeakReference.
     * @see MyHttpRequestCallback
     */
    public void setRequestCallback(MyHttpRequestCallback myHttpRequestCallback, boolean useWeakReference) {
        // Both references are cleared first so that only the new callback is used. A weakly held
        // callback may be collected before the result arrives, and then the notifications are
        // skipped with a warning.
        mWeakMyHttpRequestCallback = null;
        mMyHttpRequestCallback = null;

        if (useWeakReference) {
            mWeakMyHttpRequestCallback = new WeakReference<>(myHttpRequestCallback);
        } else {
            mMyHttpRequestCallback = myHttpRequestCallback;
        }
    }

    public void removeRequestCallback () {
        mMyHttpRequestCallback = null;
        mWeakMyHttpRequestCallback = null;
    }

    /**
     * Called on the main thread from onPostExecute. Any non-null response counts as success, even
     * one with status 500; a null response goes to onRequestError. onRequestFinish follows in both
     * cases.
     */
    private void notifyRequestResult(MyHttpResponse response) {
        MyHttpRequestCallback myHttpRequestCallback = null;
        if (mMyHttpRequestCallback != null) {
            myHttpRequestCallback = mMyHttpRequestCallback;
        } else if (mWeakMyHttpRequestCallback != null) {
            myHttpRequestCallback = mWeakMyHttpRequestCallback.get();
        }

        if (myHttpRequestCallback != null) {
            if (response != null) {
                myHttpRequestCallback.onRequestSuccess(response);
            } else {
                myHttpRequestCallback.onRequestError(response);
            }
            myHttpRequestCallback.onRequestFinish(response);
        } else {
            XRLog.w("MyHttpRequestCallback is null!");
        }
    }

    /**
     * Notify caller before the execution of @onPostExecute@,
     * from the background thread
     * @param response (@MyHttpResponse)
     */
    private void notifyBeforeRequestResult(MyHttpResponse response) {
        MyHttpRequestCallback myHttpRequestCallback = null;
        if (mMyHttpRequestCallback != null) {
            myHttpRequestCallback = mMyHttpRequestCallback;
        } else if (mWeakMyHttpRequestCallback != null) {
            myHttpRequestCallback = mWeakMyHttpRequestCallback.get();
        }

        if (myHttpRequestCallback != null) {
            myHttpRequestCallback.onBeforeFinish(response);
        } else {
            XRLog.w("MyHttpRequestCallback is null!");
        }
    }

    public File getFileOut() {
        return mFileOut;
    }

    public String getRequestId() {
        return mRequestId;
    }

    /**
     * The mode is assigned before the check, so when the check throws, mOutputMode is changed
     * while mFileOut and mEnableOutFile keep their earlier values. RESPONSE_DATA with a file
     * stores the file but leaves writing disabled.
     */
    public void setOutputMode(MyHttpRequestOutputMode outputMode, File fileOut) {
        mOutputMode = outputMode;
        if ((mOutputMode == MyHttpRequestOutputMode.FILE || mOutputMode == MyHttpRequestOutputMode.FILE_AND_RESPONSE_DATA)
                && fileOut == null) {
            throw new IllegalArgumentException("fileOut cannot be null");
        }
        mEnableOutFile = (fileOut != null) && mOutputMode != MyHttpRequestOutputMode.RESPONSE_DATA;
        mFileOut = fileOut;
    }

    public MyHttpRequestOutputMode getOutputMode() {
        return mOutputMode;
    }

    /**
     * Returns its input so the call can sit inside XRLog calls while also forwarding the text to
     * the listener.
     */
    private String log(String msg) {
        if (mLoggerListener != null) {
            mLoggerListener.onLog(msg);
        }
        return msg;
    }

    /**
     * Shows only the appended headers; headers queued with setHeaderParam are not included.
     */
    @Override
    public String toString() {
        return "REQUEST:" +
                "\nTYPE: " + mRequestType +
                "\nURL: " + mBaseURL +
                "\nQUERY STRING: " + mQueryStringParamsList +
                "\nPOST PARAMS: " + mPostParamsToAppendList +
                "\nHEADER: " + mHeadersToAppendList;
    }

    /**
     * Inner class reading the outer instance's fields; params and progress are unused.
     * doInBackground runs the whole request, and onPostExecute delivers the result on the main
     * thread.
     */
    private class HttpRequestAsyncTask extends AsyncTask<String, Integer, MyHttpResponse> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected MyHttpResponse doInBackground(String... params) {
            return makeRequest(createDefaultHttpClient());
        }

        @Override
        protected void onPostExecute(MyHttpResponse response) {
            super.onPostExecute(response);
            notifyRequestResult(response);
        }

    }
}
