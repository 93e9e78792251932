package com.pelmevan.cid.fido.push;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Push notification helpers: the channel that transaction push notifications are posted to.
 */
public class NotificationUtils {

    public static final String DIRECT_CHANNEL_ID = "cid_fido_direct";
    private static final String DIRECT_CHANNEL_NAME = "Transaction requests";

    private final Context context;

    public NotificationUtils(Context context) {
        this.context = context;
    }

    /**
     * Creates (or updates) the high-importance channel for push notifications (API 26+).
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void createDirectNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(DIRECT_CHANNEL_ID, DIRECT_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }
}
