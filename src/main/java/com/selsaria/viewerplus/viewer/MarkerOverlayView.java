/*
 * Keeps the page's strokes in mPaths, loaded from the issue's marker editor and drawn scaled to
 * the view's current size. Touches build mCurrentPoints as fractions of the view size. On release
 * they become a new path, added in memory and flagged in mChanged. Nothing is stored until save()
 * hands the whole list to the editor, reloads it and redraws the raster file. Deleting by touch
 * removes the last-drawn stroke within reach and deletes it from the editor at once when it has an
 * id. Drawing to the screen and to the raster both go through drawPoints, so they share one paint
 * and one cap rule.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.Issue;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.PathWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IPath;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.viewer.marker.VPMarkerToolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Marker and pen strokes of one page, drawn over it. Points are kept relative to the page (0..1)
 * and thicknesses in dp. While a toolbar is set, touches draw strokes in its style, or delete the
 * touched stroke when its delete mode is on. Saving also writes the page's "marker" raster that
 * the saved-items tiles lay over the page thumbnail.
 */
public class MarkerOverlayView extends View {

    /**
     * Extra reach in dp around a stroke when deleting by touch; half the stroke's own width is
     * added on top.
     */
    private static final float TOUCH_TOLERANCE_DP = 16;
    /**
     * Raster width in pixels; the height follows the page proportions.
     */
    private static final int RASTER_WIDTH = 300;

    private final IPage mPage;
    private final List<IPath> mPaths = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private VPMarkerToolbar mToolbar;
    /**
     * Points of the stroke under the finger, or null when none is in progress. It only joins
     * mPaths when the finger lifts.
     */
    private ArrayList<PointF> mCurrentPoints;
    /**
     * Set when a stroke is added; cleared by save and deleteAll. Touch deletions leave it
     * unchanged.
     */
    private boolean mChanged;

    public MarkerOverlayView(Context context, IPage page) {
        super(context);
        mPage = page;
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        // Paths are loaded during construction, so the issue manager must already hold an issue
        // with a marker editor.
        reload();
    }

    private Issue.MarkerEditor editor() {
        return VPApplication.getInstance().getIssueManager().getIssue().getMarkerEditor();
    }

    public void reload() {
        mPaths.clear();
        // Replaces the in-memory list, so strokes added since the last save are dropped.
        mPaths.addAll(editor().getPathsForPageId(mPage.getIssueId(), mPage.getId()));
        invalidate();
    }

    /**
     * Returns the live list, not a copy, and onDraw iterates that same list.
     */
    public List<IPath> getPaths() {
        return mPaths;
    }

    /**
     * A toolbar turns drawing on with its style; null turns it off.
     */
    public void setToolbar(VPMarkerToolbar toolbar) {
        mToolbar = toolbar;
        // Discards any stroke in progress. The following MOVE and UP events then find
        // mCurrentPoints null and change nothing.
        mCurrentPoints = null;
    }

    /**
     * Stores the strokes drawn since the last save and rewrites the marker raster.
     */
    public void save() {
        if (!mChanged) return;
        // Hands over a copy of the whole list. The reload afterwards makes mPaths hold what the
        // editor returns for the page.
        editor().savePathsForPage(mPage.getIssueId(), mPage.getId(), new ArrayList<>(mPaths));
        mChanged = false;
        reload();
        // The raster is written after the reload, so it is drawn from the paths the reload
        // returned.
        writeRaster();
    }

