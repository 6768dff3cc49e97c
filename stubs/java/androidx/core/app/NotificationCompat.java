/*
 * Stand-in for androidx.core.app.NotificationCompat (AndroidX is not served by any reachable
 * registry): its Builder hands on to the framework's Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // Needs API 26 here; AndroidX's builder also runs below.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
