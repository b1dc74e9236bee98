// Stand-in for the AdMob SDK's banner view. Nothing is fetched: a load completes on the main
// looper (posted) with onAdLoaded. Size, unit id, last request and lifecycle state are readable.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View
{
	private AdSize m_AdSize;
	private String m_sAdUnitId;
	private AdListener m_Listener;
	private AdRequest m_LastRequest;
	private boolean m_bPaused;
	private boolean m_bDestroyed;

	public AdView(Context context)
	{
		super(context);
	}

	public void setAdSize(AdSize adSize)
	{
		m_AdSize = adSize;
	}

	public AdSize getAdSize()
	{
		return m_AdSize;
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
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (!m_bDestroyed && m_Listener != null) m_Listener.onAdLoaded();
			}
		});
	}

	public void pause()
	{
		m_bPaused = true;
	}

	public void resume()
	{
		m_bPaused = false;
	}

	public void destroy()
	{
		m_bDestroyed = true;
	}

	public boolean isPaused()
	{
		return m_bPaused;
	}

	public boolean isDestroyed()
	{
		return m_bDestroyed;
	}
}
