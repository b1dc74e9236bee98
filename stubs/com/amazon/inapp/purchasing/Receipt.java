// Stand-in for the Amazon in-app purchasing SDK's receipt: sku, item type, subscription period
// (null unless a subscription), purchase token.
package com.amazon.inapp.purchasing;

public class Receipt
{
	private final String m_sSku;
	private final Item.ItemType m_Type;
	private final SubscriptionPeriod m_Period;
	private final String m_sToken;

	public Receipt(String sku, Item.ItemType type, SubscriptionPeriod period, String purchaseToken)
	{
		m_sSku = sku;
		m_Type = type;
		m_Period = period;
		m_sToken = purchaseToken;
	}

	public String getSku()
	{
		return m_sSku;
	}

	public Item.ItemType getItemType()
	{
		return m_Type;
	}

	public SubscriptionPeriod getSubscriptionPeriod()
	{
		return m_Period;
	}

	public String getPurchaseToken()
	{
		return m_sToken;
	}
}
