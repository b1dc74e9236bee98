package com.melririx.rogue;

import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * Base for an ad provider. It tracks one banner's position and size in screen pixels and in
 * device-independent pixels.
 */
public abstract class RogueAd {

	/** The view that shows the ad. */
	protected View m_pAdView = null;
	
	/**
	 * Id of the most recently created banner; 0 means none has been created yet.
	 */
	protected int	m_nAdViewID = 0;
	
	//  Position and size of the Ad in screen pixels.
	protected int m_nWidth;
	protected int m_nHeight;
	protected int m_nX;
	protected int m_nY;
	
	//  0 = hidden, 1 = visible
	protected int m_nVisibility;
	
	//  Size of the Ad in device independent pixels.
	protected int	m_nBaseWidth;
	/**
	 * These are derived from m_nWidth and m_nHeight by dividing by the density scale, with the
	 * result truncated.
	 */
	protected int	m_nBaseHeight;
	
	//  The LayoutParams object with the current position of the Ad object
	protected AbsoluteLayout.LayoutParams m_pLayoutParams;
	
	public abstract void Init(String sType, String sValue, String sJniFunction, String sImagePath);
	
	public abstract void PreloadAd(String sTarget, String sKey, String sJsonParameters, boolean isIncentive);
	
	public abstract boolean ShowInterstitialAd(String sTarget);
	public abstract boolean ShowIncentiveAd(String sKey, String sJsonParameters);
	
	public abstract int CreateExternalAd(int nVisibilty, int x, int y, int nWidth, int nHeight, String sTarget);
	public abstract void SetExternalAdData(int nId, String sJsonParameters);
	public abstract void PositionExternalAd(int nId, int nVisibilty, int x, int y, int nWidth, int nHeight);
	public abstract void FreeExternalAd(int nId);
	
	public abstract void onDestroy();
	public abstract void onPause();
	public abstract void onResume();

	/**
	 * Integer.MIN_VALUE in any argument means "not given". It keeps the existing view's value, or
	 * uses a default if no view exists yet. This must run before SetAdSize, because it resets m_nX
	 * and m_nY, which SetAdSize adds to.
	 */
	protected void InitPosition(int nVisibility, int nX, int nY, int nWidth, int nHeight)
	{
		int nAdX = nX;
		int nAdY = nY;
		int nAdWidth = nWidth;
		int nAdHeight = nHeight;
		int nAdVisibility = nVisibility;
		
		//  Update variables then override them if we'll use defaults
		if(m_pAdView != null){
			
			//  Cast to be able to use LayoutParams function
			AbsoluteLayout.LayoutParams LayoutParams = (AbsoluteLayout.LayoutParams) m_pAdView.getLayoutParams();
			
			//  If the Ad gets called with uninitialized variables, then we use the current value for the ad
			if(nX == Integer.MIN_VALUE){
				// The existing view's layout params are assumed to be AbsoluteLayout params,
				// because the cast above requires it.
				nAdX = LayoutParams.x;
			}
			if(nY == Integer.MIN_VALUE){
				nAdY = LayoutParams.y;
			}
			if(nWidth == Integer.MIN_VALUE){
				nAdWidth = LayoutParams.width;
			}
			if(nHeight == Integer.MIN_VALUE){
				nAdHeight = LayoutParams.height;
			}
			
			if(nVisibility == Integer.MIN_VALUE){
				
				//  Set it to Hidden or Visible based on it's current state
				if(m_pAdView.getVisibility() == View.GONE){
					nAdVisibility = 0;
				}
				else
				{
					nAdVisibility = 1;
				}
			}
		}
		else
		{
			//  Set default Ad header size for when they are not defined
			final int nDefaultHeaderWidth 	= (int)(320 * RogueActivity.activity.m_fAndroidScreenDensityScale);
			// The default is 320x50 dp. At a scale of 2.0 that is 640x100 px.
			final int nDefaultHeaderHeight  = (int)(50 * RogueActivity.activity.m_fAndroidScreenDensityScale);
			
	        //  When creating a Ad for the first time, make sure default values
	        //  are used when none were provided
			if(nX == Integer.MIN_VALUE){
				nAdX = 0;
			}
			if(nY == Integer.MIN_VALUE){
				nAdY = 0;
			}
			if(nWidth == Integer.MIN_VALUE){
				nAdWidth = nDefaultHeaderWidth; 
			}
			if(nHeight == Integer.MIN_VALUE){
				nAdHeight = nDefaultHeaderHeight;
			}
			if(nVisibility == Integer.MIN_VALUE){
				nAdVisibility = 1;
			}
		}
		
		//  Set our member variables (the ones used by the functions)
		m_nX 			 = nAdX;
		m_nY 			 = nAdY;
		m_nWidth 		 = nAdWidth;
		m_nHeight 		 = nAdHeight;
		m_nVisibility 	 = nAdVisibility;

		//  Convert the size to device independent pixels
		m_nBaseWidth 	 = (int)(m_nWidth/RogueActivity.activity.m_fAndroidScreenDensityScale);
		// Example: 640 px at a scale of 2.0 gives 320 dp. Truncation can lose up to one dp.
		m_nBaseHeight	 = (int)(m_nHeight/RogueActivity.activity.m_fAndroidScreenDensityScale);
		
		RogueActivity.Log_d("[RogueAd.InitPosition] x: %d y: %d   BaseSize: %d x %d\n", 
				m_nX, m_nY, m_nBaseWidth, m_nBaseHeight);
	}
	
	////////////////////////////////////////////////////////////////////////
	///  @fn protected void SetAdSize(int nWidth, int nHeight)
	///  
	///  Sets the size of the Ad in device independent pixels and centers
	///  it within the base width and base height set by InitPosition.
	/////////////////////////////////////////////////////////////////////// 
	protected void SetAdSize(int nWidth, int nHeight)
	{
		//  Find how much to offset the Ad by to center it. 
		int nBaseOffsetX = (int)((m_nBaseWidth - nWidth)/2*RogueActivity.activity.m_fAndroidScreenDensityScale);
		// The division is integer division, done before scaling. For example, a base of 360 dp and
		// an ad of 320 dp gives 20 dp, which at a scale of 2.0 is 40 px. A base one dp short gives
		// -1/2, which is 0, so there is no shift.
		int nBaseOffsetY = (int)((m_nBaseHeight - nHeight)/2*RogueActivity.activity.m_fAndroidScreenDensityScale);
		
		// These offsets add to the position set by InitPosition, so calling SetAdSize twice
		// without it would shift the ad twice.
		m_nX += nBaseOffsetX;
		m_nY += nBaseOffsetY;
		m_nWidth = (int)(nWidth * RogueActivity.activity.m_fAndroidScreenDensityScale);
		m_nHeight = (int)(nHeight * RogueActivity.activity.m_fAndroidScreenDensityScale);
		
		//  Change the parameter settings of the layout to move the ad
		m_pLayoutParams = new AbsoluteLayout.LayoutParams(m_nWidth, m_nHeight, m_nX, m_nY);
		
		RogueActivity.Log_d("[RogueAd.SetAdSize] LayoutParams: (%d, %d) %d x %d", 
				m_nX, m_nY, m_nWidth, m_nHeight);
	}
}
