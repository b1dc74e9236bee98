/*
 * Checks the launched activity's core wiring. It covers the views in the absolute layout, the
 * window data sent to the engine in OnSetView, and virtual resolution and DPI for views that are
 * not DPI aware and on TV. It also covers the soft-keyboard edit box, the audio thread, and how
 * lifecycle calls reach ads and billing. Engine() holds every call since launch, so tests note its
 * size first and read only what follows that mark. BeforeCreate copies a field into the static
 * RogueActivity.m_bDPIAware before onCreate runs, so a test that needs another value sets the
 * field and launches again.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;

import com.melririx.backgammon_thd.Backgammon;
import com.melririx.backgammon_thd.R;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

public class CoreTest extends LaunchedTest {
	
	private boolean m_bDPIAware = true;
	
	@Override
	protected void BeforeCreate(Backgammon activity) {
		RogueActivity.m_bDPIAware = m_bDPIAware;
	}
	
	/**
	 * Takes the last OnSetView call, since a relaunch sends newer data, and strips "OnSetView("
	 * and the closing parenthesis to parse the JSON. It throws if no OnSetView was sent.
	 */
	private static JSONObject LastWindowData() throws Exception {
		String sView = null;
		for (String sCall : Engine())
			if (sCall.startsWith("OnSetView("))
				sView = sCall;
		return new JSONObject(sView.substring("OnSetView(".length(), sView.length() - 1));
	}
	
	/**
	 * Returns a view over the fresh list Engine() built, holding the calls from index nStart on.
	 */
	private List<String> EngineSince(int nStart) {
		List<String> calls = Engine();
		return calls.subList(nStart, calls.size());
	}
	
	@Test
	public void LaunchBuildsTheViewsAndTellsTheEngine() throws Exception {
		AbsoluteLayout layout = m_Activity.m_AbsLayoutViewRef.get();
		assertSame(m_Activity.findViewById(R.id.mainLayout), layout);
		// The surface view is the layout's first child and the edit box its second.
		assertSame(m_Activity.m_SurfaceView, layout.getChildAt(0));
		assertSame(m_Activity.m_EditTextBox, layout.getChildAt(1));
		assertTrue(m_Activity.m_pAd instanceof RogueAdMob);
		assertNotNull(m_Activity.m_pGooglePlayBilling);
		// Launching creates a "Data" folder under the app's data directory.
		assertTrue(new File(m_Activity.getApplicationInfo().dataDir, "Data").isDirectory());
		
		// Robolectric's portrait screen in the landscape game: width and height are swapped.
		JSONObject window = LastWindowData();
		assertEquals(m_Activity.m_SurfaceView.m_sUID, window.getString("UID"));
		assertEquals(470, window.getInt("RealWidth"));
		assertEquals(320, window.getInt("RealHeight"));
		assertFalse(window.getBoolean("HasGL"));
	}
	
	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void ScalesAViewThatIsNotDpiAwareToAtLeast480Lines() throws Exception {
		// The @Before launch already ran as DPI aware, so the activity is launched again with the
		// flag off.
		m_bDPIAware = false;
		Launch();
		RogueScaledSurfaceView view = m_Activity.m_SurfaceView;
		
		// 1280x720 at density 2 gives 640x360, raised to 480 lines: 853 rounded up to 854.
		JSONObject window = LastWindowData();
		assertEquals(1280, window.getInt("RealWidth"));
		assertEquals(854, window.getInt("VirtualWidth"));
		assertEquals(480, window.getInt("VirtualHeight"));
		// The virtual DPI scale is the density 2 times 480 virtual lines over 720 real ones, about
		// 1.333.
		assertEquals(2.0f * 480 / 720, (float)window.getDouble("VirtualDPIScale"), 1e-4f);
		// LOGICAL maps real pixels to virtual ones, 640 × 854/1280 = 427 and 540 × 480/720 = 360,
		// and REAL maps them back.
		assertEquals(427, view.LOGICALX(640));
		assertEquals(360, view.LOGICALY(540));
		assertEquals(1280, view.REALX(854));
		assertEquals(720, view.REALY(480));
		assertFalse(view.CanChangeDisplayResolutionMode());
		
		assertEquals("Native", view.m_sDisplayResolutionMode);
		// The preferred mode outlives the view: a RogueScaledSurfaceView made afterwards starts in
		// "UHD".
		view.SetPreferredDisplayResolutionMode("UHD");
		assertEquals("UHD", new RogueScaledSurfaceView(m_Activity).m_sDisplayResolutionMode);
	}
	
	@Test
	@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
	public void TiesTvDpiToTheViewHeight() throws Exception {
		// w960dp-h540dp at xhdpi is 1920x1080 px. The virtual height stays 1080, and the DPI scale
		// is 1.5 (240 / 160) rather than the screen's density of 2.
		assertTrue(m_Activity.IsTv());
		JSONObject window = LastWindowData();
		assertEquals(1080, window.getInt("VirtualHeight"));
		assertEquals(240.0, window.getDouble("VirtualXDPI"), 1e-3);
		assertEquals(1.5, window.getDouble("VirtualDPIScale"), 1e-3);
	}
	
	@Test
	public void SoftKeyboardSendsWhatTheUserTypes() {
		OurEditTextBox box = m_Activity.m_EditTextBox;
		InputMethodManager imm = (InputMethodManager)m_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		int nStart = Engine().size();
		// ShowSoftKeyboard posts its work, so the box holds the text and focus only after Idle().
		m_Activity.ShowSoftKeyboard("ab", false);
		Idle();
		assertEquals("ab", box.getText().toString());
		assertTrue(box.hasFocus());
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// Putting the initial text into the box sends nothing to the engine.
		assertTrue(EngineSince(nStart).isEmpty());
		
		box.getText().append("c");
		// Each edit sends the whole text as OnSofttextUpdate and then the selection; only the
		// first two calls are compared.
		assertEquals(List.of("OtherEvent(OnSofttextUpdate:abc)", "OtherEvent(onSelectionChanged:3,3)"),
				EngineSince(nStart).subList(0, 2));
		
		nStart = Engine().size();
		box.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// Enter on a single-line box sends the final text as OnSofttext and hides the keyboard.
		assertEquals(List.of("OtherEvent(OnSofttext:abc)", "OtherEvent(onSelectionChanged:3,3)"), EngineSince(nStart));
		assertFalse(shadowOf(imm).isSoftInputVisible());
		
		// B hides the keyboard and leaves the text alone.
		m_Activity.ShowSoftKeyboard("ab", false);
		Idle();
		nStart = Engine().size();
		assertTrue(box.onKeyDown(KeyEvent.KEYCODE_BUTTON_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)));
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertEquals("ab", box.getText().toString());
		// The hidden box is parked off screen at y -10000.
		assertEquals(-10000, ((AbsoluteLayout.LayoutParams)box.getLayoutParams()).y);
		
		box.clearFocus();
		// Losing focus sends the final text, the selection and then OnSofttextLostFocus.
		assertEquals(List.of("OtherEvent(OnSofttext:ab)", "OtherEvent(onSelectionChanged:2,2)", "OtherEvent(OnSofttextLostFocus)"),
				EngineSince(nStart));
	}
	
	@Test
	public void MultiLineBoxKeepsEnterAsText() {
		m_Activity.ShowSoftKeyboard("a", true);
		Idle();
		int nStart = Engine().size();
		m_Activity.m_EditTextBox.getText().append("\n");
		// In a multi-line box a newline is just an edit, sent as OnSofttextUpdate; in a
		// single-line box it submits the text as OnSofttext.
		assertEquals("OtherEvent(OnSofttextUpdate:a\n)", EngineSince(nStart).get(0));
		
		m_Activity.ShowSoftKeyboard("a", false);
		Idle();
		nStart = Engine().size();
		m_Activity.m_EditTextBox.getText().append("\n");
		assertEquals("OtherEvent(OnSofttext:a\n)", EngineSince(nStart).get(0));
	}
	
	@Test
	public void AudioThreadPullsSamplesUntilStopped() throws Exception {
		RogueAudioTrack.Start();
		// Start runs a thread that calls RenderAudio on the engine; a second Start only logs under
		// the "Backgammon" tag.
		WaitFor(() -> Engine().stream().anyMatch(s -> s.startsWith("RenderAudio(")));
		RogueAudioTrack.Start();
		assertTrue(ShadowLog.getLogsForTag("Backgammon").stream().anyMatch(l -> l.msg.equals("[RogueAudioTrack] Start - Already running!")));
		RogueAudioTrack.Stop();
		assertFalse(RogueAudioTrack.s_bRunning);
		// Once Stop has cleared s_bRunning, no further engine calls arrive within 50 ms.
		int nCalls = Engine().size();
		Thread.sleep(50);
		assertEquals(nCalls, Engine().size());
	}
	
	@Test
	public void LifecycleReachesAdsAndBilling() {
		RogueAdMob ad = (RogueAdMob)m_Activity.m_pAd;
		// A banner is created so that pausing and resuming can be observed on its AdView.
		ad.CreateExternalAd(1, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, "banner");
		com.google.android.gms.ads.AdView view = (com.google.android.gms.ads.AdView)ad.m_pAdView;
		m_Controller.pause();
		assertTrue(view.isPaused());
		m_Controller.resume();
		assertFalse(view.isPaused());
		// The billing object is kept before destroy, because destroy clears its m_pHelper and the
		// static RogueActivity.activity.
		RogueGooglePlayBilling billing = m_Activity.m_pGooglePlayBilling;
		m_Controller.pause().stop().destroy();
		assertTrue(view.isDestroyed());
		assertEquals(null, billing.m_pHelper);
		assertEquals(null, RogueActivity.activity);
	}
	
}
