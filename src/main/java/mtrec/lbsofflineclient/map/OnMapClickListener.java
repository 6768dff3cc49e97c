package mtrec.lbsofflineclient.map;

import android.graphics.PointF;

/**
 * Told of a tap on the map, in map coordinates.
 */
public interface OnMapClickListener {
    /**
     * Sent only for a press released without a drag beyond the touch slop.
     */
    void onMapClick(PointF point);
}
