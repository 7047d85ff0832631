/*
 * Holds one HTTP result as filled in by MyHttpRequest.buildResponse: the status line, all headers,
 * and the body bytes when the output mode keeps them. The string getters decode those bytes and
 * return null when there is no body.
 */
package com.selsaria.viewerplus.core.networking;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.androidlogger.annotation.XRLogDisable;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.StatusLine;

@XRLogDisable
public class MyHttpResponse {

    StatusLine mStatusLine;
    Header[] mHeaders;
    byte[] mResponseBody;

    public StatusLine getStatusLine() {
        return mStatusLine;
    }

    public void setStatusLine(StatusLine statusLine) {
        this.mStatusLine = statusLine;
    }

    public Header[] getHeaders() {
        return mHeaders;
    }

    public void setHeaders(Header[] headers) {
        this.mHeaders = headers;
    }

    public byte[] getResponseBody() {
        return mResponseBody;
    }

    /**
     * A null body makes the String constructor throw NullPointerException, which is caught so that
     * null is returned after logging.
     */
    public String getResponseBodyToString() {
        try {
            return new String(getResponseBody(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            XRLog.e("responseBody is null!");
        }
        return null;
    }

    public String getResponseBodyToString(String charsetName) {
        try {
            return new String(getResponseBody(), charsetName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            XRLog.e("responseBody is null!");
        }
        return null;
    }

    public void setResponseBody(byte[] responseBody) {
        this.mResponseBody = responseBody;
    }

    /**
     * Names are compared case-sensitively with equals, e.g. "content-type" does not match
     * "Content-Type"; mHeaders must have been set.
     */
    public Header getFirstHeader (String headerName) {
        for (int i = 0; i < mHeaders.length; i++) {
            if (mHeaders[i].getName().equals(headerName)) {
                return mHeaders[i];
            }
        }
        return null;
    }

    /**
     * The headers are concatenated as an array reference, not as their names and values.
     */
    @Override
    public String toString() {
        return "RESPONSE:" +
                "\nSTATUS CODE: " + mStatusLine.getStatusCode() +
                "\nHEADERS: " + mHeaders;
    }
}
