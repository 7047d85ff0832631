/*
 * Turns a raw HTTP response into a success or failure callback for subclasses, with an optional
 * cache file as fallback. On status 200 the body is read to text, handed to
 * onServerResponseSuccess, then written to the cache file. Any other status sends the body to
 * onServerResponseFail. When no body was read, the cached file's content is offered as a success
 * instead. So a non-200 reply with a cache file yields a fail call followed by a success from the
 * cache. Without a cache, a generic failure message is sent.
 */
package com.selsaria.viewerplus.core.purchase.callback;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.HttpResponse;

public abstract class OnServerResponseCallback
{
	protected abstract void onServerResponseSuccess(String tag, HttpResponse response, String strResponse);
	protected abstract void onServerResponseFail(String tag, HttpResponse response, String strResponse);

	public void onServerResponse(String tag, HttpResponse response, File cachedResponse)
	{
		String readResponse = null;
		try {
			if (response.getStatusLine().getStatusCode() == 200) {
				readResponse = VPUtilities.inputStreamToString(response.getEntity().getContent());

				XRLog.v("raw response: %s", readResponse);

				onServerResponseSuccess(tag, response, readResponse);

				if (cachedResponse != null && readResponse != null) {
					// The cache is written only after the success handler has run, and only when a
					// body was actually read.
					VPUtilities.writeStringToFile(readResponse, cachedResponse, true);
				}
			} else {
				onServerResponseFail(tag, response, VPUtilities.inputStreamToString((response.getEntity().getContent())));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// Fall back to the cached response when nothing was read from the server
		if (readResponse == null && cachedResponse != null) {
			try {
				if (VPUtilities.inputStreamToString(new FileInputStream(cachedResponse)) != null) {
					onServerResponseSuccess(tag, response, VPUtilities.inputStreamToString(new FileInputStream(cachedResponse)));
				} else {
					onServerResponseFail(tag, response, "failed to read cached response file " + cachedResponse);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				onServerResponseFail(tag, response, "Cached file not found: " + cachedResponse);
			}
		} else if (readResponse == null) {
			// Reached when there is no cache file and nothing was read, including after an
			// IOException or NullPointerException above.
			onServerResponseFail(tag, response, "Unknown error! Shit happens!");
		}
	}

	public abstract void onPostExecute();
}
