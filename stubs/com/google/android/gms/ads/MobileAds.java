// Stand-in for the AdMob SDK's entry point: one rewarded video ad per context.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.Map;
import java.util.WeakHashMap;

public final class MobileAds
{
	private static final Map<Context, RewardedVideoAd> s_RewardedAds = new WeakHashMap<Context, RewardedVideoAd>();

	private MobileAds()
	{
	}

	/** The same instance for the same context until it is destroyed. */
	public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context)
	{
		RewardedVideoAd ad = s_RewardedAds.get(context);
		if (ad == null || ad.isDestroyed())
		{
			ad = new RewardedVideoAd();
			s_RewardedAds.put(context, ad);
		}
		return ad;
	}
}
