// STAND-IN for the Play Store's in-app billing service (the device side of IInAppBillingService)
// and its purchase screen. It answers unpaid: nothing is owned and every purchase screen ends
// cancelled, unless a test's own Grant(sku) has said the user will pay for that sku. It keeps
// books of what was granted, bought (and is owned) and consumed. Register it as the device would:
// shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending",
// "com.android.vending.billing.InAppBillingService"), standIn).
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingStandIn extends IInAppBillingService.Stub
{
	public static final int OK = 0;
	public static final int USER_CANCELED = 1;
	public static final int BILLING_UNAVAILABLE = 3;
	public static final int ITEM_UNAVAILABLE = 4;
	public static final int DEVELOPER_ERROR = 5;
	public static final int ERROR = 6;
	public static final int ITEM_ALREADY_OWNED = 7;
	public static final int ITEM_NOT_OWNED = 8;

	/** The purchase screen's Intent (inside BUY_INTENT) and its extras. */
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String EXTRA_SKU = "sku";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_PAYLOAD = "developerPayload";
	public static final String EXTRA_OLD_SKUS = "skusToReplace";

	private static final class Owned
	{
		String	m_sType, m_sJson, m_sSignature, m_sToken;
	}

	private final Context				m_Context;
	private final Set<String>			m_Granted = new HashSet<String>();
	private final Map<String, Owned>	m_Owned = new LinkedHashMap<String, Owned>();	// by sku
	private final List<String>			m_Bought = new ArrayList<String>();
	private final List<String>			m_Consumed = new ArrayList<String>();
	private int							m_nOrders = 0;
	/** Purchases per getPurchases page; more follow through INAPP_CONTINUATION_TOKEN. */
	public volatile int					m_nPageSize = 100;

	public PlayBillingStandIn(Context context)
	{
		m_Context = context;
	}

	/** The user will pay for sku from now on. */
	public synchronized void Grant(String sku)
	{
		m_Granted.add(sku);
	}

	/** A purchase made away from the app (another device): sku is owned at once. */
	public synchronized void BuyElsewhere(String sku, String type)
	{
		Book(sku, type, "", null);
	}

	public synchronized boolean IsOwned(String sku)
	{
		return m_Owned.containsKey(sku);
	}

	/** Owned skus, in the order bought. */
	public synchronized List<String> Owned()
	{
		return new ArrayList<String>(m_Owned.keySet());
	}

	/** Every sku bought, in order, including those consumed or replaced since. */
	public synchronized List<String> Bought()
	{
		return new ArrayList<String>(m_Bought);
	}

	public synchronized List<String> Consumed()
	{
		return new ArrayList<String>(m_Consumed);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion >= 3 && apiVersion <= 5 && IsType(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		return BuyIntent(apiVersion, 3, packageName, null, sku, type, developerPayload);
	}

	@Override
	public synchronized Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
			String type, String developerPayload)
	{
		if (!"subs".equals(type) || oldSkus == null || oldSkus.isEmpty())
			return Response(DEVELOPER_ERROR);
		for (String sku : oldSkus)
			if (!m_Owned.containsKey(sku) || !"subs".equals(m_Owned.get(sku).m_sType))
				return Response(ITEM_NOT_OWNED);
		return BuyIntent(apiVersion, 5, packageName, oldSkus, newSku, type, developerPayload);
	}

	private Bundle BuyIntent(int apiVersion, int minApi, String packageName, List<String> oldSkus, String sku,
			String type, String payload)
	{
		if (apiVersion < minApi || apiVersion > 5 || !m_Context.getPackageName().equals(packageName) || !IsType(type) || sku == null)
			return Response(DEVELOPER_ERROR);
		if (m_Owned.containsKey(sku))
			return Response(ITEM_ALREADY_OWNED);
		Intent screen = new Intent(ACTION_PURCHASE);
		screen.setPackage("com.android.vending");
		screen.putExtra(EXTRA_SKU, sku);
		screen.putExtra(EXTRA_TYPE, type);
		screen.putExtra(EXTRA_PAYLOAD, payload);
		if (oldSkus != null)
			screen.putStringArrayListExtra(EXTRA_OLD_SKUS, new ArrayList<String>(oldSkus));
		Bundle bundle = Response(OK);
		// a request code of its own, so each screen's PendingIntent keeps its own extras
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_Context, ++m_nOrders, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/**
	 * Plays the purchase screen of buyIntent (the Intent inside BUY_INTENT): a granted sku is
	 * bought (replacing the old subscriptions) and result gets RESPONSE_CODE 0, INAPP_PURCHASE_DATA
	 * and INAPP_DATA_SIGNATURE. Returns the screen's activity result code.
	 */
	public synchronized int Answer(Intent buyIntent, Intent result)
	{
		String sku = buyIntent.getStringExtra(EXTRA_SKU);
		if (!m_Granted.contains(sku))
		{
			result.putExtra("RESPONSE_CODE", USER_CANCELED);
			return Activity.RESULT_CANCELED;
		}
		if (m_Owned.containsKey(sku))
		{
			result.putExtra("RESPONSE_CODE", ITEM_ALREADY_OWNED);
			return Activity.RESULT_OK;
		}
		Owned owned = Book(sku, buyIntent.getStringExtra(EXTRA_TYPE), buyIntent.getStringExtra(EXTRA_PAYLOAD),
				buyIntent.getStringArrayListExtra(EXTRA_OLD_SKUS));
		result.putExtra("RESPONSE_CODE", OK);
		result.putExtra("INAPP_PURCHASE_DATA", owned.m_sJson);
		result.putExtra("INAPP_DATA_SIGNATURE", owned.m_sSignature);
		return Activity.RESULT_OK;
	}

	private Owned Book(String sku, String type, String payload, List<String> oldSkus)
	{
		if (oldSkus != null)
			for (String old : oldSkus)
				m_Owned.remove(old);
		Owned owned = new Owned();
		owned.m_sType = type;
		int order = ++m_nOrders;
		owned.m_sToken = "token." + m_Context.getPackageName() + "." + sku + "." + order;
		try
		{
			JSONObject json = new JSONObject();
			json.put("orderId", String.format("GPA.0000-0000-0000-%05d", order));
			json.put("packageName", m_Context.getPackageName());
			json.put("productId", sku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("developerPayload", payload == null ? "" : payload);
			json.put("purchaseToken", owned.m_sToken);
			if ("subs".equals(type))
				json.put("autoRenewing", true);
			owned.m_sJson = json.toString();
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		owned.m_sSignature = Sign(owned.m_sJson);
		m_Owned.put(sku, owned);
		m_Bought.add(sku);
		return owned;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		if (apiVersion < 3 || !m_Context.getPackageName().equals(packageName) || !IsType(type))
			return Response(DEVELOPER_ERROR);
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		int nFirst = continuationToken == null || continuationToken.isEmpty() ? 0 : Integer.parseInt(continuationToken);
		int nIndex = 0;
		boolean bMore = false;
		for (Map.Entry<String, Owned> entry : m_Owned.entrySet())
		{
			if (!type.equals(entry.getValue().m_sType) || nIndex++ < nFirst)
				continue;
			if (skus.size() == m_nPageSize)
			{
				bMore = true;
				break;
			}
			skus.add(entry.getKey());
			data.add(entry.getValue().m_sJson);
			signatures.add(entry.getValue().m_sSignature);
		}
		Bundle bundle = Response(OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		if (bMore)
			bundle.putString("INAPP_CONTINUATION_TOKEN", Integer.toString(nFirst + skus.size()));
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		if (apiVersion < 3 || !m_Context.getPackageName().equals(packageName))
			return DEVELOPER_ERROR;
		for (Map.Entry<String, Owned> entry : m_Owned.entrySet())
		{
			if (entry.getValue().m_sToken.equals(purchaseToken))
			{
				if (!"inapp".equals(entry.getValue().m_sType))
					return DEVELOPER_ERROR;		// subscriptions can't be consumed
				m_Owned.remove(entry.getKey());
				m_Consumed.add(entry.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	/** The stand-in's own signature: Base64 of the SHA-256 digest of the data. */
	public static String Sign(String data)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(digest);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static boolean IsType(String type)
	{
		return "inapp".equals(type) || "subs".equals(type);
	}

	private static Bundle Response(int code)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
