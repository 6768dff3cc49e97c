/*
 * Runs as an Android foreground service whose only job is to keep the process in the foreground
 * while it holds a MapEngine reference. onStartCommand creates the notification channel on API 26
 * and later, builds a notification and calls startForeground. onBind returns one EngineBinder,
 * through which the binding client stores and reads the engine. The service never starts or stops
 * the engine itself.
 */
package velledor.lbs.sdk.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class EngineService extends Service {

    private final String channelId = "default";

    /**
     * Written and read only through EngineBinder; stays null until a client calls setEngine.
     */
    private MapEngine engine;
    private EngineBinder binder = new EngineBinder();
    private Notification notification;

    public EngineService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26; below that, NotificationCompat accepts the
        // channel id and does not use it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "BLE SCANNER", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("BLE Notifications");
            // Register the channel with the system.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            notification = new Notification.Builder(this, channelId)
                    .setContentTitle("BLE SCANNING")
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("BLE SCANNING")
                    .build();
        }
        // The notification id must be non-zero; every start command reposts the same notification
        // under id 1.
        startForeground(1, notification);
        // After killing the process, the system recreates the service and calls onStartCommand
        // again with a null intent, which this method never reads.
        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The client casts the returned IBinder to this class, which works only when it binds from the
     * same process.
     */
    public class EngineBinder extends Binder {
        public void setEngine(MapEngine engine) {
            EngineService.this.engine = engine;
        }
        public MapEngine getEngine() { return EngineService.this.engine; }
    }
}
