/*
 * Stand-in for androidx.fragment.app.Fragment (AndroidX is not served by any reachable registry):
 * hands everything on to the framework's android.app.Fragment.
 */
package androidx.fragment.app;

/**
 * AndroidX's Fragment does not extend android.app.Fragment; this does.
 */
public class Fragment extends android.app.Fragment {
}
