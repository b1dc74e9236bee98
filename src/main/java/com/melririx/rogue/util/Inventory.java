package com.melririx.rogue.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The purchases owned, by sku, in the order they were added. */
public class Inventory
{
	private final Map<String, Purchase>	m_Purchases = new LinkedHashMap<String, Purchase>();

	public Purchase getPurchase(String sku)
	{
		return m_Purchases.get(sku);
	}

	/** A purchase of an sku already held replaces it in place. */
	public void addPurchase(Purchase purchase)
	{
		m_Purchases.put(purchase.getSku(), purchase);
	}

	public void erasePurchase(String sku)
	{
		m_Purchases.remove(sku);
	}

	public boolean hasPurchases()
	{
		return !m_Purchases.isEmpty();
	}

	/** A copy, so callers may change the inventory while walking it. */
	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(m_Purchases.values());
	}
}
