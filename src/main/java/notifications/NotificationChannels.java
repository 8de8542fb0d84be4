package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The service's two notification channels: the quiet ongoing "vpn_channel" and the
 * "vpn_alert_channel" of the free-session warnings.
 */
public final class NotificationChannels {

    private NotificationChannels() {
    }

    public static NotificationChannel createVpnChannel() {
        NotificationChannel channel = new NotificationChannel("vpn_channel", "VPN status", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        return channel;
    }

    public static NotificationChannel createAlertChannel() {
        return new NotificationChannel("vpn_alert_channel", "Free session alerts", NotificationManager.IMPORTANCE_HIGH);
    }

    // The warnings must be noticed: they show a badge and vibrate.
    public static void configureAlertChannel(NotificationChannel channel) {
        channel.setDescription("Warnings before the free session ends");
        channel.setShowBadge(true);
        channel.enableVibration(true);
    }
}
