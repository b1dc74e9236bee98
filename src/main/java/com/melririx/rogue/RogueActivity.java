/*
 * Game activity that builds the views, starts the ad and store helpers, and relays keyboard,
 * payment and push-message events to native engine methods. onCreate records the screen density
 * and orientation and creates the data folder, and only then calls the base onCreate. systemInit
 * adds the surface view and an edit box to the layout held by m_AbsLayoutViewRef. Callbacks from
 * stores and messages queue their events under a lock, and the queues are drained on the UI
 * thread. The static activity field points at the live instance from onCreate until onDestroy.
 */
package com.melririx.rogue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.jalnozo.devtech.EglConfigActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The Java side of the game: creates the views, the ad provider and the stores, and carries
 * events between them and the native engine.
 */
public abstract class RogueActivity extends EglConfigActivity {
	
	public static RogueActivity activity = null;
	public static String m_sLogTag = "Rogue";
	public static String m_sPackageName = "";
	/**
	 * This is a compile-time switch for Log_d: when it is false, debug lines are neither formatted
	 * nor logged.
	 */
	public static final boolean ALLOW_OUTPUT_DEBUG_STRING = true;
	
	// Read statically by RogueScaledSurfaceView.
	public static boolean m_bSupportAllOrientations = false;
	public static boolean m_bDPIAware = false;
	public static boolean m_bForceViewScalingOff = false;
	public static int m_nForceViewScalingWidth = 0;
	public static int m_nForceViewScalingHeight = 0;
	
	/**
	 * When set, devices whose smallest width is under 600 dp are locked to portrait; see onCreate.
	 */
	public boolean m_bPortraitOnPhone = false;
	public boolean m_bRequireTegra = false;
	public boolean m_bEnableGoogleInAppStore = false;
	public boolean m_bEnableSamsungInAppStore = false;
	public boolean m_bEnableAmazonInAppStore = false;
	public boolean m_bEnableAmazonAds = false;
	public boolean m_bEnableAdColony = false;
	public boolean m_bEnableOuyaInAppStore = false;
	public boolean m_bWarnSmallScreens = false;
	public boolean m_bHaveOrientationUpdates = false;
	public boolean m_bHaveLocationUpdates = false;
	public String m_sOuyaDeveloperID = "";
	public String m_sOuyaApplicationKey = "";
	public boolean m_bEnableFirebaseCloudMessaging = false;
	public boolean m_bEnableGoogleAnalytics = false;
	public boolean m_bEnableFacebook = false;
	public boolean m_bLaunchHomeOnAbort = false;
	public int m_nR_xml_analytics = 0;
	
	/**
	 * This is the density from DisplayMetrics, e.g. 2.0 on a screen at twice the 160 dpi baseline.
	 */
	public float m_fAndroidScreenDensityScale = 1.0f;
	public boolean m_bAndroidDisplayLandscape = true;
	
	public WeakReference<AbsoluteLayout> m_AbsLayoutViewRef = null;
	public RogueScaledSurfaceView m_SurfaceView = null;
	public OurEditTextBox m_EditTextBox = null;
	public boolean m_bIgnoreSelectionChanges = false;
	public boolean m_bIgnoreEditTextChanges = false;
	public boolean m_bOurEditTextBoxHasFocus = false;
	
	public RogueAd m_pAd = null;
	public RogueGooglePlayBilling m_pGooglePlayBilling = null;
	public boolean m_bHasGoogleInAppBilling = false;
	public boolean m_bHasAmazonInAppBilling = false;
	public boolean m_bAmazonSandboxMode = false;
	/**
	 * It is volatile so that a user set on one thread is seen by reads on other threads.
	 */
	private volatile String m_sCurrentAmazonUser = null;
	
	// Events waiting for the UI thread, each { store, event, json } or { type, data }.
	private final ArrayList<String[]> m_PaymentEvents = new ArrayList<String[]>();
	private final ArrayList<String[]> m_FirebaseEvents = new ArrayList<String[]>();
	
	// Calls into the engine.
	public native void OtherEvent(String sEvent);
	public native void AdEvent(String sEvent, String sProvider, String sKey, String sCurrency, int nAmount);
	public native void PaymentEvent(String sStore, String sEvent, String sJson);
	public native void OnSetView(String sWindowData);
	public native void FirebaseCloudMessagingEvent(String sType, String sData);
	public static native void RenderAudio(short[] samples);
	
