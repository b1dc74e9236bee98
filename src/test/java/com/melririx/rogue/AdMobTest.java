/*
 * Drives RogueAdMob, the activity's ad object, through banners, interstitials and rewarded video,
 * checking the Google ads views it builds and the "AdEvent" lines the engine receives. Each test
 * starts from the activity LaunchedTest launched. Loads only finish once Idle() runs the main
 * looper, so assertions on events or shown ads follow an Idle(). Interstitials are reached by
 * reflection on a private map keyed by target name.
 */
package com.melririx.rogue;

import static org.junit.Assert.*;

import android.widget.AbsoluteLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AdMobTest extends LaunchedTest
{
	/**
	 * Casts m_pAd, so these tests rely on the launched activity having picked the AdMob
	 * implementation.
	 */
	private RogueAdMob Ad()
	{
		return (RogueAdMob)m_Activity.m_pAd;
	}

	/**
	 * Formats the view's absolute-layout params as "x,y wxh" so a placement compares as one
	 * string.
	 */
	private static String Params(AdView view)
	{
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
		return lp.x + "," + lp.y + " " + lp.width + "x" + lp.height;
	}

	/**
	 * Engine() builds a fresh list on each call, so removing the non-ad lines here leaves the log
	 * itself untouched.
	 */
	private static List<String> AdEvents()
	{
		List<String> l = Engine();
		l.removeIf(s -> !s.startsWith("AdEvent"));
		return l;
	}

	/**
	 * Reads the private m_pInterstitialAds map; a target never preloaded gives null.
	 */
	@SuppressWarnings("unchecked")
	private InterstitialAd Interstitial(String sTarget) throws Exception
	{
		Field f = RogueAdMob.class.getDeclaredField("m_pInterstitialAds");
		f.setAccessible(true);
		return ((Map<String, InterstitialAd>)f.get(Ad())).get(sTarget);
	}

	@Test
	public void BannerIsAddedMovedLoadedAndFreed()
	{
		// At scale 1 a pixel is a dp, so the 800x100 slot fits a 728x90 leaderboard, centred:
		// 10+(800-728)/2 = 46 and 20+(100-90)/2 = 25.
		m_Activity.m_fAndroidScreenDensityScale = 1f;
		int id = Ad().CreateExternalAd(1, 10, 20, 800, 100, "banner-unit");
		AdView view = (AdView)Ad().m_pAdView;
		assertEquals(1, id);
		assertSame(m_Activity.m_AbsLayoutViewRef.get(), view.getParent());
		assertSame(AdSize.LEADERBOARD, view.getAdSize());
		assertEquals("banner-unit", view.getAdUnitId());
		assertEquals("46,25 728x90", Params(view));
		// Repositioning puts the given rectangle into the layout params as it is.
		Ad().PositionExternalAd(id, 1, 100, 200, 320, 50);
		assertEquals("100,200 320x50", Params(view));
		Ad().SetExternalAdData(id, "{}");
		Idle();
		// The load started by SetExternalAdData is the only ad event, and it reports AdReceived.
		assertEquals(Arrays.asList("AdEvent(AdReceived, AdMob, , , 0)"), AdEvents());
		Ad().FreeExternalAd(id);
		assertNull(view.getParent());
		assertNull(Ad().m_pAdView);
	}

	@Test
	public void BannerSizeFitsTheBaseLessOneDpAndStaleIdsAreIgnored()
	{
		// 2 px a dp: the base is truncated, e.g. 1455 px -> 727 dp.
		m_Activity.m_fAndroidScreenDensityScale = 2f;
		// Each row is slot width and height in px, then the expected layout size in px, with 0,0
		// meaning no size fits and 0 is returned. At 2 px a dp, 1455x179 is 727x89 dp, and one dp
		// more reaches 728x90. 1453 px gives 726 dp, too narrow, so 468x60 dp (936x120) is taken.
		// 639x99 gives 319x49, which reaches 320x50. 637 px (318 dp) and 97 px (48 dp) stay short
		// even with the extra dp.
		int[][] cases = { { 1455, 179, 1456, 180 }, { 1453, 179, 936, 120 }, { 1000, 520, 600, 500 },
				{ 639, 99, 640, 100 }, { 637, 99, 0, 0 }, { 639, 97, 0, 0 } };
		int id = 0;
		for (int[] c : cases)
		{
			int n = Ad().CreateExternalAd(1, 0, 0, c[0], c[1], "unit");
			// Ids count up only on success, so the four fitting rows get 1 to 4, and the failing
			// rows return 0 without using an id.
			assertEquals(c[2] == 0 ? 0 : ++id, n);
			if (n != 0)
				assertEquals(c[0] + "x" + c[1], c[2] + "x" + c[3], Params((AdView)Ad().m_pAdView).split(" ")[1]);
		}
		// The last successful creation owns m_pAdView; id - 1 names an earlier banner it replaced.
		AdView view = (AdView)Ad().m_pAdView;
		// Data and free calls with that old id leave the current view unrequested and still
		// attached.
		Ad().SetExternalAdData(id - 1, "{}");
		Ad().FreeExternalAd(id - 1);
		Idle();
		assertNull(view.getLastRequest());
		assertNotNull(view.getParent());
	}

	@Test
	public void InterstitialIsTargetedShownOnceLoadedAndReloadedOnClose() throws Exception
	{
		Ad().PreloadAd("menu", "inter-unit",
				"{\"BirthYear\":1990,\"BirthMonth\":0,\"BirthDay\":15,\"Gender\":\"female\",\"KeyWords\":\"dice  board\"}", false);
		// Before Idle() the interstitial has not loaded yet, so showing it fails.
		assertFalse(Ad().ShowInterstitialAd("menu"));
		Idle();
		// The request carries the targeting JSON. The month is zero-based, as in
		// GregorianCalendar. "female" maps to GENDER_FEMALE. Keywords are split on single spaces,
		// so the double space yields an empty keyword.
		AdRequest request = Interstitial("menu").getLastRequest();
		assertEquals(new GregorianCalendar(1990, 0, 15).getTime(), request.getBirthday());
		assertEquals(AdRequest.GENDER_FEMALE, request.getGender());
		assertEquals(Arrays.asList("dice", "", "board"), request.getKeywords());
		// The first show after loading succeeds, and an immediate second show fails.
		assertTrue(Ad().ShowInterstitialAd("menu"));
		assertFalse(Ad().ShowInterstitialAd("menu"));
		Idle();
		// After Idle() the interstitial has closed and reported InterstitialAdClosed, and it is
		// loaded again, so the next show succeeds.
		assertEquals(Arrays.asList("AdEvent(InterstitialAdClosed, AdMob, , , 0)"), AdEvents());
		assertTrue(Ad().ShowInterstitialAd("menu"));
		assertFalse(Ad().ShowInterstitialAd("never-preloaded"));
	}

	@Test
	public void TargetingSkipsMissingFieldsAndBadJsonAndKeepsTheFirstPreload() throws Exception
	{
		// A missing BirthDay leaves the birthday unset. Gender "x" is asserted to give
		// GENDER_MALE. The second preload for "a" does not replace the first.
		Ad().PreloadAd("a", "unit-1", "{\"BirthYear\":1990,\"BirthMonth\":1,\"Gender\":\"x\"}", false);
		Ad().PreloadAd("a", "unit-2", "{\"Gender\":\"F\"}", false);
		Ad().PreloadAd("b", "unit-3", "{\"Gender\":\"F\"", false);
		// There is no Idle() here: PreloadAd has already built and issued each request.
		AdRequest a = Interstitial("a").getLastRequest(), b = Interstitial("b").getLastRequest();
		assertEquals("unit-1", Interstitial("a").getAdUnitId());
		assertNull(a.getBirthday());
		assertEquals(AdRequest.GENDER_MALE, a.getGender());
		// The unclosed JSON for "b" gives no targeting, yet the interstitial is still created and
		// requested.
		assertEquals(AdRequest.GENDER_UNKNOWN, b.getGender());
	}

	@Test
	public void RewardedAdRewardsAndReloadsOnCloseWithTheFirstKey()
	{
		Ad().PreloadAd("", "reward-unit", "{}", true);
		// Nothing is loaded until the looper runs.
		assertFalse(Ad().ShowIncentiveAd("reward-unit", "{}"));
		Idle();
		// The rewarded video ad is one instance per context, so the test sets on it the reward
		// that the next show grants.
		RewardedVideoAd video = MobileAds.getRewardedVideoAdInstance(m_Activity);
		video.setReward("coins", 25);
		assertTrue(Ad().ShowIncentiveAd("reward-unit", "{}"));
		Idle();
		// The event carries the unit id passed to ShowIncentiveAd and the reward's type and
		// amount.
		assertEquals(Arrays.asList("AdEvent(IncentiveAdRewarded, AdMob, reward-unit, coins, 25)"), AdEvents());
		// A second rewarded preload with another unit keeps the first unit on the shared instance,
		// and showing under the new key still succeeds and adds one event.
		Ad().PreloadAd("", "other-unit", "{}", true);
		Idle();
		assertTrue(Ad().ShowIncentiveAd("other-unit", "{}"));
		Idle();
		assertEquals("reward-unit", video.getAdUnitId());
		assertEquals(2, AdEvents().size());
	}
}
