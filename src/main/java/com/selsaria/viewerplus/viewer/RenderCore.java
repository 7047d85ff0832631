/*
 * Keeps one shared renderer that turns page documents into bitmaps. requestRendering queues work
 * on a single background thread, which opens or reuses a cached document and renders page 0,
 * either fitted to an area or as a patch. The result is posted back to the main thread, where
 * deliver hands the bitmap to the listeners registered under the request's id. Listeners should be
 * added, under an id from nextRequestId, before the request is made, or the result is dropped. Up
 * to three documents stay open, and failures are logged and delivered as a null bitmap.
 */
package com.selsaria.viewerplus.viewer;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.pdfrender.PDFRenderCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Renders page PDFs one at a time on a background thread. Listeners are keyed by request id,
 * called once on the main thread with the request they asked for, and removed before they are
 * called (a listener that wants more results adds itself again).
 */
public class RenderCore {

    public interface OnPageRenderedListener {
        /**
         * The bitmap is null when the page could not be rendered.
         */
        void onPageRendered(RenderingRequest request, Bitmap bitmap);
    }

    /**
     * The cache size limit: putting a fourth document evicts and destroys the least recently used
     * one.
     */
    private static final int MAX_OPEN_DOCUMENTS = 3;

    private static RenderCore sInstance;

    private final SparseArray<List<OnPageRenderedListener>> mListeners = new SparseArray<>();
    /**
     * One worker thread runs renders strictly one after another in submission order, which is what
     * lets mDocuments go without locking.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Ids start at 1 and only grow, so no request gets id 0.
     */
    private final AtomicInteger mNextId = new AtomicInteger(1);

    // Open documents by path and date, least recently used first; only the render thread touches it
    private final LinkedHashMap<String, PDFRenderCore> mDocuments = new LinkedHashMap<String, PDFRenderCore>(4, 0.75f, true) {
        // The true access-order flag makes get move an entry to the end, so the eldest entry
        // checked here is the least recently used, and it is destroyed before it is dropped.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, PDFRenderCore> eldest) {
            if (size() > MAX_OPEN_DOCUMENTS) {
                eldest.getValue().destroy();
                return true;
            }
            return false;
        }
    };

    /**
     * Synchronized so that two threads asking at once cannot create two instances.
     */
    public static synchronized RenderCore getInstance() {
        if (sInstance == null) {
            sInstance = new RenderCore();
        }
        return sInstance;
    }

    /**
     * A fresh id for a request, so requests made in the same millisecond do not collide.
     */
    public int nextRequestId() {
        return mNextId.getAndIncrement();
    }

    /**
     * Several listeners, and even the same one twice, may share one id; each is called once per
     * delivery.
     */
    public void addOnPageRenderedListener(int requestId, OnPageRenderedListener listener) {
        synchronized (mListeners) {
            List<OnPageRenderedListener> list = mListeners.get(requestId);
            if (list == null) {
                list = new ArrayList<>();
                mListeners.put(requestId, list);
            }
            list.add(listener);
        }
    }

    public void removeOnPageRenderedListener(int requestId, OnPageRenderedListener listener) {
        synchronized (mListeners) {
            List<OnPageRenderedListener> list = mListeners.get(requestId);
            if (list != null) {
                list.remove(listener);
                // Empty lists are dropped so ids with no listeners do not keep entries.
                if (list.isEmpty()) mListeners.remove(requestId);
            }
        }
    }

    public void requestRendering(final RenderingRequest request) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = render(request);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(request, bitmap);
                    }
                });
            }
        });
    }

    /**
     * The list is detached under the lock and called outside it, so a listener that adds itself
     * again goes into a fresh list rather than the one being iterated.
     */
    private void deliver(RenderingRequest request, Bitmap bitmap) {
        List<OnPageRenderedListener> list;
        synchronized (mListeners) {
            list = mListeners.get(request.getId());
            mListeners.remove(request.getId());
        }
        // With no listeners for this id, the bitmap is simply discarded.
        if (list == null) return;
        for (OnPageRenderedListener listener : list) {
            listener.onPageRendered(request, bitmap);
        }
    }

    /**
     * Throwable is caught so that failures such as running out of memory in createBitmap also end
     * as a null bitmap for the listeners.
     */
    private Bitmap render(RenderingRequest request) {
        try {
            PDFRenderCore document = open(request);
            if (request.getPatchArea() != null) {
                Rect area = request.getPatchArea();
                Point pageSize = request.getPatchPageSize();
                // The bitmap has the patch's own size, e.g. an area from (500,1000) to (800,1200)
                // gives 300x200; the full page size and the patch offset go to renderPage.
                Bitmap bitmap = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
                document.renderPage(0, bitmap, pageSize.x, pageSize.y, area.left, area.top, area.width(), area.height());
                return bitmap;
            }
            // Fit the page inside the available area, keeping its proportions
            Size size = document.getPageSize(0);
            Point area = request.getAvailableArea();
            float scale = Math.min(area.x / size.width, area.y / size.height);
            // Rounding can reach 0 for tiny areas, e.g. 0.3 pixels, and createBitmap rejects a
            // zero side, so each side is kept at least 1.
            int width = Math.max(1, Math.round(size.width * scale));
            int height = Math.max(1, Math.round(size.height * scale));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            document.renderPage(0, bitmap, width, height, 0, 0, width, height);
            return bitmap;
        } catch (Throwable e) {
            XRLog.e("Rendering of " + request.getFile() + " failed: " + e);
            return null;
        }
    }

    private PDFRenderCore open(RenderingRequest request) throws Exception {
        File file = request.getFile();
        // A rewritten file gets a new key and is opened afresh; its old entry ages out through
        // eviction.
        String key = file.getAbsolutePath() + ":" + file.lastModified();
        PDFRenderCore document = mDocuments.get(key);
        if (document == null) {
            // Ciphered or .vpp files are read whole into memory and passed as bytes; others are
            // opened by path.
            if (request.isCiphered() || file.getName().endsWith(".vpp")) {
                document = new PDFRenderCore(decipher(readBytes(file)));
            } else {
                document = new PDFRenderCore(file.getAbsolutePath());
            }
            mDocuments.put(key, document);
        }
        return document;
    }

    /**
     * The cipher of .vpp pages is not known here: the bytes are handed on unchanged.
     */
    protected byte[] decipher(byte[] data) {
        return data;
    }

    private static byte[] readBytes(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            // read may return fewer bytes than asked, so it loops until the array is full or the
            // stream ends.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
        } finally {
            // Closing in finally releases the file even when a read throws.
            in.close();
        }
        return data;
    }
}
