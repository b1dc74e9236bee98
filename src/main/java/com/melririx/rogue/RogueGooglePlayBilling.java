package com.melririx.rogue;

import android.content.Intent;
import android.content.IntentFilter;

import com.melririx.rogue.util.IabBroadcastReceiver;
import com.melririx.rogue.util.IabHelper;
import com.melririx.rogue.util.IabResult;
import com.melririx.rogue.util.Inventory;
import com.melririx.rogue.util.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges IabHelper and the game. Purchases are added to a local inventory, sent to the plaza
 * through PaymentEvent, and consumed once the server returns its orders. Every callback returns
 * early once dispose() has set m_pHelper to null.
 */
public class RogueGooglePlayBilling implements IabBroadcastReceiver.IabBroadcastListener,
		IabHelper.OnConsumeFinishedListener,
		IabHelper.OnConsumeMultiFinishedListener,
		IabHelper.OnIabPurchaseFinishedListener,
		IabHelper.OnIabSetupFinishedListener,
		IabHelper.QueryInventoryFinishedListener
{
	
	IabHelper 				m_pHelper;
	/**
	 * Stays null until the first successful inventory query. Each later success replaces it as a
	 * whole, and a failed query keeps the previous one.
	 */
	Inventory				m_pInventory;
	IabBroadcastReceiver 	mBroadcastReceiver;
			
	public RogueGooglePlayBilling()
	{
		RogueActivity.Log_d("[RogueGooglePlayBilling] Created");
		// Create the helper, passing it our context and no public key
		m_pHelper = new IabHelper(RogueActivity.activity, null);
		m_pHelper.enableDebugLogging(RogueActivity.ALLOW_OUTPUT_DEBUG_STRING, RogueActivity.m_sLogTag);
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		m_pHelper.startSetup(this);
	}
	
	
	//Parse a JSONObject response from the server, get its orders, and consume them
	public void ConfirmPurchases(JSONObject jsonOrders)
	{
		// A reply that has no "orders" key consumes nothing.
		if (!jsonOrders.has("orders"))
		{
			RogueActivity.Log_d("[RogueGooglePlayBilling.ConfirmPurchases] ERROR response from Server (response ok, but no orders)");
		}
		else
		{
			// If parsing stops partway, the product ids gathered before the bad entry are still
			// consumed below. An empty array still reaches ConsumeItems.
			ArrayList<String>	strlProductIds = new ArrayList<String>();
			try
			{
				JSONArray jsonOrdersArray = jsonOrders.getJSONArray("orders");
				for (int i=0; i < jsonOrdersArray.length(); i++)
				{
					JSONObject jsonOrder = jsonOrdersArray.getJSONObject(i);
					strlProductIds.add(jsonOrder.getString("product_id"));
				}
			}
			catch (JSONException e)
			{
				RogueActivity.Log_e(e, "[RogueGooglePlayBilling.ConfirmPurchases] Exception reading JSONObject");
			}
			ConsumeItems(strlProductIds);
		}
	}
	
	public void ConsumeItem(String productId)
	{
		RogueActivity.Log_d("[RogueGooglePlayBilling] ConsumeItem %s", productId);
		
		// Requests made before the first successful query are only logged and dropped.
		if (m_pInventory == null)
		{
			RogueActivity.Log_d("[RogueGooglePlayBilling] ConsumeItem: NO INVENTORY");			
		}
		else
		{
			Purchase purchase = m_pInventory.getPurchase(productId);
			
			if (purchase == null)
			{
				RogueActivity.Log_d("[RogueGooglePlayBilling] ConsumeItem %s NOT FOUND in Inventory", productId);
			}
			else
			{
				try
				{
					//the purchase is erased from the inventory in onConsumeFinished
					m_pHelper.consumeAsync(purchase, this);
				}
				catch (IabHelper.IabAsyncInProgressException e)
				{
					RogueActivity.Log_e(e, "[RogueGooglePlayBilling] Exception consuming item");
					ReportInProgressError();
				}
			}
		}
	}	
	
	public void ConsumeItems(ArrayList<String> productIds)
	{
		RogueActivity.Log_d("[RogueGooglePlayBilling] ConsumeItems: " + productIds);
		
		// Ids missing from the inventory are skipped one by one. consumeAsync is still called when
		// none remain.
		if (m_pInventory == null)
		{
			RogueActivity.Log_d("[RogueGooglePlayBilling] ConsumeItems: NO INVENTORY");
		}
		else
		{
			ArrayList<Purchase> strlPurchases = new ArrayList<Purchase>();
			
			for (String productId : productIds)
			{
				Purchase purchase = m_pInventory.getPurchase(productId);
				if (purchase == null)
				{
					RogueActivity.Log_d("[RogueGooglePlayBilling] ConsumeItems, item %s NOT FOUND in Inventory", productId);
				}
				else if (!purchase.isAutoRenewing())
				{
					//auto-renewing purchases are not consumed
					strlPurchases.add(purchase);
				}
			}
			
			try
			{
				m_pHelper.consumeAsync(strlPurchases, this);
			}
			catch (IabHelper.IabAsyncInProgressException e)
			{
				RogueActivity.Log_e(e, "[RogueGooglePlayBilling] Exception consuming item");
				ReportInProgressError();
			}
		}
	}	
	
	
	public void OnPurchaseSucceeded(Purchase purchase)
	{
		//add purchase to inventory
		if (m_pInventory != null)
			m_pInventory.addPurchase(purchase);
		QueryInventory();
		SendPurchaseToPlaza(purchase);
	}
	
	
	//sends the first inventory purchase that hasn't been sent to plaza yet
	public void ProcessInventoryItem()
	{
		// Sends at most one purchase per call, so callers repeat the call to drain the inventory.
		if (m_pInventory == null) { return; }
		if (!m_pInventory.hasPurchases()) { return; }
		
		Iterator<Purchase> purchases = m_pInventory.getAllPurchases().iterator();
		while (purchases.hasNext())
		{
			Purchase purchase = purchases.next();
			if (!purchase.HasBeenSentToPlaza())
			{
				SendPurchaseToPlaza(purchase);
				break; //process just one purchase at a time
			}
		}
	}
	
	
	// Starts an asynchronous query of the items and subscriptions we own
	void QueryInventory()
	{
		RogueActivity.Log_d("[RogueGooglePlayBilling] Querying inventory.");
		try
		{
			m_pHelper.queryInventoryAsync(this);
		}
		catch (IabHelper.IabAsyncInProgressException e)
		{
			RogueActivity.Log_e(e, "[RogueGooglePlayBilling] Exception querying inventory");
			ReportInProgressError();
		}
	}
	
	
	void ReportInProgressError()
	{
		// This error is shown to the user because IabHelper allows only one async operation at a
		// time.
		RogueActivity.activity.PaymentEvent("android_market", "PaymentError", "{\"DisplayMessage\":1, \"ErrorDetail\": \"A purchase operation is in progress.\"}");		
	}
	
	
	public void RequestPurchase(String productId, String extra)
	{
		RogueActivity.Log_d("[RogueGooglePlayBilling] RequestPurchase(%s, %s)", productId, extra);

		//substitute subscription product id
		if (m_pHelper.subscriptionsSupported() && productId.contains("_membership_") && !productId.endsWith("__sub"))
		{
			productId += "__sub";
			RogueActivity.Log_d("[RogueGooglePlayBilling] RequestPurchase: substituted subscription (%s)", productId);
		}
		
		try
		{
			if (productId.endsWith("__sub"))
			{
				//create a list of the skus of other active subscriptions
				List <String> 	strlSkus = null;
				// Stays null when no other auto-renewing subscription is owned. The null is passed
				// through as is.
				if (m_pInventory != null)
				{
					List<Purchase> 	plistPurchases = m_pInventory.getAllPurchases();
					for (Purchase purch : plistPurchases)
					{
						String sku = purch.getSku();
						//skip the requested sub itself
						if (sku.endsWith("__sub") && purch.isAutoRenewing() && !sku.equals(productId))
						{
							if (strlSkus == null)
								strlSkus = new ArrayList<String>();
							strlSkus.add(sku);
						}
					}
				}
				if (strlSkus != null)
					RogueActivity.Log_d("[RogueGooglePlayBilling] strlSkus: %s", strlSkus.toString());
				
				m_pHelper.launchPurchaseFlow(RogueActivity.activity, productId, IabHelper.ITEM_TYPE_SUBS, 
						strlSkus, 3000, this, extra);
			}
			else
			{
				m_pHelper.launchPurchaseFlow(RogueActivity.activity, productId, 3000, this, extra);
			}
		}
		catch (IabHelper.IabAsyncInProgressException e)
		{
			RogueActivity.Log_e(e, "[RogueGooglePlayBilling] Exception making purchase");
			ReportInProgressError();
		}
	}
	
	
	//records the upload to the purchase optimistically, ends processing if anything throws
	public void SendPurchaseToPlaza(Purchase purchase)
	{
		//mark this purchase as having been sent to the plaza
		purchase.SentToPlaza();
		
		try
		{
			JSONObject jsonPlazaPurchase = new JSONObject();
			jsonPlazaPurchase.put("api", "3");
			jsonPlazaPurchase.put("signed_data", purchase.getOriginalJson());
			jsonPlazaPurchase.put("signature", purchase.getSignature());
			// toString(4) pretty-prints with 4-space indents and may itself throw JSONException.
			String strJson = jsonPlazaPurchase.toString(4);
			
			RogueActivity.Log_d("[RogueGooglePlayBilling] SendPurchaseToPlaza: %s", strJson);
	   		RogueActivity.activity.PaymentEvent("android_market", "PaymentReceived", strJson);
		}
		catch (org.json.JSONException e)
		{
			RogueActivity.Log_e(e, "[RogueGooglePlayBilling] Exception generating JSONObject for in app billing");
			RogueActivity.activity.PaymentEvent("android_market", "PaymentError", "");
		}
	}
	
	
	public void dispose()
	{
		if (m_pHelper != null)
		{
			m_pHelper.disposeWhenFinished();
			// Nulling the helper is the signal every listener checks before doing anything.
			m_pHelper = null;
		}
	}
	
	
	//forwards activity results to IabHelper
	public boolean  handleActivityResult(int requestCode, int resultCode, Intent data)
	{
	    if (m_pHelper == null)
	    	return false;
	    return m_pHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	
	// Callback for when a consume is finished
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result)
	{
	    RogueActivity.Log_d("[RogueGooglePlayBilling] Consume finished. Purchase: " + purchase + ", result: " + result);

	    // if we were disposed of in the meantime, quit.
	    if (m_pHelper == null) return;
	    if (m_pInventory == null) return;

	    if (result.isSuccess())
	    {
	    	// The local copy is removed only on success, so a failed consume can be tried again.
	    	m_pInventory.erasePurchase(purchase.getSku());
	    }
	}
	
	
	// Callback for when a consume multi is finished
	@Override
	public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
	{
	    RogueActivity.Log_d("[RogueGooglePlayBilling] ConsumeMulti finished. Purchases: " + purchases + ", results: " + results);

	    // if we were disposed of in the meantime, quit.
	    if (m_pHelper == null) return;
	    if (m_pInventory == null) return;

	    // purchases and results are parallel lists: results[pp] belongs to purchases[pp].
	    for (int pp =0; pp < purchases.size(); pp++)
	    {
	    	IabResult 	result   = results.get(pp);
	    	Purchase 	purchase = purchases.get(pp);
	    
	    	if (result.isSuccess())
	    		m_pInventory.erasePurchase(purchase.getSku());
	    }
	}
		

	// Callback for when a purchase is finished
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	{
		RogueActivity.Log_d("[RogueGooglePlayBilling] Purchase finished: " + result + ", purchase: " + purchase);
	    if (m_pHelper == null) return;
	    
	    if (result.isSuccess())
	    {
	        RogueActivity.Log_d("[RogueGooglePlayBilling] Purchase successful.");
	        OnPurchaseSucceeded(purchase);
	    }
	    else if (result.getResponse() == IabHelper.ERR_USER_CANCELLED)
	    {
	    	RogueActivity.Log_d("[RogueGooglePlayBilling] Purchase CANCELED.");
	    	RogueActivity.activity.PaymentEvent("android_market", "PaymentCancelled", "");
	    }
	    else
	    {
	    	RogueActivity.Log_d("[RogueGooglePlayBilling] Error purchasing: " + result);
	    	RogueActivity.activity.PaymentEvent("android_market", "PaymentError", "");
	    	// Refreshes the inventory after a failure, in case the item was in fact bought.
	    	QueryInventory(); 
	    }
	}
	
	
	// Callback for when setup is finished
	@Override
	public void onIabSetupFinished(IabResult result)
	{
		RogueActivity.Log_d("[RogueGooglePlayBilling] Setup finished.");
	    if (m_pHelper == null) return;
	    
	    if (!result.isSuccess())
	    {
	        // Problem setting up in-app billing
	    	RogueActivity.activity.SetHasGoogleInAppBilling(false);
	        RogueActivity.Log_d("[RogueGooglePlayBilling] Problem setting up in-app billing: " + result);
	        return;
	    }
	    else
	    {
	    	RogueActivity.activity.SetHasGoogleInAppBilling(true);
	    	
		    // Listen for updated purchases 
			mBroadcastReceiver = new IabBroadcastReceiver(this);
			IntentFilter purchReceivedFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
			RogueActivity.activity.registerReceiver(mBroadcastReceiver, purchReceivedFilter);
	
	        RogueActivity.Log_d("[RogueGooglePlayBilling] Setup successful.");

	        // IAB is fully set up. Now, let's get an inventory of active purchases
	        QueryInventory(); 
	    }
	}
	

	// Listener that's called when we finish querying the items and subscriptions we own
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory)
	{
		RogueActivity.Log_d("[RogueGooglePlayBilling] Query inventory finished.");
	    if (m_pHelper == null)
	    {
	    	return;
	    }
	    
	    // Is it a failure?
	    if (result.isFailure())
	    {
	        RogueActivity.Log_d("[RogueGooglePlayBilling] Failed to query inventory: " + result);
	        return;
	    }
	    
    	RogueActivity.Log_d("[RogueGooglePlayBilling] Query inventory was successful.");

    	m_pInventory = inventory;
        
    	Iterator<Purchase> purchases = m_pInventory.getAllPurchases().iterator();
    	while (purchases.hasNext())
    	{
    		Purchase purchase = purchases.next();
        	RogueActivity.Log_d("[RogueGooglePlayBilling] Inventory Purchase: %s, AutoRenew: %b", 
        			purchase.getSku(), purchase.isAutoRenewing());
    	}
	}
	
	
	//Part of IabBroadcastListener
	@Override
	public void receivedBroadcast()
	{
		// Received a broadcast notification that the inventory of items has changed
		RogueActivity.Log_d("[RogueGooglePlayBilling] received com.android.vending.billing.PURCHASES_UPDATED");
		if (m_pHelper == null) return;
		QueryInventory();
	}
}
