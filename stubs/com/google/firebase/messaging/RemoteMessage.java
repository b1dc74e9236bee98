// Stand-in for the Firebase messaging SDK's RemoteMessage: sender, data pairs (empty when none),
// and the notification part or null.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one push message built directly from sender, data and notification; null data gives an
 * empty map, and any other map is copied.
 */
public class RemoteMessage
{
	private final String m_sFrom;
	private final Map<String, String> m_Data;
	private final Notification m_Notification;

	public RemoteMessage(String from, Map<String, String> data, Notification notification)
	{
		m_sFrom = from;
		m_Data = data == null ? Collections.<String, String>emptyMap() : new HashMap<String, String>(data);
		m_Notification = notification;
	}

	public String getFrom()
	{
		return m_sFrom;
	}

	public Map<String, String> getData()
	{
		return m_Data;
	}

	public Notification getNotification()
	{
		return m_Notification;
	}

	/** The notification part: title, body, icon, sound, color. */
	public static class Notification
	{
		private final String m_sTitle;
		private final String m_sBody;
		private final String m_sIcon;
		private final String m_sSound;
		private final String m_sColor;

		public Notification(String title, String body, String icon, String sound, String color)
		{
			m_sTitle = title;
			m_sBody = body;
			m_sIcon = icon;
			m_sSound = sound;
			m_sColor = color;
		}

		public String getTitle()
		{
			return m_sTitle;
		}

		public String getBody()
		{
			return m_sBody;
		}

		public String getIcon()
		{
			return m_sIcon;
		}

		public String getSound()
		{
			return m_sSound;
		}

		public String getColor()
		{
			return m_sColor;
		}
	}
}
