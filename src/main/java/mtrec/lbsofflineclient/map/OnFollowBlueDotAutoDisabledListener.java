package mtrec.lbsofflineclient.map;

/**
 * Told when a drag on the map turned following the location off.
 */
public interface OnFollowBlueDotAutoDisabledListener {
    /**
     * Called from the touch handler after following has already been turned off.
     */
    void onAutoDisabled();
}
