package com.selsaria.viewerplus.reader;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.viewer.PageView;
import com.selsaria.viewerplus.viewer.Reader;
import com.selsaria.viewerplus.viewer.ReaderActivity;
import com.selsaria.viewerplus.viewer.RenderCore;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** What the reader tests read off the reader's screen, and the user's gestures on it. */
final class ReaderSupport {

    private ReaderSupport() {
    }

    static Reader pager(ReaderActivity reader) {
        return ReflectionHelpers.getField(reader, "mReaderView");
    }

    static Reader.ReaderAdapter adapter(ReaderActivity reader) {
        return ReflectionHelpers.getField(reader, "mReaderAdapter");
    }

    /** The pages on screen as "left,right" positions, "-" for an empty side; portrait shows one: "3". */
    static String shown(ReaderActivity reader) {
        // In portrait only the first page of the pair is read, and it must not be null; in
        // landscape either side may be null.
        Pair<IPage, IPage> pages = ReflectionHelpers.getField(reader, "mCurrentPages");
        if (!landscape(reader)) {
            return String.valueOf(pages.first.getPosition());
        }
        return (pages.first != null ? String.valueOf(pages.first.getPosition()) : "-") + ","
                + (pages.second != null ? String.valueOf(pages.second.getPosition()) : "-");
    }

    /** The pages the spread on screen holds, as shown() writes them, read off its page views. */
    static String onScreen(ReaderActivity reader) {
        Reader.SpreadView spread = pager(reader).getCurrentReaderView();
        PageView left = spread.getPageViewLeft(), right = spread.getPageViewRight();
        // In portrait the spread holds only the left view, which must not be null.
        if (!landscape(reader)) {
            return String.valueOf(left.getPage().getPosition());
        }
        return (left != null ? String.valueOf(left.getPage().getPosition()) : "-") + ","
                + (right != null ? String.valueOf(right.getPage().getPosition()) : "-");
    }

    /** Positions of every page the reader lays out (the mode's pages). */
    static List<Integer> modePositions(ReaderActivity reader) {
        List<Integer> positions = new ArrayList<>();
        for (IPage page : adapter(reader).getPages()) {
            positions.add(page.getPosition());
        }
        return positions;
    }

