/*
 * A custom View that shows one area of the current site. It draws the area's floor image, a booth
 * drawable at each POI whose area_id matches, the area's MapController items and the location
 * mark, all shifted by a pan offset. The constructor makes one MapController per area listed in
 * SiteData and switches to the first area. Touch handling tells taps from drags by the system
 * touch slop. A drag pans the map and turns off following the location, reporting that to a
 * listener, while a tap reports the touch point minus the offset. The offset is the only
 * transform, with no zoom, so one map unit is one pixel.
 */
package mtrec.lbsofflineclient.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

import mtrec.lbsofflineclient.data.MapPoint;
import mtrec.lbsofflineclient.data.Settings;
import mtrec.lbsofflineclient.data.SiteData;

import velledor.lbs.sdk.data.Poi;

/**
 * Shows one floor (area) of the current site at a time: its map image, the booths of its POIs,
 * what its MapController holds and the location mark. A tap reports map coordinates; a drag pans.
 */
public class MapView extends View {
    /** One controller per area of the current site, in the site's order. */
    public final Map<String, MapController> mapControllers = new LinkedHashMap<>();

    private final DrawableProvider drawableProvider;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Distance in pixels a finger must move away from its down point before the gesture counts as
     * a drag.
     */
    private final int touchSlop;

    private String areaId;
    private Bitmap floorImage;
    private MapPoint location;
    private double locationRadius;
    private int locationColor;
    /**
     * Screen position of the map's origin; onDraw adds it to every map coordinate and taps
     * subtract it.
     */
    private float offsetX, offsetY;
    /**
     * While true, each showLocation call centres the view on the new point; the first drag of a
     * gesture sets it back to false.
     */
    private boolean followBlueDot = false;
    private OnFollowBlueDotAutoDisabledListener followDisabledListener;
    private OnMapClickListener mapClickListener;

