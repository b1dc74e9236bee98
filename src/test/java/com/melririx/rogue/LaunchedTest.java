package com.melririx.rogue;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.melririx.backgammon_thd.Backgammon;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches Backgammon as the device would, with the Play billing stand-in bound, and reads back
 * what the engine stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedTest {
	
	protected PlayBillingStandIn m_PlayStore;
	protected ActivityController<Backgammon> m_Controller;
	protected Backgammon m_Activity;
	
	@Before
	public void Launch() {
		ShadowLog.clear();
		m_PlayStore = new PlayBillingStandIn(RuntimeEnvironment.getApplication());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), m_PlayStore);
		m_Controller = Robolectric.buildActivity(Backgammon.class);
		m_Activity = m_Controller.get();
		BeforeCreate(m_Activity);
		m_Controller.setup();
		Idle();
	}
	
	protected void BeforeCreate(Backgammon activity) {
	}
	
	/** Runs what is due on the main looper, a frame included. */
	protected static void Idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
	
	protected static void WaitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(5)) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Idle();
		}
	}
	
	/** What the engine stand-in received, one entry a call, oldest first. */
	protected static List<String> Engine() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
			calls.add(item.msg);
		return calls;
	}
	
}