	public static void Log_d(String sFormat, Object... args) {
		// With no arguments the format string is logged as it is, so a message that holds a
		// percent sign does not make String.format throw.
		if (ALLOW_OUTPUT_DEBUG_STRING)
			Log.d(m_sLogTag, args.length == 0 ? sFormat : String.format(sFormat, args));
	}
	
	public static void Log_e(Throwable e, String sMessage) {
		Log.e(m_sLogTag, sMessage, e);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		activity = this;
		Log_d("[RogueActivity.onCreate]");
		
		Configuration config = getResources().getConfiguration();
		m_fAndroidScreenDensityScale = getResources().getDisplayMetrics().density;
		// When every orientation is allowed, the current orientation is only recorded, never
		// requested.
		if (m_bSupportAllOrientations)
			m_bAndroidDisplayLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		else {
			// The display is landscape unless a portrait-on-phone build runs on a small screen.
			// For example, with m_bPortraitOnPhone set, smallestScreenWidthDp 411 gives portrait
			// and 800 gives landscape.
			m_bAndroidDisplayLandscape = !(m_bPortraitOnPhone && config.smallestScreenWidthDp < 600);
			setRequestedOrientation(m_bAndroidDisplayLandscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
		// RogueCookieStore writes here.
		new File(getApplicationInfo().dataDir, "Data").mkdirs();
		
		// The base onCreate runs last, so the orientation is already requested and these fields
		// are set before any base-class setup runs.
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected boolean systemInit() {
		// m_AbsLayoutViewRef must already hold a layout at this point; this method only reads it.
		AbsoluteLayout layout = m_AbsLayoutViewRef.get();
		
		m_SurfaceView = new RogueScaledSurfaceView(this);
		// The activity registers as the holder's callback, so its surfaceCreated receives this
		// surface's events.
		m_SurfaceView.getHolder().addCallback(this);
		layout.addView(m_SurfaceView, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
		
		// The edit box sits at -10000,-10000, off screen, so it exists in the layout without being
		// seen. ShowSoftKeyboard moves it to 0,0, and MoveEditTextObjectOffScreen moves it back.
		m_EditTextBox = new OurEditTextBox(this);
		m_EditTextBox.m_Activity = this;
		OurEditTextBoxListener textListener = new OurEditTextBoxListener();
		textListener.m_Activity = this;
		m_EditTextBox.addTextChangedListener(textListener);
		OurEditTextBoxFocusListener focusListener = new OurEditTextBoxFocusListener();
		focusListener.m_Activity = this;
		m_EditTextBox.setOnFocusChangeListener(focusListener);
		layout.addView(m_EditTextBox, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, -10000, -10000));
		
		// An ad provider is always created, while each store is created only when its flag was set
		// before systemInit ran.
		m_pAd = new RogueAdMob();
		if (m_bEnableGoogleInAppStore)
			m_pGooglePlayBilling = new RogueGooglePlayBilling();
		if (m_bEnableAmazonInAppStore)
			PurchasingManager.registerObserver(new AmazonPurchasingObserver(this));
		
		return super.systemInit();
	}
	
	public boolean IsTv() {
		// The type bits are masked out first, because uiMode also carries night-mode bits.
		return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
	}
	
	//----------------------------------------------------------------------------------------
	// Soft keyboard
	
	/**
	 * Called by the engine: puts sText in the edit box without reporting it back, then shows the
	 * keyboard for it.
	 */
	public void ShowSoftKeyboard(final String sText, final boolean bMultiLine) {
		// Views are changed only on the UI thread, so the work is posted there whatever thread the
		// call comes from.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log_d("[RogueActivity.ShowSoftKeyboard] %s", sText);
				// The flags stay raised only across the programmatic setText and setSelection, so
				// text typed afterwards is not ignored.
				m_bIgnoreEditTextChanges = true;
				m_bIgnoreSelectionChanges = true;
				m_EditTextBox.setInputType(InputType.TYPE_CLASS_TEXT | (bMultiLine ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
				m_EditTextBox.setText(sText);
				// This puts the caret after the last character, e.g. at index 5 for "hello".
				m_EditTextBox.setSelection(sText.length());
				m_bIgnoreSelectionChanges = false;
				m_bIgnoreEditTextChanges = false;
				
				// The box is brought on screen at 0,0 before it takes focus and the keyboard is
				// asked for.
				m_EditTextBox.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
				m_EditTextBox.requestFocus();
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(m_EditTextBox, 0);
			}
		});
	}
	
	public void HideSoftKeyboard() {
		Log_d("[RogueActivity.HideSoftKeyboard]");
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(m_EditTextBox.getWindowToken(), 0);
		// Moving the box back off screen keeps it out of sight once the keyboard is gone.
		MoveEditTextObjectOffScreen();
	}
	
	public void MoveEditTextObjectOffScreen() {
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)m_EditTextBox.getLayoutParams();
		// New layout params are set only when the box is not already off screen, which avoids a
		// needless layout pass.
		if (lp.x != -10000 || lp.y != -10000) {
			lp.x = -10000;
			lp.y = -10000;
			m_EditTextBox.setLayoutParams(lp);
		}
	}
	
	//----------------------------------------------------------------------------------------
	// Event queues: each event reaches the engine once, in order, on the UI thread.
	
	private static String[] NextEvent(ArrayList<String[]> queue) {
		// The oldest event is taken under the queue's own lock, so producers on other threads
		// never see a half-removed list; null means the queue is empty.
		synchronized (queue) {
			return queue.isEmpty() ? null : queue.remove(0);
		}
	}
	
	/**
	 * This only queues the event; nothing reaches the engine until ProcessPaymentEvents runs.
	 * sRequestId is only logged.
	 */
	public void QueuePaymentEvent(String sRequestId, String sStore, String sEvent, String sJson) {
		Log_d("[RogueActivity.QueuePaymentEvent] %s %s %s", sRequestId, sStore, sEvent);
		synchronized (m_PaymentEvents) {
			m_PaymentEvents.add(new String[] { sStore, sEvent, sJson });
		}
	}
	
	public void ProcessPaymentEvents() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The loop drains one event at a time until the queue is empty, so events queued
				// during the drain are delivered in the same run. The lock is not held during the
				// native call.
				for (String[] e; (e = NextEvent(m_PaymentEvents)) != null; )
					PaymentEvent(e[0], e[1], e[2]);
			}
		});
	}
	
	public void QueueFirebaseCloudMessagingEvent(String sType, String sData) {
		Log_d("[RogueActivity.QueueFirebaseCloudMessagingEvent] %s", sType);
		synchronized (m_FirebaseEvents) {
			m_FirebaseEvents.add(new String[] { sType, sData });
		}
		// Each queued message schedules its own drain, so a drain that finds the queue already
		// emptied by an earlier one does nothing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (String[] e; (e = NextEvent(m_FirebaseEvents)) != null; )
					FirebaseCloudMessagingEvent(e[0], e[1]);
			}
		});
	}
	
	//----------------------------------------------------------------------------------------
	// Stores
	
	public void SetHasGoogleInAppBilling(boolean bHas) {
		Log_d("[RogueActivity.SetHasGoogleInAppBilling] %b", bHas);
		m_bHasGoogleInAppBilling = bHas;
	}
	
	public void SetHasAmazonInAppBilling(boolean bHas, boolean bSandboxMode) {
		Log_d("[RogueActivity.SetHasAmazonInAppBilling] %b sandbox: %b", bHas, bSandboxMode);
		m_bHasAmazonInAppBilling = bHas;
		m_bAmazonSandboxMode = bSandboxMode;
	}
	
	public void setCurrentAmazonUser(String sUser) {
		m_sCurrentAmazonUser = sUser;
	}
	
	public String getCurrentAmazonUser() {
		return m_sCurrentAmazonUser;
	}
	
	public SharedPreferences getSharedPreferencesForCurrentAmazonUser() {
		// Preferences are kept per user by using the current user id as the file name, so
		// setCurrentAmazonUser must have been called first.
		return getSharedPreferences(m_sCurrentAmazonUser, Context.MODE_PRIVATE);
	}
	
	//----------------------------------------------------------------------------------------
	// Lifecycle
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing sees each result first, and only results it does not claim go to the base class.
		if (m_pGooglePlayBilling == null || !m_pGooglePlayBilling.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The ad provider follows the activity's pause and resume.
		if (m_pAd != null)
			m_pAd.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (m_pAd != null)
			m_pAd.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// The ad provider and billing are released before the base onDestroy runs.
		if (m_pAd != null)
			m_pAd.onDestroy();
		if (m_pGooglePlayBilling != null)
			m_pGooglePlayBilling.dispose();
		super.onDestroy();
		// The field is cleared only if it still points here, because a newer activity may already
		// have replaced it.
		if (activity == this)
			activity = null;
	}
	
}
