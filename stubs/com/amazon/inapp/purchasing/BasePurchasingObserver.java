// Stand-in for the Amazon in-app purchasing SDK's observer base: the app extends it and registers
// it with PurchasingManager.registerObserver; the stand-in answers through these callbacks.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver
{
	final Context m_Context;

	public BasePurchasingObserver(Context context)
	{
		m_Context = context;
	}

	public abstract void onSdkAvailable(boolean isSandboxMode);
	public abstract void onGetUserIdResponse(GetUserIdResponse response);
	public abstract void onItemDataResponse(ItemDataResponse response);
	public abstract void onPurchaseResponse(PurchaseResponse response);
	public abstract void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
