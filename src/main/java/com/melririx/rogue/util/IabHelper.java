/*
 * Wraps the AIDL billing service in listener-based methods. startSetup binds once and, on
 * connection, probes which kinds of billing are supported, storing flags that later calls check
 * before any binder call. The single-operation rule is kept by the m_sAsyncOp slot: StartAsync
 * claims it under the object's lock and throws if it is taken, and EndAsync frees it and carries
 * out any disposal that disposeWhenFinished deferred. No listener is called once the helper is
 * disposed.
 */
package com.melririx.rogue.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Client of the Play Store's in-app billing service (version 3, API 5 for replacing
 * subscriptions). One asynchronous operation runs at a time; a purchase flow lasts until
 * handleActivityResult. Queries and consumes run on a worker thread and report on the main
 * looper. No public key is used: purchase signatures are left to the server to check.
 */
public class IabHelper
{
	// Play billing service response codes
	public static final int BILLING_OK = 0;
	public static final int BILLING_USER_CANCELED = 1;
	public static final int BILLING_UNAVAILABLE = 3;
	// IabHelper's own codes
	public static final int ERR_REMOTE_EXCEPTION = -1001;
	public static final int ERR_BAD_RESPONSE = -1002;
	public static final int ERR_SEND_INTENT_FAILED = -1004;
	public static final int ERR_USER_CANCELLED = -1005;
	public static final int ERR_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int ERR_MISSING_TOKEN = -1007;
	public static final int ERR_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int ERR_INVALID_CONSUMPTION = -1010;
	public static final int ERR_SUBSCRIPTION_UPDATE_NOT_AVAILABLE = -1011;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// Keys of the service's Bundles and of the purchase screen's result Intent
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String BUY_INTENT = "BUY_INTENT";
	static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener
	{
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/** Thrown when an operation starts while another one is still running. */
	public static class IabAsyncInProgressException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public IabAsyncInProgressException(String message)
		{
			super(message);
		}
	}

	private final Context					m_Context;
	/**
	 * Worker-thread results are posted through this handler, so they reach listeners on the main
	 * thread whichever thread built the helper.
	 */
	private final Handler					m_MainHandler = new Handler(Looper.getMainLooper());
	private boolean							m_bDebug = false;
	private String							m_sTag = "IabHelper";
	private ServiceConnection				m_Connection;
	/**
	 * Connection callbacks set and clear this field while worker threads read it, and each
	 * operation copies it to a local once, so a disconnect in mid-call does not swap the service
	 * under that call.
	 */
	private volatile IInAppBillingService	m_Service;
	private volatile boolean				m_bSetupDone = false;
	private volatile boolean				m_bDisposed = false;
	private boolean							m_bSubscriptions = false;
	private boolean							m_bSubscriptionUpdates = false;
	private String							m_sAsyncOp = null;		// running operation, null when none
	/**
	 * disposeWhenFinished sets this while an operation runs, and EndAsync then performs the
	 * disposal.
	 */
	private boolean							m_bDisposeAfterAsync = false;
	/**
	 * These are saved when the purchase screen opens, so handleActivityResult can match the
	 * request code and tag the purchase with its item type.
	 */
	private int								m_nRequestCode;
	private String							m_sPurchaseType;
	private OnIabPurchaseFinishedListener	m_PurchaseListener;		// set while the purchase screen is up

	/** base64Key is the app's public key; it is not used, as signatures are checked by the server. */
	public IabHelper(Context context, String base64Key)
	{
		// The application context is used for binding; when it is null, the context passed in is
		// used instead.
		Context app = context.getApplicationContext();
		m_Context = app != null ? app : context;
	}

	public void enableDebugLogging(boolean enable, String tag)
	{
		m_bDebug = enable;
		// A null tag keeps the current tag.
		if (tag != null)
			m_sTag = tag;
	}

	public boolean subscriptionsSupported()
	{
		return m_bSubscriptions;
	}

