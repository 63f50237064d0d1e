// Stand-in for the support library's NotificationCompat (the served support-v4 r7 lacks
// BigTextStyle): builds the notification on the framework's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat
{
	public static class Builder
	{
		Notification.Builder builder;

		public Builder(Context context)
		{
			builder = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon)
		{
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title)
		{
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text)
		{
			builder.setContentText(text);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent)
		{
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setStyle(BigTextStyle style)
		{
			builder.setStyle(style.style);
			return this;
		}

		public Notification build()
		{
			return builder.build();
		}
	}

	public static class BigTextStyle
	{
		/**
		 * Unlike the support library's own style class, this wraps the framework's
		 * Notification.BigTextStyle, which Android has only from API level 16.
		 */
		Notification.BigTextStyle style = new Notification.BigTextStyle();

		public BigTextStyle bigText(CharSequence text)
		{
			style.bigText(text);
			return this;
		}
	}
}