    static boolean landscape(ReaderActivity reader) {
        return reader.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    static PageView currentPageView(ReaderActivity reader) {
        // The first page view of the spread on screen.
        return pager(reader).getCurrentReaderView().getPageViews().get(0);
    }

    /** The bitmap a page view shows as its page (raster or rendered). */
    static Bitmap pageBitmap(PageView page) {
        // Child 0 of a page view is the page image and child 1 is the zoom patch; any other
        // drawable than a bitmap gives null.
        Drawable drawable = ((ImageView) page.getChildAt(0)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** The zoom patch of a page view while it is shown, else null. */
    static Bitmap patchBitmap(PageView page) {
        ImageView patch = (ImageView) page.getChildAt(1);
        Drawable drawable = patch.getDrawable();
        return patch.getVisibility() == View.VISIBLE && drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** Keeps RenderCore's render thread busy until the latch is counted down (at most 20 s). */
    static CountDownLatch holdRendering() {
        final CountDownLatch latch = new CountDownLatch(1);
        // This task occupies an executor thread, so render work queued behind it waits. The 20 s
        // cap frees the thread even if a test never counts the latch down.
        ExecutorService renderThread = ReflectionHelpers.getField(RenderCore.getInstance(), "mExecutor");
        renderThread.execute(() -> {
            try {
                latch.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the executor can see the thread was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    /**
     * A finger drag across the view, right to left (forward) or left to right, at 30% of its height (above the
     * free issue's in-place extras, which take a drag themselves).
     */
    static void swipe(View view, boolean forward) throws Exception {
        // For a view 1000 px wide, a forward swipe runs from x 850 to x 150 at a height of 30%.
        float y = view.getHeight() * 0.3f, from = view.getWidth() * (forward ? 0.85f : 0.15f), to = view.getWidth() * (forward ? 0.15f : 0.85f);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(down, down, MotionEvent.ACTION_DOWN, new float[][] {{from, y}}));
        // Five moves 20 ms apart, then the release at 120 ms, make a fast drag that the pager
        // takes as a fling.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(touch(down, down + i * 20, MotionEvent.ACTION_MOVE, new float[][] {{from + (to - from) * i / 5, y}}));
        }
        view.dispatchTouchEvent(touch(down, down + 120, MotionEvent.ACTION_UP, new float[][] {{to, y}}));
        // time for the page to settle (the host's clock stands still otherwise), and the frames that scroll it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.computeScroll();
        view.computeScroll();
        AppHost.runUntil(() -> false, 100);
    }

    /** Two fingers spreading apart around the middle of the view. */
    static void pinchOut(View view) throws Exception {
        // The fingers start 28% of the width either side of the centre and end 48% either side. At
        // 1000 px wide they move from 560 to 960 px apart.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f, start = view.getWidth() * 0.28f, end = view.getWidth() * 0.48f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(down, down, MotionEvent.ACTION_DOWN, new float[][] {{cx - start, cy}}));
        // The second finger goes down as pointer index 1, which is encoded in the action's
        // pointer-index bits.
        view.dispatchTouchEvent(touch(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[][] {{cx - start, cy}, {cx + start, cy}}));
        for (int i = 1; i <= 8; i++) {
            float d = start + (end - start) * i / 8;
            view.dispatchTouchEvent(touch(down, down + 10 + i * 20, MotionEvent.ACTION_MOVE, new float[][] {{cx - d, cy}, {cx + d, cy}}));
        }
        // The second finger lifts first; the last event then carries only the first finger.
        view.dispatchTouchEvent(touch(down, down + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[][] {{cx - end, cy}, {cx + end, cy}}));
        view.dispatchTouchEvent(touch(down, down + 210, MotionEvent.ACTION_UP, new float[][] {{cx - end, cy}}));
    }

    /** The reader's menu as its action bar shows it (the tools its intent enables). */
    static Menu menu(ReaderActivity reader) {
        // Each call builds a fresh menu, so it reflects the tools the reader offers at that
        // moment.
        Menu menu = new RoboMenu(reader);
        reader.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The menu item of a tool, by its title, or null when the reader does not offer it. */
    static MenuItem toolItem(ReaderActivity reader, int title) {
        Menu menu = menu(reader);
        for (int i = 0; i < menu.size(); i++) {
            // A menu title is a CharSequence, so it is compared by content and not by equals.
            if (reader.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Selects a tool of the reader's menu, as a tap on it does. */
    static void tool(ReaderActivity reader, int title) throws Exception {
        MenuItem item = toolItem(reader, title);
        if (item == null) {
            throw new AssertionError("the reader offers no tool " + reader.getString(title));
        }
        // The handler is called directly; no view click takes place.
        reader.onOptionsItemSelected(item);
        AppHost.runUntil(() -> false, 300);
    }

    /** A finger tap in the middle of the view. */
    static void tap(View view) throws Exception {
        tapAt(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A finger tap on a child of a list (its events go to the list, at the child's middle). */
    static void tapChild(ViewGroup list, View child) throws Exception {
        // Child bounds are relative to the list, so the tap lands in the list's own coordinates.
        tapAt(list, child.getLeft() + child.getWidth() / 2f, child.getTop() + child.getHeight() / 2f);
    }

    private static void tapAt(View view, float x, float y) throws Exception {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(down, down, MotionEvent.ACTION_DOWN, new float[][] {{x, y}}));
        view.dispatchTouchEvent(touch(down, down + 50, MotionEvent.ACTION_UP, new float[][] {{x, y}}));
        AppHost.runUntil(() -> false, 200);
    }

    /**
     * Each pointer's id is its index in the points array. Pressure and size are 1, and the source
     * is the touchscreen, so views handle the events as finger input.
     */
    private static MotionEvent touch(long downTime, long time, int action, float[][] points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta state and button state are 0, both precisions are 1, and the device id, edge flags
        // and flags are 0.
        return MotionEvent.obtain(downTime, time, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
