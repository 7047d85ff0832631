/*
 * Wraps an Apache DefaultHttpClient with fixed connect, socket and buffer settings, and runs
 * requests described by MyHttpRequest. executeRequest lets the request build itself and notifies
 * an optional listener before and after execution. It passes the raw response, or null after an
 * I/O or state failure, back to the request to build a MyHttpResponse, and times the whole call.
 */
package com.selsaria.viewerplus.core.networking;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.androidlogger.annotation.XRLogDisable;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@XRLogDisable
public class MyHttpClient {
    private DefaultHttpClient mClient;

    public interface OnRequestListener {
        void onRequestStart(HttpRequestBase request, long timestamp);
        void onRequestFinish(MyHttpResponse response, long duration);
    }

    private OnRequestListener mOnRequestListener;

    /**
     * Sets a 60 s read timeout, a 20 s connect timeout and an 8 KiB socket buffer.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 60 * 1000; // ms
    private static final int DEFAULT_CONNECTION_TIMEOUT = 20 * 1000;
    private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8 * 1024;

    /**
     * Uses the default connection manager rather than the thread-safe one.
     */
    public MyHttpClient() {
        this(false);
    }

    public MyHttpClient(boolean isThreadSafe) {
        mClient = createHttpClient(isThreadSafe);
    }

    /**
     * The thread-safe variant discards the first client but reuses its params, so the timeouts set
     * above carry over. Its new manager is built on the first client's scheme registry.
     */
    private DefaultHttpClient createHttpClient(boolean isThreadSafe) {
        DefaultHttpClient client = new DefaultHttpClient();
        ClientConnectionManager manager = client.getConnectionManager();
        HttpParams params = client.getParams();

        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setSocketBufferSize(params, DEFAULT_SOCKET_BUFFER_SIZE);

        if (isThreadSafe) {
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setUserAgent(params, "Android");

            // use a thread-safe connection manager
            client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
                    manager.getSchemeRegistry()), params);
        }
        return client;
    }


    /**
     * Returns null when the request cannot be built; otherwise buildResponse's result. On an
     * IOException or IllegalStateException the response passed to it is null, and the listener is
     * still notified.
     */
    public MyHttpResponse executeRequest(MyHttpRequest myRequest) {
        HttpResponse response = null;
        long start = System.currentTimeMillis();
        XRLog.d("Start request...");

        // A request that cannot be built ends the call before the listener or client is touched,
        // so the listener never sees a start for it.
        HttpRequestBase httpRequest = myRequest.buildRequest();
        if (httpRequest == null) {
            return null;
        }
        if (mOnRequestListener != null) {
            mOnRequestListener.onRequestStart(httpRequest, start);
        }

        try {
            if (mClient == null) {
                mClient = createHttpClient(true);
            }
            response = mClient.execute(httpRequest);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        MyHttpResponse myHttpResponse = myRequest.buildResponse(response);
        long end = System.currentTimeMillis();
        // The duration covers execution and response building; for example, 1534 ms is logged as
        // 1.534 sec.
        long duration = end - start;
        XRLog.d("Request finished! (Duration: " + duration / 1000f + " sec)");

        if (mOnRequestListener != null) {
            mOnRequestListener.onRequestFinish(myHttpResponse, duration);
        }
        return myHttpResponse;
    }

    public void destroy() {
        // Shuts down the connection manager and closes the connections it holds.
        mClient.getConnectionManager().shutdown();
    }

    public CookieStore getCookieStore() {
        // Cookies stored from earlier responses on this client are kept here and sent with later
        // matching requests.
        return mClient.getCookieStore();
    }
}
