/*
 * Uses the Google Mobile Ads SDK to manage three kinds of ad: interstitials kept in a map by
 * target, a single rewarded video instance, and a single banner AdView placed in the activity's
 * AbsoluteLayout. Preload calls create ads and start loading them. Show calls display only ads
 * that are already loaded, and return false otherwise. Banner creation runs the base class's
 * InitPosition and SetAdSize, then picks the largest standard size that fits the requested slot.
 * Outcomes reach the game as AdEvent calls from SDK listeners, and interstitials and rewarded
 * videos start loading again after they are closed.
 */
package com.melririx.rogue;

import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RogueAdMob extends RogueAd {
	
	/**
	 * Keyed by the sTarget passed to PreloadAd, so each target holds at most one interstitial. A
	 * second preload for the same target is ignored, even if its key differs.
	 */
	private Map<String, InterstitialAd> m_pInterstitialAds = null;
	/**
	 * Only one rewarded instance is created. Later PreloadAd calls with isRewarded set are ignored
	 * whatever key they pass.
	 */
	private RewardedVideoAd m_RewardedAd = null;
	
	public RogueAdMob()
	{
		RogueActivity.Log_d("[RogueAdMob]");
	}
	
	public void Init(String sKey, String sValue, String sJniFunction, String sImagePath)
	{
		
	}
	
	/**
	 * Builds targeting from optional JSON fields. If the string is not a valid JSON object, a
	 * plain request with no targeting is returned instead.
	 */
	private AdRequest CreateAdRequestFromJson(String sJsonParameters)
	{
		AdRequest.Builder Builder = new AdRequest.Builder();
		try
		{
			JSONObject JsonObj = new JSONObject(sJsonParameters);
			
			//  DOB
			try
			{
				int nYear = JsonObj.getInt("BirthYear");
				int nMonth = JsonObj.getInt("BirthMonth");
				int nDay = JsonObj.getInt("BirthDay");
				// The month goes to GregorianCalendar unchanged, so the calendar reads it as
				// zero-based (0 is January).
				Calendar Calendar = new GregorianCalendar(nYear, nMonth, nDay);
				Date BirthDate = Calendar.getTime();
				Builder.setBirthday(BirthDate);
			}
			catch(JSONException jsonerr)
			{
				
			}
			
			//  Gender
			if (JsonObj.has("Gender"))
			{
				String sGender = JsonObj.getString("Gender");
				int nGender = AdRequest.GENDER_UNKNOWN;
				// Only "F" or "Female", in any case, maps to female. Any other present value,
				// including "M" or an empty string, maps to male.
				if (sGender.equalsIgnoreCase("F") || sGender.equalsIgnoreCase("Female"))
				{
					nGender = AdRequest.GENDER_FEMALE;
				}
				else
				{
					nGender = AdRequest.GENDER_MALE;
				}
				Builder.setGender(nGender);
			}
			
			//  Keywords
			if (JsonObj.has("KeyWords"))
			{
				String sKeywords = JsonObj.getString("KeyWords");
				// Keywords are split on single spaces, so "rpg dungeon" adds two keywords.
				String []asKeywords =  sKeywords.split(" ");
				for (String sKeyword : asKeywords)
				{
					Builder.addKeyword(sKeyword);
				}
			}
		}
		catch (JSONException e)
		{
			RogueActivity.Log_e( e, "[RogueAdMob.CreateAdRequestFromJson] Exception parsing JSONObject");
			return new AdRequest.Builder().build();
		}
		return Builder.build();
	}
	
	public void PreloadAd(final String sTarget, final String sKey, final String sJsonParameters, boolean isRewarded)
	{
		RogueActivity.Log_d("[RogueAdMob.PreloadAd] Key: %s", sKey);

		if (isRewarded)
		{
			RogueActivity.Log_d("[RogueAdMob.PreloadAd] Calling RewardedVideoAd.loadAd");
			if (m_RewardedAd != null)
			{
				RogueActivity.Log_d("[RogueAdMob.PreloadAd] m_RewardedAd Already created");
			}
			else
			{
				// The rewarded path uses sKey as the ad unit id and ignores sTarget and
				// sJsonParameters. Its requests carry no targeting.
				m_RewardedAd = MobileAds.getRewardedVideoAdInstance(RogueActivity.activity);
				m_RewardedAd.loadAd(sKey, new AdRequest.Builder().build());
				
				m_RewardedAd.setRewardedVideoAdListener( new RewardedVideoAdListener()
				{
					@Override
					public void onRewarded(RewardItem reward)
					{
						RogueActivity.Log_d("[RogueAdMob.PreloadAd] onRewarded key: " + sKey + " currency: " + reward.getType() + "  amount: " + reward.getAmount());
						RogueActivity.activity.AdEvent("IncentiveAdRewarded", "AdMob", sKey, reward.getType(), reward.getAmount());
					}
					
					@Override
					public void onRewardedVideoAdClosed()
					{
						RogueActivity.Log_d("[RogueAdMob.PreloadAd] onRewardedVideoAdClosed");
						
						//  Load the next rewarded ad.
						m_RewardedAd.loadAd(sKey, new AdRequest.Builder().build());
					}

					@Override
					public void onRewardedVideoAdFailedToLoad(int nErrorCode)
					{
						RogueActivity.Log_d("[RogueAdMob.PreloadAd] onRewardedVideoAdFailedToLoad");
					}

					@Override
					public void onRewardedVideoAdLeftApplication()
					{
						RogueActivity.Log_d("[RogueAdMob.PreloadAd] onRewardedVideoAdLeftApplication");
					}

					@Override
					public void onRewardedVideoAdLoaded()
					{
						RogueActivity.Log_d("[RogueAdMob.PreloadAd] onRewardedVideoAdLoaded");
					}

					@Override
					public void onRewardedVideoAdOpened()
					{
						RogueActivity.Log_d("[RogueAdMob.PreloadAd] onRewardedVideoAdOpened");
					}

					@Override
					public void onRewardedVideoStarted()
					{
						RogueActivity.Log_d("[RogueAdMob.PreloadAd] onRewardedVideoStarted");
					}
				});
			}
		}
		else
		{
			//  Check if we already created it
			InterstitialAd pInterstitialAd = GetInterstitialAd(sTarget);
			
			if (null != pInterstitialAd)
			{
				RogueActivity.Log_d("[RogueAdMob.PreloadAd] Already created");
			}
			else
			{
				// The interstitial is put in the map before it loads. Until loading finishes,
				// ShowInterstitialAd finds it but returns false because isLoaded() is false.
				final InterstitialAd InterstitialAd = new InterstitialAd(RogueActivity.activity);
				
				//  Save it
				if (m_pInterstitialAds == null)
				{
					m_pInterstitialAds = new HashMap<String, InterstitialAd>();
				}
				m_pInterstitialAds.put(sTarget, InterstitialAd);
				InterstitialAd.setAdUnitId(sKey);
				InterstitialAd.setAdListener(new AdListener()
				{
					@Override
					public void onAdLoaded()
					{
						RogueActivity.Log_d("[RogueAdMob.PreloadAd] Ad is Loaded");
					}
					
					@Override
					public void onAdClosed()
					{
						RogueActivity.Log_d("[RogueAdMob.PreloadAd] Ad is Closed");
						RogueActivity.activity.AdEvent("InterstitialAdClosed", "AdMob", "", "", 0);
						
						// Reset the Ad
						final InterstitialAd pInterstitialAd = GetInterstitialAd(sTarget);
						
						if (pInterstitialAd != null)
						{
							final AdRequest Request = CreateAdRequestFromJson(sJsonParameters);
							pInterstitialAd.loadAd(Request);
						}
					}
				});
				
				RogueActivity.Log_d("[RogueAdMob.PreloadAd] Calling CreateAdRequestFromJson");
				final AdRequest Request = CreateAdRequestFromJson(sJsonParameters);

				RogueActivity.Log_d("[RogueAdMob.PreloadAd] Calling loadAd");
				InterstitialAd.loadAd(Request);

				RogueActivity.Log_d("[RogueAdMob.PreloadAd] Ad Requested");
			}
		}
	}
	
	private InterstitialAd GetInterstitialAd(String sTarget)
	{
		return m_pInterstitialAds == null ? null : m_pInterstitialAds.get(sTarget);
	}
	
	public boolean ShowInterstitialAd(String sTarget)
	{
		RogueActivity.Log_d("[RogueAdMob.ShowInterstitialAd]");
		
		boolean bAdShown = false;
		InterstitialAd pInterstitialAd = GetInterstitialAd(sTarget);
		if (pInterstitialAd != null)
		{
			if (pInterstitialAd.isLoaded())
			{
				// Show the ad.
				pInterstitialAd.show();
				bAdShown = true;
			}
			else
			{
				RogueActivity.Log_d("[RogueAdMob.ShowInterstitialAd] Interstitial Ad is not loaded");
			}
		}
		else
		{
			RogueActivity.Log_d("[RogueAdMob.ShowInterstitialAd] No InterstitialAd Object");
		}
		
		// Return false if we have not shown the ad.
		return bAdShown;
	}
	
	/**
	 * This only moves or hides an existing banner. It passes an empty target, which is used only
	 * when a view is created, and the caller's id, so m_nAdViewID is not advanced.
	 */
	public void PositionExternalAd(int nId, int nVisibility, int x, int y, int nWidth, int nHeight)
	{
		RogueActivity.Log_d(String.format("[RogueAdMob.PositionExternalAd] x: %d, y: %d, wh: %d x %d\n", x, y, nWidth, nHeight));
		// A freed banner is not made again.
		if (m_pAdView == null) return;
		CreateOrPositionExternalAd(nVisibility, x, y, nWidth, nHeight, "", nId);
	}

	public int CreateExternalAd(int nVisibility, int x, int y, int nWidth, int nHeight, String sTarget)
	{
		RogueActivity.Log_d(String.format("[RogueAdMob.CreateExternalAd] x: %d, y: %d, wh: %d x %d\n", x, y, nWidth, nHeight));
		return CreateOrPositionExternalAd(nVisibility, x, y, nWidth, nHeight, sTarget, -1);
	}
	
	/******************************************************************************************
	 * @fn private int CreateOrPositionExternalAd(int nVisibility, int nX, int nY, int nWidth, int nHeight, String sTarget, int nId)
	 * 
	 * Creates the banner Ad view when nId is -1, otherwise repositions the existing one.
	 * Returns the Ad view id, or 0 on failure.
	 */
	private int CreateOrPositionExternalAd(int nVisibility, int nX, int nY, int nWidth, int nHeight, String sTarget, int nId)
	{
		// InitPosition fills m_nX, m_nY and the dp base size, resolving any Integer.MIN_VALUE
		// argument from the current view or from defaults. Those fields are updated even when this
		// method then returns 0.
		int nResult = 0;
		InitPosition(nVisibility, nX, nY, nWidth, nHeight);
		
		//  Set the banner size if values are valid
		int nAdWidth = 0;
		int nAdHeight = 0;
		AdSize pAdSize = null;
		// The sizes are tried largest first, and MEDIUM_RECTANGLE comes before FULL_BANNER. A 500
		// x 300 dp slot therefore gets a 300 x 250 rectangle, not a 468 x 60 banner. Each
		// threshold is one dp under the ad size, so a slot that truncates to 727 dp still takes a
		// leaderboard. A slot smaller than 319 x 49 dp gets no ad, and 0 is returned.
		if (m_nBaseWidth >= 727 && m_nBaseHeight >= 89)
		{
			pAdSize = AdSize.LEADERBOARD;
			nAdWidth = 728;
			nAdHeight = 90;
			RogueActivity.Log_d("[RogueAdMob.CreateOrPositionExternalAd] AdSize: LEADERBOARD\n");
		}
		else if (m_nBaseWidth >= 299 && m_nBaseHeight >= 249)
		{
			pAdSize = AdSize.MEDIUM_RECTANGLE;
			nAdWidth = 300;
			nAdHeight = 250;
			RogueActivity.Log_d("[RogueAdMob.CreateOrPositionExternalAd] AdSize: MEDIUM_RECTANGLE\n");
		}
		else if (m_nBaseWidth >= 467 && m_nBaseHeight >= 59)
		{
			pAdSize = AdSize.FULL_BANNER;
			nAdWidth = 468;
			nAdHeight = 60;
			RogueActivity.Log_d("[RogueAdMob.CreateOrPositionExternalAd] AdSize: FULL_BANNER\n");
		}
		else if (m_nBaseWidth >= 319 && m_nBaseHeight >= 49)
		{
			pAdSize = AdSize.BANNER;
			nAdWidth = 320;
			nAdHeight = 50;
			RogueActivity.Log_d("[RogueAdMob.CreateOrPositionExternalAd] AdSize: BANNER\n");
		}
		
		if (pAdSize != null)
		{
			//  Set the proper size based on the banner size chosen.
			SetAdSize(nAdWidth, nAdHeight);
			
			//  Add the AdView to the view hierarchy.
			final AbsoluteLayout AbsLayoutView = RogueActivity.activity.m_AbsLayoutViewRef.get();
			
			// When the layout reference yields null, nothing is created or moved and 0 is
			// returned.
			if (AbsLayoutView != null)
			{
				if (m_pAdView == null)
				{
					// The ad unit id and listener are set only here. Later calls keep the first
					// target even if they pass another.
					m_pAdView = new AdView(RogueActivity.activity);
					if (m_pAdView == null) return 0;

					((AdView)m_pAdView).setAdSize(pAdSize);
					((AdView)m_pAdView).setAdUnitId(sTarget);
					((AdView)m_pAdView).setAdListener(new AdListener() 
					{
						@Override
						public void onAdLoaded() 
						{
							// Received and failed loads are both reported to the game with empty
							// key and currency fields.
							RogueActivity.activity.AdEvent("AdReceived", "AdMob", "", "", 0);

							if (m_pAdView !=  null)
							{
								m_pAdView.requestLayout();
								m_pAdView.invalidate();
							}
						}

						@Override
						public void onAdFailedToLoad(int nErorCode) 
						{
							RogueActivity.activity.AdEvent("AdFailed", "AdMob", "", "", 0);
						}
					});
					m_pAdView.setLayoutParams(m_pLayoutParams);
					AbsLayoutView.addView(m_pAdView, m_pLayoutParams);
					m_pAdView.setLayoutParams(m_pLayoutParams);				
				}
				else
				{
					m_pAdView.setLayoutParams(m_pLayoutParams);				
					if(nId == -1)
					{
						// A create request that finds an existing view reuses it, moves it and
						// still gets a new id. SetExternalAdData and FreeExternalAd then reject
						// the older id.
						RogueActivity.Log_d("[RogueAdMob.CreateOrPositionExternalAd] Re-using existing ad view\n");
					}
				}
				
				//  0 = hidden, 1 = visible
				if (m_nVisibility == 0)
				{
					// Visibility values other than 0 or 1 leave the view's current visibility
					// unchanged.
					m_pAdView.setVisibility(View.GONE);
				}
				else
				{
					if (m_nVisibility == 1)
					{
						m_pAdView.setVisibility(View.VISIBLE);
					}
				}
		
				//  Refresh the layout
				AbsLayoutView.invalidate();				
				
				//  Set the return id
				if(nId == -1)
				{
					// The ids start at 1, so 0 can mean failure. Only the latest id is accepted by
					// the data and free methods.
					m_nAdViewID += 1;
					RogueActivity.Log_d("[RogueAdMob.CreateOrPositionExternalAd] id: %d\n", m_nAdViewID);
					nId = m_nAdViewID;
				}
			
				nResult = nId;
			}
		}
		return nResult;
	}
	
	public void SetExternalAdData(int nId, String sJsonData)
	{
		// The banner is created without loading. This call, with the current id, sends the first
		// request, using targeting from the JSON.
		if (nId != m_nAdViewID || m_pAdView == null) return;
		
		RogueActivity.Log_d("[RogueAdMob.SetExternalAdData] Calling CreateAdRequestFromJson");
		final AdRequest Request = CreateAdRequestFromJson(sJsonData);

		RogueActivity.Log_d("[RogueAdMob.SetExternalAdData] Calling loadAd");
		((AdView)m_pAdView).loadAd(Request);

		RogueActivity.Log_d("[RogueAdMob.SetExternalAdData] Ad Requested");		
	}

	public void FreeExternalAd(int nId)
	{
		RogueActivity.Log_d("[RogueAdMob.FreeExternalAd] id: %d\n", nId);
		
		// The view is removed and destroyed only while the layout is reachable. Otherwise
		// m_pAdView stays set, and PositionExternalAd can still move it.
		if (nId != m_nAdViewID || m_pAdView == null) return;
		
		//  Remove the view if it exists
		final AbsoluteLayout AbsLayoutView = RogueActivity.activity.m_AbsLayoutViewRef.get();
		if (AbsLayoutView != null)
		{
			AbsLayoutView.removeView(m_pAdView);
			((AdView)m_pAdView).destroy();
			m_pAdView = null;
		}	
	}
	
	public void onDestroy()
	{
		if (m_pAdView != null)
		{
			((AdView)m_pAdView).destroy();
			m_pAdView = null;
		}
		if (m_pInterstitialAds != null)
		{
			// Interstitials are released by dropping the map. No method is called on them, and a
			// later PreloadAd builds a new map.
			m_pInterstitialAds = null;
		}
		if (m_RewardedAd != null)
		{
			m_RewardedAd.destroy(RogueActivity.activity);
			m_RewardedAd = null;
		}
	}
	
	public void onPause()
	{
		if (m_pAdView != null)
		{
			((AdView)m_pAdView).pause();
		}
		if (m_RewardedAd != null)
		{
			m_RewardedAd.pause(RogueActivity.activity);
		}
	}
	
	public void onResume()
	{
		if (m_pAdView != null)
		{
			((AdView)m_pAdView).resume();
		}
		if (m_RewardedAd != null)
		{
			m_RewardedAd.resume(RogueActivity.activity);
		}
	}
	
	public boolean ShowIncentiveAd(String sTarget, String sJsonParameters)
	{
		boolean bAdShown = false;
		// Unlike the interstitial path, this takes no target, and it uses the single rewarded
		// instance that PreloadAd created with isRewarded set.
		if (m_RewardedAd.isLoaded())
		{
			RogueActivity.Log_d("[RogueAdMob.ShowIncentiveAd] Show");
			m_RewardedAd.show();
			bAdShown = true;
		}
		else
		{
			RogueActivity.Log_d("[RogueAdMob.ShowIncentiveAd] Ad Not Loaded");
		}
		return bAdShown;
	}
}