    /**
     * Where the current gesture went down and where the previous move event was. Panning adds the
     * difference from the previous event, not from the down point.
     */
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context, DrawableProvider drawableProvider) {
        super(context);
        this.drawableProvider = drawableProvider;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setBackgroundColor(Color.WHITE);
        // Keeping one controller per area means items added for an area stay in place while
        // another area is shown.
        for (String area : SiteData.current.areaIds) {
            mapControllers.put(area, new MapController(this));
        }
        // With no areas, areaId stays null and getCurrentMapController returns null, which onDraw
        // checks before drawing controller items.
        if (!SiteData.current.areaIds.isEmpty()) {
            switchArea(SiteData.current.areaIds.get(0));
        }
    }

    /** The area shown; the first area until switched. */
    public String getLastAreaId() {
        return areaId;
    }

    public MapController getCurrentMapController() {
        return mapControllers.get(areaId);
    }

    public void switchArea(String area) {
        areaId = area;
        // Cleared first, so an area without a map image does not show the previous area's image.
        floorImage = null;
        BitmapRegionDecoder decoder = Settings.Site.Assets.provider.getMapForArea(area);
        if (decoder != null) {
            // Decodes the whole image as one region, then recycles the decoder so it cannot be
            // used again; the next switch asks the provider once more.
            floorImage = decoder.decodeRegion(new Rect(0, 0, decoder.getWidth(), decoder.getHeight()),
                    new BitmapFactory.Options());
            decoder.recycle();
        }
        invalidate();
    }

    public void addIcon(String area, MapPoint position, Drawable icon) {
        // Throws NullPointerException for an area the site does not list, because no controller
        // exists for it.
        mapControllers.get(area).addIcon(position, icon);
    }

    public void addLabel(String area, MapPoint position, String text) {
        mapControllers.get(area).addLabel(position, text);
    }

    /**
     * Shows the location mark, with a circle of the radius (map units) when one is given; a
     * Location without one has Float.MAX_VALUE.
     */
    public void showLocation(MapPoint point, double radius, int color) {
        location = point;
        locationRadius = radius;
        locationColor = color;
        if (followBlueDot) {
            // centerOn uses the view's current size, which is zero before layout, so an early call
            // places the point at the top-left corner.
            centerOn(point);
        }
        invalidate();
    }

    public void hideLocation() {
        location = null;
        invalidate();
    }

    public void centerOn(MapPoint point) {
        // This offset puts the point at the view's middle; for a 1080 by 1920 view and the point
        // (300, 400), the offset is (240, 560).
        offsetX = (float) (getWidth() / 2.0 - point.getX());
        offsetY = (float) (getHeight() / 2.0 - point.getY());
        invalidate();
    }

    public void setFollowBlueDot(boolean follow) {
        followBlueDot = follow;
        // Turning following on jumps at once to the last location shown, without checking which
        // area that location is on.
        if (follow && location != null) {
            centerOn(location);
        }
    }

    public void setOnFollowBlueDotAutoDisabled(OnFollowBlueDotAutoDisabledListener listener) {
        followDisabledListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                // Each gesture starts out as a possible tap.
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once the finger leaves a circle of touchSlop around the down point, the gesture
                // stays a drag until the next down event.
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                    // Following is turned off on the first drag move only, and the listener is
                    // told once per gesture; calling setFollowBlueDot(false) does not call the
                    // listener.
                    if (followBlueDot) {
                        followBlueDot = false;
                        if (followDisabledListener != null) {
                            followDisabledListener.onAutoDisabled();
                        }
                    }
                }
                if (dragging) {
                    offsetX += event.getX() - lastX;
                    offsetY += event.getY() - lastY;
                    invalidate();
                }
                // These are updated even before the slop is passed, so the distance moved inside
                // the slop is not added to the pan.
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging && mapClickListener != null) {
                    // Subtracting the offset gives map coordinates: a tap at (500, 700) with
                    // offset (240, 560) is reported as (260, 140). The reported point carries no
                    // area.
                    mapClickListener.onMapClick(new PointF(event.getX() - offsetX, event.getY() - offsetY));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Everything drawn until restore is in map units, shifted by the pan offset.
        canvas.translate(offsetX, offsetY);
        if (floorImage != null) {
            canvas.drawBitmap(floorImage, 0, 0, null);
        }
        // Drawing order is floor image, booths, controller items, then the location mark on top.
        // Every booth uses the same drawable, placed at an area-less MapPoint built from the POI
        // location.
        for (Poi poi : Poi.ListPoiBy("area_id", areaId)) {
            drawCentred(canvas, drawableProvider.getBoothDrawable(), new MapPoint(poi.getLocation().x, poi.getLocation().y));
        }
        MapController controller = getCurrentMapController();
        if (controller != null) {
            controller.draw(canvas);
        }
        // The mark is shown only when its area is the one on screen; otherwise it is kept and
        // appears after a switch to its area.
        if (location != null && location.getAreaId().equals(areaId)) {
            // A radius of Float.MAX_VALUE or more means there is no accuracy circle.
            if (locationRadius < Float.MAX_VALUE) {
                paint.setColor(locationColor);
                // Setting the alpha after the color replaces the color's own alpha with 60 out of
                // 255, so the circle is mostly transparent.
                paint.setAlpha(60);
                canvas.drawCircle((float) location.getX(), (float) location.getY(), (float) locationRadius, paint);
            }
            drawCentred(canvas, drawableProvider.getLocationMarkDrawable(), location);
        }
        canvas.restore();
    }

    static void drawCentred(Canvas canvas, Drawable drawable, MapPoint at) {
        // Integer halving: a drawable 25 pixels wide gets halfWidth 12 and bounds 24 wide. The
        // centre coordinates are truncated toward zero.
        int halfWidth = drawable.getIntrinsicWidth() / 2, halfHeight = drawable.getIntrinsicHeight() / 2;
        drawable.setBounds((int) at.getX() - halfWidth, (int) at.getY() - halfHeight,
                (int) at.getX() + halfWidth, (int) at.getY() + halfHeight);
        // setBounds changes the drawable object itself, so a drawable shared between calls keeps
        // the bounds from its last draw.
        drawable.draw(canvas);
    }
}
