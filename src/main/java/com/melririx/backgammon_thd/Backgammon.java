/*
 * Sets up the shared RogueActivity base for this game. The static block sets the log tag and
 * package name and loads the native library. The constructor sets the feature flags the base
 * reads. systemInit installs the main layout and records its AbsoluteLayout before deferring to
 * the base's own initialisation.
 */
package com.melririx.backgammon_thd;

import android.widget.AbsoluteLayout;

import com.melririx.rogue.RogueActivity;

import java.lang.ref.WeakReference;

public class Backgammon extends RogueActivity {
	
	static {
		m_sLogTag = "Backgammon";
		m_sPackageName = "com.melririx.backgammon_thd";
		System.loadLibrary("Backgammon");
	}
	
	public Backgammon() {
		m_bPortraitOnPhone = false;
		m_bSupportAllOrientations = false;
		m_bDPIAware = true;
		m_bRequireTegra = false;
		m_bEnableGoogleInAppStore = true;
		m_bEnableSamsungInAppStore = false;
		m_bEnableAmazonInAppStore = false;
		m_bEnableAmazonAds = false;
		m_bEnableAdColony = false;
		m_bEnableOuyaInAppStore = false;
		m_bWarnSmallScreens = false;
		m_bHaveOrientationUpdates = false;
		m_bHaveLocationUpdates = false;
				
		m_sOuyaDeveloperID = "YOUR_OUYA_DEVELOPER_ID";
		m_sOuyaApplicationKey = "";

		m_bEnableFirebaseCloudMessaging = true;
		
		m_bForceViewScalingOff = false;
		m_nForceViewScalingWidth = 0;
		m_nForceViewScalingHeight = 0;
		
		m_bEnableGoogleAnalytics = true;
		m_bEnableFacebook = true;
		m_bLaunchHomeOnAbort = true;
		m_nR_xml_analytics = R.xml.analytics;
	}
	
	@Override
	protected boolean systemInit() {
		RogueActivity.Log_d("systemInit");
		
		setContentView(R.layout.main);
		// Held weakly, so this reference alone does not keep the layout alive.
		m_AbsLayoutViewRef = new WeakReference<AbsoluteLayout>((AbsoluteLayout)findViewById(R.id.mainLayout));
		
		return super.systemInit();
	}
	
}
