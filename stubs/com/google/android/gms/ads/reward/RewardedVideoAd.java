// Stand-in for the AdMob SDK's rewarded video ad (got from MobileAds). Nothing is fetched: a
// load completes on the main looper (posted) with onRewardedVideoAdLoaded; show() of a loaded ad
// then, posted, calls opened, started, onRewarded, closed. The reward is what the ad unit is set
// up to give on the ad server, which here is setReward; until set there is none to give (no
// onRewarded). Unit id, last request and lifecycle state are readable.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd
{
	private RewardedVideoAdListener m_Listener;
	private String m_sAdUnitId;
	private AdRequest m_LastRequest;
	private RewardItem m_Reward;
	private boolean m_bLoaded;
	private boolean m_bPaused;
	private boolean m_bDestroyed;

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener)
	{
		m_Listener = listener;
	}

	/** The ad server's reward for this ad unit. */
	public void setReward(String type, int amount)
	{
		m_Reward = new RewardItem(type, amount);
	}

	public String getAdUnitId()
	{
		return m_sAdUnitId;
	}

	public AdRequest getLastRequest()
	{
		return m_LastRequest;
	}

	public void loadAd(String adUnitId, AdRequest request)
	{
		m_sAdUnitId = adUnitId;
		m_LastRequest = request;
		post(new Runnable()
		{
			public void run()
			{
				if (m_bDestroyed) return;
				m_bLoaded = true;
				if (m_Listener != null) m_Listener.onRewardedVideoAdLoaded();
			}
		});
	}

	public boolean isLoaded()
	{
		return m_bLoaded;
	}

	public void show()
	{
		if (!m_bLoaded) return;
		m_bLoaded = false;
		final RewardItem reward = m_Reward;
		post(new Runnable()
		{
			public void run()
			{
				RewardedVideoAdListener listener = m_Listener;
				if (listener == null) return;
				listener.onRewardedVideoAdOpened();
				listener.onRewardedVideoStarted();
				if (reward != null) listener.onRewarded(reward);
				listener.onRewardedVideoAdClosed();
			}
		});
	}

	public void pause(Context context)
	{
		m_bPaused = true;
	}

	public void resume(Context context)
	{
		m_bPaused = false;
	}

	public void destroy(Context context)
	{
		m_bDestroyed = true;
		m_bLoaded = false;
	}

	public boolean isPaused()
	{
		return m_bPaused;
	}

	public boolean isDestroyed()
	{
		return m_bDestroyed;
	}

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
