package mtrec.lbsofflineclient.map;

import android.graphics.drawable.Drawable;

/**
 * Gives the drawables that MapView draws: the location mark and the POI booth.
 */
public interface DrawableProvider {
    /**
     * Called on every draw; drawn centred on the location at its intrinsic size.
     */
    Drawable getLocationMarkDrawable();
    /**
     * Called on every draw, once for each POI of the shown area.
     */
    Drawable getBoothDrawable();
}
