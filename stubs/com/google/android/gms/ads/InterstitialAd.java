// Stand-in for the AdMob SDK's interstitial ad. Nothing is fetched: a load completes on the main
// looper (posted) with onAdLoaded; show() of a loaded ad uses it up and then, posted, closes it
// with onAdClosed. Unit id and last request are readable.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd
{
	private String m_sAdUnitId;
	private AdListener m_Listener;
	private AdRequest m_LastRequest;
	private boolean m_bLoaded;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
		m_sAdUnitId = adUnitId;
	}

	public String getAdUnitId()
	{
		return m_sAdUnitId;
	}

	public void setAdListener(AdListener listener)
	{
		m_Listener = listener;
	}

	/** The request of the latest loadAd, or null if none was made. */
	public AdRequest getLastRequest()
	{
		return m_LastRequest;
	}

	public void loadAd(AdRequest request)
	{
		m_LastRequest = request;
		post(new Runnable()
		{
			public void run()
			{
				m_bLoaded = true;
				if (m_Listener != null) m_Listener.onAdLoaded();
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
		post(new Runnable()
		{
			public void run()
			{
				if (m_Listener != null) m_Listener.onAdClosed();
			}
		});
	}

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
