/*
 * Stand-in for androidx.core.content.res.ResourcesCompat (AndroidX is not served by any reachable
 * registry): hands on to Resources.getDrawable.
 */
package androidx.core.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourcesCompat {
    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        return res.getDrawable(id, theme);
    }
}
