package com.selsaria.viewerplus.readertools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.viewer.ExtraButton;
import com.selsaria.viewerplus.viewer.PageView;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The user's hand and the system's part for the reader-tools tests: taps and strokes through the window, menus, screens. */
final class ToolsHost {

    private ToolsHost() {
    }

    /** The page views of the spread on screen. */
    static List<PageView> pageViews(ReaderActivity reader) {
        // This is a private method called by reflection, so renaming it breaks only at run time.
        return ReflectionHelpers.callInstanceMethod(ReaderActivity.class, reader, "getCurrentPageViews");
    }

    /** Jumps to a page (1-based position) as the reader's go-to-page does, and waits until it is laid out. */
    static void goTo(ReaderActivity reader, int position) throws Exception {
        assertTrue("no page " + position, reader.goToPosition(position));
        // The check waits for the position and for a settled layout, so callers can measure the
        // page straight away.
        assertTrue(AppHost.runUntil(() -> page(reader).getPage().getPosition() == position && page(reader).isLaidOut()
                && !page(reader).isLayoutRequested(), 3000));
    }

    static PageView page(ReaderActivity reader) {
        // Only the spread's first page view is used, and any other page shown beside it is
        // ignored.
        return pageViews(reader).get(0);
    }

    static <T extends View> List<T> children(ViewGroup group, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                found.add(type.cast(group.getChildAt(i)));
            }
        }
        return found;
    }

    static <T extends View> T child(ViewGroup group, Class<T> type) {
        List<T> found = children(group, type);
        // Only direct children are searched, and the first match in child order wins. With no
        // match the result is null.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The button of the extra of that type on the page, or null. */
    static ExtraButton extraButton(PageView page, String extraType) {
        for (ExtraButton button : children(page, ExtraButton.class)) {
            // The extra's area is read from the button's field directly.
            if (button.mArea.getExtraType().equals(extraType)) {
                return button;
            }
        }
        return null;
    }

    /** Picks a tool of the reader's action bar menu by its title. */
    static void chooseTool(ReaderActivity reader, int titleRes) throws Exception {
        Menu menu = shadowOf(reader).getOptionsMenu();
        String title = reader.getString(titleRes);
        // A menu that is not created yet is null. The loop is then skipped and the tool is
        // reported missing.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                // The item is handed straight to the activity, so its visibility or enabled state
                // is not checked.
                reader.onOptionsItemSelected(item);
                AppHost.runUntil(() -> false, 100);
                return;
            }
        }
        throw new AssertionError("no tool " + title + " in the reader's menu");
    }

    static boolean hasTool(ReaderActivity reader, int titleRes) {
        Menu menu = shadowOf(reader).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (reader.getString(titleRes).contentEquals(menu.getItem(i).getTitle())) {
                return true;
            }
        }
        return false;
    }

    /** Starts the screen the app has just started over parent, as the system would (parent paused). */
    static Activity open(Activity parent) throws Exception {
        // The parent is paused before the child starts, as the system orders it.
        AppHost.controller(parent).pause();
        Activity child = AppHost.startNextActivity();
        AppHost.runUntil(() -> false, 200);
        return child;
    }

    /** The finished child gives its result back to parent, which resumes. */
    static void close(Activity parent, Activity child) throws Exception {
        // The result is read after finishing, so a child that did not finish itself is finished
        // here first.
        if (!child.isFinishing()) {
            child.finish();
        }
        AppHost.controller(child).pause();
        // The parent resumes with the child's result before the child is stopped and destroyed, in
        // the platform's order.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppHost.controller(parent).resume();
        AppHost.controller(child).stop().destroy();
        AppHost.runUntil(() -> false, 200);
    }

    /** Clicks a view the user can see. */
    static void click(View view) {
        // isShown requires the view and all its ancestors to be visible, so a hidden tool fails
        // here instead of being clicked unseen.
        assertTrue(view + " is not shown", view.isShown());
        view.performClick();
    }

    static void tap(View view) throws Exception {
        tapAt(view, 0.5f, 0.5f);
    }

    /** A tap at a point of the view (fractions of its size). */
    static void tapAt(View view, float fx, float fy) throws Exception {
        touch(view, fx, fy, 0);
        AppHost.runUntil(() -> false, 100);
    }

    static void doubleTap(View view) throws Exception {
        touch(view, 0.5f, 0.5f, 0);
        // The second tap comes 150 ms after the first. That is inside the platform's default
        // double-tap timeout.
        touch(view, 0.5f, 0.5f, 150);
        AppHost.runUntil(() -> false, 100);
    }

    /** A finger down and up at a point of the view (fractions of its size), through its window. */
    private static void touch(View view, float fx, float fy, long delay) {
        float[] p = windowPoint(view, fx, fy);
        long t = SystemClock.uptimeMillis() + delay;
        // Events enter at the root view, so any view drawn over the target gets the touch first,
        // as with a real finger.
        dispatch(view, t, t, MotionEvent.ACTION_DOWN, p);
        dispatch(view, t, t + 50, MotionEvent.ACTION_UP, p);
    }

    /** A finger drawn from one point of the view to another (fractions of its size), through its window. */
    static void stroke(View view, float fx0, float fy0, float fx1, float fy1) throws Exception {
        long t = SystemClock.uptimeMillis();
        dispatch(view, t, t, MotionEvent.ACTION_DOWN, windowPoint(view, fx0, fy0));
        // Four moves land at even quarters of the way. From x 0.1 to 0.7 they fall at 0.25, 0.4,
        // 0.55 and 0.7.
        for (int i = 1; i <= 4; i++) {
            dispatch(view, t, t + 10 * i, MotionEvent.ACTION_MOVE, windowPoint(view, fx0 + (fx1 - fx0) * i / 4, fy0 + (fy1 - fy0) * i / 4));
        }
        dispatch(view, t, t + 60, MotionEvent.ACTION_UP, windowPoint(view, fx1, fy1));
        AppHost.runUntil(() -> false, 100);
    }

    private static float[] windowPoint(View view, float fx, float fy) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Window coordinates are the view's window location plus the fraction of its size, which
        // is what the root view's dispatch takes.
        return new float[]{location[0] + view.getWidth() * fx, location[1] + view.getHeight() * fy};
    }

    private static void dispatch(View view, long down, long time, int action, float[] p) {
        // All events of one gesture share the DOWN time, which the platform uses to tie them
        // together.
        MotionEvent event = MotionEvent.obtain(down, time, action, p[0], p[1], 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    static PopupWindow latestPopup() {
        // This is the latest popup shown anywhere in the app, not necessarily one belonging to the
        // last clicked view.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