    public void deleteAll() {
        editor().deletePathsForPage(mPage.getIssueId(), mPage.getId());
        mPaths.clear();
        // Unsaved strokes are discarded too. Because mPaths is now empty, writeRaster deletes the
        // raster file.
        mChanged = false;
        writeRaster();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no toolbar, or before layout, the event is not consumed and goes on to other views.
        // The size check also keeps the divisions below from dividing by zero.
        if (mToolbar == null || getWidth() == 0 || getHeight() == 0) return false;
        // Stored as fractions of the view size so strokes keep their place at any size. Example: x
        // 150 on a 600 px wide view gives 0.25.
        PointF point = new PointF(event.getX() / getWidth(), event.getY() / getHeight());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // In delete mode a press removes at most one stroke and starts none.
                if (mToolbar.isDeleteActive()) {
                    deletePathAt(event.getX(), event.getY());
                    return true;
                }
                mCurrentPoints = new ArrayList<>();
                mCurrentPoints.add(point);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mCurrentPoints == null) break;
                if (mToolbar.isManhattanMode()) {
                    // Straight horizontal or vertical line from the first point
                    PointF start = mCurrentPoints.get(0);
                    // The axis with the larger on-screen distance wins, and ties go horizontal.
                    // The comparison is in pixels because x and y fractions have different scales.
                    // Example: on a 600x800 view, dx 0.1 (60 px) and dy 0.1 (80 px) give a
                    // vertical line.
                    boolean horizontal = Math.abs(point.x - start.x) * getWidth() >= Math.abs(point.y - start.y) * getHeight();
                    PointF end = horizontal ? new PointF(point.x, start.y) : new PointF(start.x, point.y);
                    // A straight stroke keeps exactly two points, and the second one is replaced
                    // on every move.
                    if (mCurrentPoints.size() > 1) mCurrentPoints.set(1, end); else mCurrentPoints.add(end);
                } else {
                    mCurrentPoints.add(point);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Only the release commits the stroke; ACTION_CANCEL throws it away.
                    addPath(mCurrentPoints);
                    mCurrentPoints = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mCurrentPoints = null;
                break;
        }
        invalidate();
        return true;
    }

    private void addPath(ArrayList<PointF> points) {
        int sequence = 1;
        // The sequence is one past the highest existing number, or 1 on an empty page.
        for (IPath path : mPaths) sequence = Math.max(sequence, path.getSequenceNumber() + 1);
        // The colour is stored without its top byte; opacity is kept separately as the toolbar's
        // selected alpha.
        mPaths.add(new PathWrapper(VPApplication.getInstance().getVPConfiguration().getAppId(), sequence,
                mPage.getIssueId(), mPage.getId(), mToolbar.getSelectedThickness().getThickness(),
                mToolbar.getSelectedColor().getColor() & 0xFFFFFF, mToolbar.getSelectedAlpha(), points));
        mChanged = true;
    }

    private void deletePathAt(float x, float y) {
        float tolerance = TOUCH_TOLERANCE_DP * mDensity;
        // Walks from the last path, so the stroke drawn on top is the one removed, and the method
        // returns after one removal.
        for (int i = mPaths.size() - 1; i >= 0; i--) {
            IPath path = mPaths.get(i);
            ArrayList<PointF> points = path.getPoints();
            // A path with fewer than two points has no segment and can never be hit.
            for (int j = 1; j < points.size(); j++) {
                // A hit counts within the tolerance plus half the stroke's drawn width, both in
                // pixels. Example: density 2 and thickness 10 dp give 32 + 10 = 42 px.
                if (distanceToSegment(x, y, points.get(j - 1), points.get(j)) <= tolerance + path.getThickness() * mDensity / 2) {
                    mPaths.remove(i);
                    // A path whose id is null or -1 only leaves the list. Any other path is
                    // deleted from the editor at once, and the raster is rewritten.
                    if (path.getId() != null && path.getId() != -1) {
                        editor().deletePath(path);
                        writeRaster();
                    }
                    invalidate();
                    return;
                }
            }
        }
    }

    /**
     * Pixel distance from the touch to segment ab, whose ends are page fractions. The touch is
     * projected onto the segment, and t is clamped to 0..1 so each end is the nearest point beyond
     * it. A zero-length segment measures to its single point. Example: a (0,0), b (100,0) px and
     * touch (150,40) give t 1.5, clamped to 1, so the distance is sqrt(2500 + 1600), about 64.
     */
    private float distanceToSegment(float x, float y, PointF a, PointF b) {
        float ax = a.x * getWidth(), ay = a.y * getHeight(), bx = b.x * getWidth(), by = b.y * getHeight();
        float dx = bx - ax, dy = by - ay;
        float lengthSquared = dx * dx + dy * dy;
        float t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / lengthSquared));
        float px = ax + t * dx - x, py = ay + t * dy - y;
        return (float) Math.sqrt(px * px + py * py);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (IPath path : mPaths) {
            drawPoints(canvas, path.getPoints(), path.getColor(), path.getAlpha(), path.getThickness() * mDensity, getWidth(), getHeight());
        }
        // The stroke in progress is drawn on top of the stored ones, in the toolbar's current
        // style.
        if (mCurrentPoints != null && mToolbar != null) {
            drawPoints(canvas, mCurrentPoints, mToolbar.getSelectedColor().getColor(), mToolbar.getSelectedAlpha(),
                    mToolbar.getSelectedThickness().getThickness() * mDensity, getWidth(), getHeight());
        }
    }

    private void drawPoints(Canvas canvas, List<PointF> points, int color, int alpha, float width, float pageWidth, float pageHeight) {
        // Strokes with a single point are never drawn.
        if (points.size() < 2) return;
        // The alpha goes into the top byte. Example: colour 0xFF0000 with alpha 0x80 paints
        // 0x80FF0000.
        mPaint.setColor((color & 0xFFFFFF) | (alpha << 24));
        mPaint.setStrokeWidth(width);
        // Marker strokes are translucent and end flat, pen strokes are opaque and round
        mPaint.setStrokeCap(alpha < VPMarkerToolbar.PEN_ALPHA ? Paint.Cap.BUTT : Paint.Cap.ROUND);
        Path path = new Path();
        path.moveTo(points.get(0).x * pageWidth, points.get(0).y * pageHeight);
        for (int i = 1; i < points.size(); i++) {
            path.lineTo(points.get(i).x * pageWidth, points.get(i).y * pageHeight);
        }
        canvas.drawPath(path, mPaint);
    }

    /**
     * Writes the strokes as a transparent PNG (under the raster's .jpg name, decoded by content),
     * or deletes the raster when the page has no strokes.
     */
    private void writeRaster() {
        File file = VPApplication.getInstance().getFileManager().getIssuePageRaster(mPage.getIssueId(), "marker", mPage.getPosition());
        if (mPaths.isEmpty()) {
            file.delete();
            return;
        }
        // The proportions come from the view once it is laid out, else from the page size, else
        // 4:3 height to width.
        float ratio = getWidth() > 0 ? (float) getHeight() / getWidth()
                : (mPage.getWidth() > 0 ? mPage.getHeight() / mPage.getWidth() : 4f / 3f);
        int width = RASTER_WIDTH;
        // Example: ratio 1.333 gives a 300x400 bitmap. The height is never below one pixel.
        int height = Math.max(1, Math.round(width * ratio));
        // Converts dp thickness so strokes keep their share of the page width. Example: density 2
        // on a 600 px view gives 2 * 300 / 600 = 1 px per dp. Before layout the divisor becomes
        // 300 * density, so the factor is 1.
        float strokeScale = mDensity * width / (getWidth() > 0 ? getWidth() : width * mDensity);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (IPath path : mPaths) {
            drawPoints(canvas, path.getPoints(), path.getColor(), path.getAlpha(), path.getThickness() * strokeScale, width, height);
        }
        // Creates the folder if needed. The finally block closes the stream whether or not
        // compress succeeds.
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed write is only logged, and the stored paths stay as they are.
            XRLog.e("Marker raster not written: " + e.getMessage());
        }
    }
}
