// Stand-in for the AdMob SDK's ad request and its builder: the targeting (birthday, gender,
// keywords) is kept so a test can read what would have been sent.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AdRequest
{
	public static final int GENDER_UNKNOWN = 0;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;

	private final Date m_Birthday;
	private final int m_nGender;
	private final List<String> m_Keywords;

	private AdRequest(Builder builder)
	{
		m_Birthday = builder.m_Birthday;
		m_nGender = builder.m_nGender;
		m_Keywords = Collections.unmodifiableList(new ArrayList<String>(builder.m_Keywords));
	}

	public Date getBirthday()
	{
		return m_Birthday;
	}

	public int getGender()
	{
		return m_nGender;
	}

	/** In the order added, repeats and empty ones included. */
	public List<String> getKeywords()
	{
		return m_Keywords;
	}

	public static class Builder
	{
		private Date m_Birthday;
		private int m_nGender = GENDER_UNKNOWN;
		private final List<String> m_Keywords = new ArrayList<String>();

		public Builder setBirthday(Date birthday)
		{
			m_Birthday = birthday;
			return this;
		}

		public Builder setGender(int gender)
		{
			m_nGender = gender;
			return this;
		}

		public Builder addKeyword(String keyword)
		{
			m_Keywords.add(keyword);
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(this);
		}
	}
}
