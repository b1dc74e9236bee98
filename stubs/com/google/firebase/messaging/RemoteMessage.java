// Stand-in for the Firebase messaging SDK's RemoteMessage: a() sender, b() data pairs (empty
// when none), c() the notification part (nested, obfuscated name a_2) or null.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
	private final String m_sFrom;
	private final Map<String, String> m_Data;
	private final a_2 m_Notification;

	public RemoteMessage(String from, Map<String, String> data, a_2 notification)
	{
		m_sFrom = from;
		m_Data = data == null ? Collections.<String, String>emptyMap() : new HashMap<String, String>(data);
		m_Notification = notification;
	}

	public String a()
	{
		return m_sFrom;
	}

	public Map<String, String> b()
	{
		return m_Data;
	}

	public a_2 c()
	{
		return m_Notification;
	}

	/** The notification part: title, body, icon, sound, color. */
	public static class a_2
	{
		private final String m_sTitle;
		private final String m_sBody;
		private final String m_sIcon;
		private final String m_sSound;
		private final String m_sColor;

		public a_2(String title, String body, String icon, String sound, String color)
		{
			m_sTitle = title;
			m_sBody = body;
			m_sIcon = icon;
			m_sSound = sound;
			m_sColor = color;
		}

		public String a()
		{
			return m_sTitle;
		}

		public String b()
		{
			return m_sBody;
		}

		public String c()
		{
			return m_sIcon;
		}

		public String d()
		{
			return m_sSound;
		}

		public String e()
		{
			return m_sColor;
		}
	}
}
