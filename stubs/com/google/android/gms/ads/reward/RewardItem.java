// Stand-in for the AdMob SDK's reward given for watching a rewarded video: type and amount.
package com.google.android.gms.ads.reward;

public class RewardItem
{
	private final String m_sType;
	private final int m_nAmount;

	public RewardItem(String type, int amount)
	{
		m_sType = type;
		m_nAmount = amount;
	}

	public String getType()
	{
		return m_sType;
	}

	public int getAmount()
	{
		return m_nAmount;
	}
}
