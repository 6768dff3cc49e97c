/*
 * Stand-in for androidx.appcompat.widget.AppCompatButton (AndroidX is not served by any reachable
 * registry): a plain framework Button.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.Button;

public class AppCompatButton extends Button {
    /**
     * Only the Context constructor; AndroidX's also has AttributeSet ones for XML inflation.
     */
    public AppCompatButton(Context context) {
        super(context);
    }
}
