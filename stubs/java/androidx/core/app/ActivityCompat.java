/*
 * Stand-in for androidx.core.app.ActivityCompat (AndroidX is not served by any reachable
 * registry): inherits checkSelfPermission from ContextCompat, as the real class does.
 */
package androidx.core.app;

import androidx.core.content.ContextCompat;

/**
 * No requestPermissions, unlike AndroidX's ActivityCompat.
 */
public class ActivityCompat extends ContextCompat {
}
