package bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The VPN service's one notification channel and the builders that post on it.
 */
public final class NotificationUtils {
    public static final String CHANNEL_ID = "vpn_service";
    /**
     * Null until registerChannel is called; createBuilder then falls back to CHANNEL_ID.
     */
    public static NotificationChannel channel;

    private NotificationUtils() {
    }

    /** Drops an earlier registration, so the channel is set up anew. */
    public static void prepareChannel() {
        channel = null;
    }

    public static NotificationChannel createChannel() {
        // Low importance: the notification is shown without sound.
        return new NotificationChannel(CHANNEL_ID, "VPN服务", NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setDescription("VPN连接状态");
        channel.setShowBadge(false);
    }

    public static void registerChannel(NotificationChannel newChannel) {
        channel = newChannel;
    }

    public static Notification.Builder createBuilder(Context context) {
        // Either way the builder posts under the vpn_service id unless another channel was
        // registered.
        return new Notification.Builder(context, channel != null ? channel.getId() : CHANNEL_ID);
    }
}
