// STAND-IN for the Play Store's in-app billing service interface (IInAppBillingService.aidl,
// billing version 3, with the API 5 call for replacing subscriptions). Only the calls the app
// makes; Stub hands back the local object (a same-process stand-in: no Parcel proxy).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Bundle keys: RESPONSE_CODE (int), BUY_INTENT (PendingIntent), INAPP_PURCHASE_ITEM_LIST,
 * INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST (ArrayList&lt;String&gt;),
 * INAPP_CONTINUATION_TOKEN (String). The purchase screen's result Intent carries RESPONSE_CODE,
 * INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE. Response codes: 0 OK, 1 user canceled,
 * 3 billing unavailable, 4 item unavailable, 5 developer error, 6 error, 7 item already owned,
 * 8 item not owned.
 */
public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
			String type, String developerPayload) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder)
		{
			if (binder == null)
				return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService)local : null;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
