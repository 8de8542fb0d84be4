/*
 * Thin static wrappers for building a notification action from an Icon and setting a builder's
 * small icon; setSmallIconCompat casts its Object to Icon, so any other type throws
 * ClassCastException.
 */
package compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.drawable.Icon;

public abstract class NotificationCompatApi {
	public static Notification.Action.Builder newActionBuilder(Icon icon, CharSequence title, PendingIntent pendingIntent) {
		return new Notification.Action.Builder(icon, title, pendingIntent);
	}

	public static Notification.Builder setSmallIconCompat(Notification.Builder builder, Object icon) {
		return builder.setSmallIcon((Icon)icon);
	}
}
