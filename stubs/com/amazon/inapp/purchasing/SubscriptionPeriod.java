// Stand-in for the Amazon in-app purchasing SDK's subscription period: start and end date
// (the end is null while the subscription runs).
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod
{
	private final Date m_Start;
	private final Date m_End;

	public SubscriptionPeriod(Date start, Date end)
	{
		m_Start = start;
		m_End = end;
	}

	public Date getStartDate()
	{
		return m_Start;
	}

	public Date getEndDate()
	{
		return m_End;
	}
}
