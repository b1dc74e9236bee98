// Stand-in for the Amazon in-app purchasing SDK's catalogue item: sku, type, price, title,
// description.
package com.amazon.inapp.purchasing;

public class Item
{
	public enum ItemType
	{
		CONSUMABLE, ENTITLED, SUBSCRIPTION
	}

	private final String m_sSku;
	private final ItemType m_Type;
	private final String m_sPrice;
	private final String m_sTitle;
	private final String m_sDescription;

	public Item(String sku, ItemType type, String price, String title, String description)
	{
		m_sSku = sku;
		m_Type = type;
		m_sPrice = price;
		m_sTitle = title;
		m_sDescription = description;
	}

	public String getSku()
	{
		return m_sSku;
	}

	public ItemType getItemType()
	{
		return m_Type;
	}

	public String getPrice()
	{
		return m_sPrice;
	}

	public String getTitle()
	{
		return m_sTitle;
	}

	public String getDescription()
	{
		return m_sDescription;
	}
}
