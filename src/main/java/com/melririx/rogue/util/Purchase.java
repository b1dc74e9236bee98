package com.melririx.rogue.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the Play billing service returned it: the signed JSON and its signature, which
 * go to the plaza server unchanged (the device does not verify them).
 */
public class Purchase
{
	private final String	m_sItemType;
	private final String	m_sOriginalJson;
	private final String	m_sSignature;
	private final String	m_sSku;
	private final String	m_sToken;
	private final boolean	m_bAutoRenewing;
	private boolean			m_bSentToPlaza = false;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		m_sItemType = itemType;
		m_sOriginalJson = jsonPurchaseInfo;
		m_sSignature = signature;
		m_sSku = json.getString("productId");
		m_sToken = json.optString("purchaseToken");
		m_bAutoRenewing = json.optBoolean("autoRenewing");
	}

	public String getItemType()
	{
		return m_sItemType;
	}

	public String getSku()
	{
		return m_sSku;
	}

	public String getToken()
	{
		return m_sToken;
	}

	public boolean isAutoRenewing()
	{
		return m_bAutoRenewing;
	}

	public String getOriginalJson()
	{
		return m_sOriginalJson;
	}

	public String getSignature()
	{
		return m_sSignature;
	}

	public boolean HasBeenSentToPlaza()
	{
		return m_bSentToPlaza;
	}

	public void SentToPlaza()
	{
		m_bSentToPlaza = true;
	}

	@Override
	public String toString()
	{
		return "Purchase(" + m_sItemType + "): " + m_sOriginalJson;
	}
}