	/** Binds to the billing service; the listener hears once whether billing can be used. */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// A helper is set up at most once: m_Connection stays set after the first call, and
		// disposal sets m_bDisposed, so a second call fails at once.
		if (m_bDisposed || m_Connection != null)
			throw new IllegalStateException("IabHelper set up twice or after disposal");
		Debug("Starting set-up.");
		m_Connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// A connection that arrives after disposal is dropped without telling the
				// listener.
				if (m_bDisposed)
					return;
				// After a successful set-up, a later reconnection only replaces the binder and
				// does not call the listener again.
				if (m_bSetupDone)
				{
					// reconnected after the service went away
					m_Service = IInAppBillingService.Stub.asInterface(binder);
					return;
				}
				listener.onIabSetupFinished(Connected(IInAppBillingService.Stub.asInterface(binder)));
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				Debug("Billing service disconnected.");
				// Operations that start while the service is null report NotSetUp until a
				// reconnection restores it.
				m_Service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits the bind to the Play Store app, so no other app that answers
		// this action receives the connection.
		intent.setPackage("com.android.vending");
		boolean bBound;
		try
		{
			// When the bind returns false or throws SecurityException, the listener hears right
			// here, on the caller's thread, that billing is unavailable.
			bBound = m_Context.bindService(intent, m_Connection, Context.BIND_AUTO_CREATE);
		}
		catch (SecurityException e)
		{
			bBound = false;
		}
		if (!bBound)
			listener.onIabSetupFinished(Unavailable());
	}

	private IabResult Connected(IInAppBillingService service)
	{
		if (service == null)
			return Unavailable();
		String pkg = m_Context.getPackageName();
		try
		{
			// Version 3 in-app support is required. Subscriptions are probed at version 3, and
			// replacement at version 5 only when subscriptions work; e.g. responses 0, 0 and 3
			// give m_bSubscriptions true and m_bSubscriptionUpdates false.
			int response = service.isBillingSupported(3, pkg, ITEM_TYPE_INAPP);
			if (response != BILLING_OK)
				return new IabResult(response, "In-app billing version 3 is not supported.");
			m_bSubscriptions = service.isBillingSupported(3, pkg, ITEM_TYPE_SUBS) == BILLING_OK;
			m_bSubscriptionUpdates = m_bSubscriptions && service.isBillingSupported(5, pkg, ITEM_TYPE_SUBS) == BILLING_OK;
		}
		catch (RemoteException e)
		{
			return new IabResult(ERR_REMOTE_EXCEPTION, "RemoteException during set-up.");
		}
		// The service and the done flag are set only after every probe has succeeded, so after a
		// failed probe later operations report NotSetUp.
		m_Service = service;
		m_bSetupDone = true;
		Debug("Set-up done. Subscriptions: " + m_bSubscriptions + ", replacing: " + m_bSubscriptionUpdates);
		return new IabResult(BILLING_OK, "Set-up successful.");
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException
	{
		// This is shorthand for a one-off in-app item that replaces no subscriptions.
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, null, requestCode, listener, extraData);
	}

	/** Shows the Play Store's purchase screen; a non-empty oldSkus are replaced by this subscription. */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException
	{
		// The slot is claimed before any check, so every failure path below must reach EndAsync.
		// If the helper is disposed or busy, this throws before anything else happens.
		StartAsync("purchase of " + sku);
		IInAppBillingService service = m_Service;
		boolean bReplace = oldSkus != null && !oldSkus.isEmpty();
		IabResult result;
		if (!m_bSetupDone || service == null)
			result = NotSetUp();
		else if (ITEM_TYPE_SUBS.equals(itemType) && !m_bSubscriptions)
			result = new IabResult(ERR_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
		else if (bReplace && !m_bSubscriptionUpdates)
			result = new IabResult(ERR_SUBSCRIPTION_UPDATE_NOT_AVAILABLE, "Replacing subscriptions is not available.");
		else
		{
			try
			{
				String pkg = m_Context.getPackageName();
				// Replacing old skus uses the version 5 call, and a plain purchase uses the
				// version 3 call.
				Bundle bundle = bReplace
						? service.getBuyIntentToReplaceSkus(5, pkg, oldSkus, sku, itemType, extraData)
						: service.getBuyIntent(3, pkg, sku, itemType, extraData);
				// A null bundle counts as a bad response; otherwise ResponseCode reads a missing
				// RESPONSE_CODE as success.
				int response = bundle == null ? ERR_BAD_RESPONSE : ResponseCode(bundle.get(RESPONSE_CODE));
				PendingIntent pending = bundle == null ? null : (PendingIntent)bundle.getParcelable(BUY_INTENT);
				if (response != BILLING_OK)
					result = new IabResult(response, "Unable to buy " + sku + ".");
				else if (pending == null)
					result = new IabResult(ERR_BAD_RESPONSE, "No buy intent for " + sku + ".");
				else
				{
					// The fields are stored only after the screen has started, so a failed launch
					// leaves no pending listener. On success the slot stays claimed until
					// handleActivityResult.
					act.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					m_nRequestCode = requestCode;
					m_sPurchaseType = itemType;
					m_PurchaseListener = listener;
					return;
				}
			}
			catch (IntentSender.SendIntentException e)
			{
				result = new IabResult(ERR_SEND_INTENT_FAILED, "Failed to send the buy intent for " + sku + ".");
			}
			catch (RemoteException e)
			{
				result = new IabResult(ERR_REMOTE_EXCEPTION, "RemoteException buying " + sku + ".");
			}
		}
		Debug("Purchase failed: " + result);
		EndAsync();
		// A disposed helper still ends the operation but calls no listener.
		if (!m_bDisposed)
			listener.onIabPurchaseFinished(result, null);
	}

	/** Takes the purchase screen's result; false when requestCode is not the running purchase's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results with another request code, or with no purchase pending, are left to the caller.
		// The listener is cleared before anything else, so a repeated result is not handled twice.
		if (m_PurchaseListener == null || requestCode != m_nRequestCode)
			return false;
		OnIabPurchaseFinishedListener listener = m_PurchaseListener;
		m_PurchaseListener = null;
		Bundle extras = data == null ? null : data.getExtras();
		// With no extras there is no response code, which counts as success and leaves resultCode
		// to decide.
		int response = extras == null ? BILLING_OK : ResponseCode(extras.get(RESPONSE_CODE));
		Purchase purchase = null;
		IabResult result;
		// Cancellation is checked first, so RESULT_CANCELED wins over any response code; RESULT_OK
		// with response 1 is also treated as a cancel.
		if (resultCode == Activity.RESULT_CANCELED || response == BILLING_USER_CANCELED)
			result = new IabResult(ERR_USER_CANCELLED, "The user cancelled the purchase.");
		else if (resultCode != Activity.RESULT_OK)
			result = new IabResult(ERR_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result " + resultCode + ".");
		else if (response != BILLING_OK)
			result = new IabResult(response, "The purchase failed.");
		else
		{
			String json = data == null ? null : data.getStringExtra(PURCHASE_DATA);
			String signature = data == null ? null : data.getStringExtra(DATA_SIGNATURE);
			// Failure is the default, and only readable purchase JSON that comes with a signature
			// turns it into success.
			result = new IabResult(ERR_BAD_RESPONSE, "The purchase result holds no purchase.");
			if (json != null && signature != null)
			{
				try
				{
					// The purchase takes the item type saved at launch, because the result does
					// not carry it.
					purchase = new Purchase(m_sPurchaseType, json, signature);
					result = new IabResult(BILLING_OK, "Purchase successful.");
				}
				catch (JSONException e)
				{
					result = new IabResult(ERR_BAD_RESPONSE, "Unreadable purchase data.");
				}
			}
		}
		Debug("Purchase finished: " + result);
		// EndAsync runs before the listener, so the listener can start a new operation, such as a
		// consume, straight away.
		EndAsync();
		if (!m_bDisposed)
			listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Gets the owned in-app items and subscriptions, page by page. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
	{
		StartAsync("inventory query");
		// The binder calls block, so they run on a new thread. StartAsync has already run on the
		// caller's thread, so a busy helper throws there rather than on the worker.
		new Thread(() ->
		{
			final Inventory inventory = new Inventory();
			final IabResult result = QueryAll(inventory);
			// The inventory goes to the listener only on success; on failure the listener receives
			// null.
			Deliver(() -> listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null));
		}, "IabHelper").start();
	}

	private IabResult QueryAll(Inventory inventory)
	{
		IInAppBillingService service = m_Service;
		if (!m_bSetupDone || service == null)
			return NotSetUp();
		try
		{
			int response = QueryPurchases(service, inventory, ITEM_TYPE_INAPP);
			// Subscriptions are queried only when the in-app query returned OK and subscriptions
			// are supported, and the first failing code is the one returned.
			if (response == BILLING_OK && m_bSubscriptions)
				response = QueryPurchases(service, inventory, ITEM_TYPE_SUBS);
			if (response != BILLING_OK)
				return new IabResult(response, "Error querying owned items.");
		}
		catch (RemoteException e)
		{
			return new IabResult(ERR_REMOTE_EXCEPTION, "RemoteException querying owned items.");
		}
		catch (JSONException e)
		{
			return new IabResult(ERR_BAD_RESPONSE, "Unreadable owned item.");
		}
		return new IabResult(BILLING_OK, "Inventory refreshed.");
	}

	private int QueryPurchases(IInAppBillingService service, Inventory inventory, String type) throws RemoteException, JSONException
	{
		String token = null;
		// Each page's continuation token fetches the next page, starting from null. A missing or
		// empty token ends the loop.
		do
		{
			Bundle bundle = service.getPurchases(3, m_Context.getPackageName(), type, token);
			if (bundle == null)
				return ERR_BAD_RESPONSE;
			int response = ResponseCode(bundle.get(RESPONSE_CODE));
			if (response != BILLING_OK)
				return response;
			ArrayList<String> data = bundle.getStringArrayList(PURCHASE_DATA_LIST);
			ArrayList<String> signatures = bundle.getStringArrayList(SIGNATURE_LIST);
			// Data and signatures are paired by index, so lists of unequal length, e.g. 3 and 2,
			// reject the whole page.
			if (data == null || signatures == null || data.size() != signatures.size())
				return ERR_BAD_RESPONSE;
			for (int i = 0; i < data.size(); i++)
				inventory.addPurchase(new Purchase(type, data.get(i), signatures.get(i)));
			token = bundle.getString(CONTINUATION_TOKEN);
			Debug("Owned " + type + ": " + data.size() + (token != null ? ", more follow" : ""));
		}
		while (token != null && token.length() > 0);
		return BILLING_OK;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException
	{
		ConsumeAll(Collections.singletonList(purchase), listener, null);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) throws IabAsyncInProgressException
	{
		ConsumeAll(purchases, null, listener);
	}

	private void ConsumeAll(List<Purchase> purchases, final OnConsumeFinishedListener single,
			final OnConsumeMultiFinishedListener multi) throws IabAsyncInProgressException
	{
		StartAsync("consume");
		// The list is copied, so later changes to the caller's list do not reach the worker.
		final List<Purchase> list = new ArrayList<Purchase>(purchases);
		new Thread(() ->
		{
			final List<IabResult> results = new ArrayList<IabResult>();
			// Purchases are consumed in turn, and a failure is recorded while the rest still run,
			// so results line up with the list index for index.
			for (Purchase purchase : list)
				results.add(Consume(purchase));
			Deliver(() ->
			{
				// Each call gives only one of the two listeners; the single form reports its one
				// purchase.
				if (single != null)
					single.onConsumeFinished(list.get(0), results.get(0));
				if (multi != null)
					multi.onConsumeMultiFinished(list, results);
			});
		}, "IabHelper").start();
	}

	private IabResult Consume(Purchase purchase)
	{
		IInAppBillingService service = m_Service;
		String sku = purchase.getSku();
		if (!m_bSetupDone || service == null)
			return NotSetUp();
		// Only in-app items can be consumed, so subscriptions are rejected before any binder call.
		if (!ITEM_TYPE_INAPP.equals(purchase.getItemType()))
			return new IabResult(ERR_INVALID_CONSUMPTION, "Subscription " + sku + " can't be consumed.");
		String token = purchase.getToken();
		if (token == null || token.length() == 0)
			return new IabResult(ERR_MISSING_TOKEN, "No purchase token for " + sku + ".");
		try
		{
			int response = service.consumePurchase(3, m_Context.getPackageName(), token);
			Debug("Consume " + sku + ": " + response);
			return new IabResult(response, (response == BILLING_OK ? "Consumed " : "Error consuming ") + sku + ".");
		}
		catch (RemoteException e)
		{
			return new IabResult(ERR_REMOTE_EXCEPTION, "RemoteException consuming " + sku + ".");
		}
	}

	/** Unbinds from the service now, or once the running operation ends. */
	public synchronized void disposeWhenFinished()
	{
		// This runs under the object's lock, so it cannot race StartAsync or EndAsync over the
		// slot.
		if (m_sAsyncOp == null)
			Dispose();
		else
		{
			Debug("Disposing after " + m_sAsyncOp + ".");
			m_bDisposeAfterAsync = true;
		}
	}

	private void Dispose()
	{
		Debug("Disposing.");
		// m_bDisposed is set first, so operations that finish later on other threads stop calling
		// listeners.
		m_bDisposed = true;
		m_bSetupDone = false;
		m_Service = null;
		m_PurchaseListener = null;
		if (m_Connection != null)
		{
			try
			{
				m_Context.unbindService(m_Connection);
			}
			catch (IllegalArgumentException e)
			{
				// was never bound
			}
			m_Connection = null;
		}
	}

	private synchronized void StartAsync(String op) throws IabAsyncInProgressException
	{
		if (m_bDisposed)
			throw new IllegalStateException("IabHelper was disposed of");
		if (m_sAsyncOp != null)
			throw new IabAsyncInProgressException("Can't start " + op + " while " + m_sAsyncOp + " is in progress.");
		m_sAsyncOp = op;
		Debug("Starting " + op + ".");
	}

	private synchronized void EndAsync()
	{
		Debug("Ending " + m_sAsyncOp + ".");
		m_sAsyncOp = null;
		// A deferred disposal happens here, after the slot is freed, so it waits for the running
		// operation to end.
		if (m_bDisposeAfterAsync)
			Dispose();
	}

	/** On the main looper: ends the running operation, then reports unless disposed of. */
	private void Deliver(final Runnable report)
	{
		m_MainHandler.post(() ->
		{
			// The slot is freed on the main thread before the report runs, so the listener may
			// start a new operation at once.
			EndAsync();
			if (!m_bDisposed)
				report.run();
		});
	}

	/** The service leaves RESPONSE_CODE out when all went well; it may come as an int or a long. */
	private static int ResponseCode(Object value)
	{
		if (value == null)
			return BILLING_OK;
		// Integer and Long are both Numbers, so e.g. a Long 7 gives 7.
		if (value instanceof Number)
			return ((Number)value).intValue();
		// A value of any other type counts as a bad response.
		return ERR_BAD_RESPONSE;
	}

	private static IabResult Unavailable()
	{
		// Unavailable and NotSetUp share the service's billing-unavailable code, so callers can
		// tell them apart only by the message.
		return new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device.");
	}

	private static IabResult NotSetUp()
	{
		return new IabResult(BILLING_UNAVAILABLE, "Billing is not set up.");
	}

	private void Debug(String message)
	{
		if (m_bDebug)
			Log.d(m_sTag, "[IabHelper] " + message);
	}
}
