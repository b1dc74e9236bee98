// Stand-in for the Amazon in-app purchasing SDK's purchasing manager.
// Nothing is bought here: the user owns no receipts. Each answer is posted to the main looper,
// never delivered inside the call that asked for it.
package com.amazon.inapp.purchasing;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.UUID;

public final class PurchasingManager
{
	private static final String PREFS = "amazon_inapp_standin";
	private static final String USER_ID = "user_id";
	private static BasePurchasingObserver s_Observer;

	private PurchasingManager()
	{
	}

	/** Registers the observer; the SDK then reports that it is available (not sandbox). */
	public static void registerObserver(final BasePurchasingObserver observer)
	{
		s_Observer = observer;
		post(new Runnable()
		{
			public void run()
			{
				observer.onSdkAvailable(false);
			}
		});
	}

	/** Asks for the user id: the one this device's user got the first time. */
	public static String initiateGetUserIdRequest()
	{
		final BasePurchasingObserver observer = s_Observer;
		if (observer == null) return null;
		final String requestId = UUID.randomUUID().toString();
		final String userId = userId(observer);
		post(new Runnable()
		{
			public void run()
			{
				observer.onGetUserIdResponse(new GetUserIdResponse(requestId,
						GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId));
			}
		});
		return requestId;
	}

	/** Asks for purchase updates from the offset: none, the same offset back, no more to come. */
	public static String initiatePurchaseUpdatesRequest(final Offset offset)
	{
		final BasePurchasingObserver observer = s_Observer;
		if (observer == null) return null;
		final String requestId = UUID.randomUUID().toString();
		final String userId = userId(observer);
		post(new Runnable()
		{
			public void run()
			{
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, userId,
						PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
						Collections.<Receipt>emptySet(), Collections.<String>emptySet(), offset, false));
			}
		});
		return requestId;
	}

	private static synchronized String userId(BasePurchasingObserver observer)
	{
		SharedPreferences prefs = observer.m_Context.getSharedPreferences(PREFS, 0);
		String userId = prefs.getString(USER_ID, null);
		if (userId == null)
		{
			userId = "amzn1.account." + UUID.randomUUID().toString();
			prefs.edit().putString(USER_ID, userId).commit();
		}
		return userId;
	}

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
