/*
 * Keeps per-area drawing lists that a MapView replays whenever it draws. Callers add or clear
 * lines, path lines, points, icons and labels, then call refresh to ask the view to redraw. Each
 * entry is an Object array whose slots hold points followed by a color, drawable or text, and draw
 * casts them back in that same slot order, so the adders and draw must agree. Kinds are drawn in a
 * fixed order, so later kinds paint over earlier ones: lines, path lines, points, icons, then
 * labels. Coordinates are used as given, inside the canvas that MapView has already translated.
 */
package mtrec.lbsofflineclient.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mtrec.lbsofflineclient.data.MapPoint;

/**
 * What is drawn over one area's map: lines, path lines, points, icons and labels, in map units.
 */
public class MapController {
    /**
     * Radius in map units of the circle drawn for each point.
     */
    private static final float POINT_RADIUS = 6;

    private final MapView view;
    private final List<Object[]> lines = new ArrayList<>();
    private final List<Object[]> pathLines = new ArrayList<>();
    private final List<Object[]> points = new ArrayList<>();
    private final List<Object[]> icons = new ArrayList<>();
    private final List<Object[]> labels = new ArrayList<>();
    /**
     * One paint serves every kind of item; draw sets the stroke width, color and text alignment it
     * needs, and whatever it does not reset carries over to the next pass.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MapController(MapView view) {
        this.view = view;
    }

    public void addLine(MapPoint from, MapPoint to, int color) {
        lines.add(new Object[]{from, to, color});
    }

    public void clearLines() {
        lines.clear();
    }

    public void addPathLine(MapPoint from, MapPoint to, int color) {
        pathLines.add(new Object[]{from, to, color});
    }

    public void clearPath() {
        pathLines.clear();
    }

    public void addPoint(MapPoint point, int color) {
        points.add(new Object[]{point, color});
    }

    public void clearPoints() {
        points.clear();
    }

    void addIcon(MapPoint position, Drawable icon) {
        icons.add(new Object[]{position, icon});
    }

    void addLabel(MapPoint position, String text) {
        labels.add(new Object[]{position, text});
    }

    /** Redraws the map. */
    public void refresh() {
        // postInvalidate rather than invalidate, so refresh may be called from a thread other than
        // the UI thread.
        view.postInvalidate();
    }

    void draw(Canvas canvas) {
        paint.setStrokeWidth(3);
        // Path lines are drawn after plain lines, so where both cover the same spot the path color
        // shows on top.
        for (List<Object[]> list : Arrays.asList(lines, pathLines)) {
            for (Object[] line : list) {
                MapPoint from = (MapPoint) line[0], to = (MapPoint) line[1];
                paint.setColor((Integer) line[2]);
                canvas.drawLine((float) from.getX(), (float) from.getY(), (float) to.getX(), (float) to.getY(), paint);
            }
        }
        for (Object[] point : points) {
            MapPoint p = (MapPoint) point[0];
            paint.setColor((Integer) point[1]);
            canvas.drawCircle((float) p.getX(), (float) p.getY(), POINT_RADIUS, paint);
        }
        for (Object[] icon : icons) {
            MapView.drawCentred(canvas, (Drawable) icon[1], (MapPoint) icon[0]);
        }
        // Labels are always black and centred horizontally on the point's x; the point's y is the
        // text baseline.
        paint.setColor(0xFF000000);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Object[] label : labels) {
            MapPoint p = (MapPoint) label[0];
            canvas.drawText((String) label[1], (float) p.getX(), (float) p.getY(), paint);
        }
    }
}
