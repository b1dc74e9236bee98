// Stand-in for the support-v4 library's NotificationCompat (obfuscated name x) and its builder
// x.c, which hands each setting on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class x
{
	public static class c
	{
		private final Notification.Builder m_Builder;

		public c(Context context)
		{
			m_Builder = new Notification.Builder(context);
		}

		/** Small icon. */
		public c a(int icon)
		{
			m_Builder.setSmallIcon(icon);
			return this;
		}

		/** Accent colour. */
		public c b(int color)
		{
			m_Builder.setColor(color);
			return this;
		}

		/** Sound. */
		public c a(Uri sound)
		{
			m_Builder.setSound(sound);
			return this;
		}

		/** Title. */
		public c a(CharSequence title)
		{
			m_Builder.setContentTitle(title);
			return this;
		}

		/** Text. */
		public c b(CharSequence text)
		{
			m_Builder.setContentText(text);
			return this;
		}

		public c a(boolean autoCancel)
		{
			m_Builder.setAutoCancel(autoCancel);
			return this;
		}

		public c a(PendingIntent contentIntent)
		{
			m_Builder.setContentIntent(contentIntent);
			return this;
		}

		public Notification a()
		{
			return m_Builder.build();
		}
	}
}
