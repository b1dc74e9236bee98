/*
 * Robolectric tests of the Amazon store observer and the two Firebase services. They check the
 * strings each one pushes to the engine, read through Engine(), and the notifications it posts.
 * The activity is launched with the Amazon store enabled. Settle waits for the store's launch
 * requests and for queued background work, and only then does a test feed responses or messages
 * straight into the callbacks. The tests expect purchase responses to be held until a user-id
 * response arrives, and token events to reach the engine only while the activity lives.
 */
package com.melririx.rogue;

import static org.junit.Assert.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.melririx.backgammon_thd.Backgammon;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class StoreAndPushTest extends LaunchedTest
{
	@Override
	protected void BeforeCreate(Backgammon activity)
	{
		// Set before onCreate, since Settle expects the launch to find an Amazon user and store a
		// purchase-updates offset.
		activity.m_bEnableAmazonInAppStore = true;
	}

	private SharedPreferences UserPrefs()
	{
		// Preferences named after the current Amazon user id; the tests read the offset and
		// per-request catalog names here.
		return m_Activity.getSharedPreferences(m_Activity.getCurrentAmazonUser(), Context.MODE_PRIVATE);
	}

	private static List<String> Events(String sPrefix)
	{
		List<String> l = Engine();
		// Filters the list Engine() returns in place, so that list must be modifiable.
		l.removeIf(s -> !s.startsWith(sPrefix));
		return l;
	}

	/** Waits for the store's launch requests, then for the background tasks queued before now. */
	private void Settle() throws Exception
	{
		WaitFor(() -> m_Activity.getCurrentAmazonUser() != null && UserPrefs().contains("offset"));
		// A one-element array, because the anonymous task can capture only an effectively final
		// variable yet must set the flag.
		final boolean[] done = { false };
		// An empty task. AsyncTask.execute runs tasks one at a time by default, so its
		// onPostExecute comes after tasks queued earlier.
		new AsyncTask<Void, Void, Void>()
		{
			protected Void doInBackground(Void... v)
			{
				return null;
			}

			protected void onPostExecute(Void v)
			{
				done[0] = true;
			}
		}.execute();
		WaitFor(() -> done[0]);
	}

	private PurchaseResponse Purchase(String sUser, PurchaseRequestStatus status)
	{
		// Request id r1 matches the r1_Catalog key in the first test; the receipt is a consumable
		// with no subscription period.
		return new PurchaseResponse("r1", sUser, new Receipt("sku.gold", Item.ItemType.CONSUMABLE, null, "tok"), status);
	}

	@Test
	public void AmazonFindsTheUserUpdatesFromTheStoredOffsetAndReportsPurchases() throws Exception
	{
		Settle();
		assertTrue(m_Activity.m_bHasAmazonInAppBilling);
		String user = m_Activity.getCurrentAmazonUser();
		UserPrefs().edit().putString("offset", "page-7").putString("r1_Catalog", "gold").commit();
		AmazonPurchasingObserver store = new AmazonPurchasingObserver(m_Activity);
		// One response per status, four in all, with SUCCESSFUL first in enum order.
		for (PurchaseRequestStatus s : PurchaseRequestStatus.values())
			store.onPurchaseResponse(Purchase(user, s));
		Settle();
		// Nothing is reported before a user-id response, even once background work has settled.
		assertEquals(0, Events("PaymentEvent").size());
		PurchasingManager.initiateGetUserIdRequest();
		WaitFor(() -> Events("PaymentEvent").size() == 4);
		assertEquals("page-7", UserPrefs().getString("offset", null));
		List<String> events = Events("PaymentEvent");
		String sReceived = "PaymentEvent(amazon_appstore, PaymentReceived, ", sError = "PaymentEvent(amazon_appstore, PaymentError, )";
		assertTrue(events.get(0).startsWith(sReceived));
		assertEquals(Collections.nCopies(3, sError), events.subList(1, 4));
		// Strips the prefix and the closing parenthesis to leave the JSON; the four-space indent
		// checked next shows it is pretty-printed.
		String json = events.get(0).substring(sReceived.length(), events.get(0).length() - 1);
		assertTrue(json.contains("\n    \"sku\": \"sku.gold\""));
		JSONObject o = new JSONObject(json);
		// catalog comes from the r1_Catalog preference; offer_name is empty.
		assertEquals(Arrays.asList("gold", "", "r1", user, "tok", "CONSUMABLE"), Arrays.asList(o.getString("catalog"),
				o.getString("offer_name"), o.getString("request_id"), o.getString("user_id"), o.getString("purchase_token"),
				o.getString("item_type")));
	}

	@Test
	public void AmazonUpdatesForAnotherUserAreDroppedYetFlushTheQueue() throws Exception
	{
		Settle();
		AmazonPurchasingObserver store = new AmazonPurchasingObserver(m_Activity);
		store.onPurchaseResponse(Purchase(m_Activity.getCurrentAmazonUser(), PurchaseRequestStatus.FAILED));
		// An updates response for a different user, carrying offset page-9.
		store.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("u1", "someone-else",
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, Collections.<Receipt>emptySet(),
				Collections.<String>emptySet(), Offset.fromString("page-9"), false));
		WaitFor(() -> Events("PaymentEvent").size() == 1);
		// The stored offset keeps its launch value BEGINNING rather than page-9, yet the held
		// FAILED purchase was still reported as one event.
		assertEquals(Offset.BEGINNING.toString(), UserPrefs().getString("offset", null));
	}

	@Test
	public void TokenRefreshReachesTheEngineOnlyWhileTheActivityLives()
	{
		RogueFirebaseInstanceIDService service = Robolectric.setupService(RogueFirebaseInstanceIDService.class);
		service.onTokenRefresh();
		Idle();
		// The event carries whatever token FirebaseInstanceId returns when the check runs.
		List<String> expected = Arrays.asList("FirebaseCloudMessagingEvent(token_refresh, " + FirebaseInstanceId.getInstance().getToken() + ")");
		assertEquals(expected, Events("Firebase"));
		// Once the activity is destroyed, a second refresh must add no event.
		m_Controller.pause().stop().destroy();
		service.onTokenRefresh();
		Idle();
		assertEquals(expected, Events("Firebase"));
	}

	private static RemoteMessage Message(String sAlwaysShow, String sBody)
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("game", "7");
		data.put("always_show", sAlwaysShow);
		// A null body gives a data-only message.
		return new RemoteMessage("sender", data, sBody == null ? null : new RemoteMessage.Notification("Title", sBody, null, null, null));
	}

	@Test
	public void DataIsQueuedAsJsonUnlessAlwaysShowWithABodyMakesANotification() throws Exception
	{
		RogueFirebaseMessagingService service = Robolectric.setupService(RogueFirebaseMessagingService.class);
		// "yes" is not read as always-show and "1" comes without a body, so both go to the engine
		// as JSON and no notification is posted.
		service.onMessageReceived(Message("yes", "Your move"));
		service.onMessageReceived(Message("1", null));
		Idle();
		List<String> events = Events("Firebase");
		assertEquals(2, events.size());
		for (String e : events)
		{
			// The JSON is indented by four spaces, so the first key follows a newline.
			assertTrue(e, e.startsWith("FirebaseCloudMessagingEvent(message, {\n    \""));
			assertEquals("7", new JSONObject(e.substring(e.indexOf("{"), e.length() - 1)).getString("game"));
		}
		NotificationManager nm = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, Shadows.shadowOf(nm).size());

		// "TRUE" with a body makes a notification instead of an event; tapping it opens Backgammon
		// with the game id as an extra.
		service.onMessageReceived(Message("TRUE", "Your move"));
		Idle();
		assertEquals(2, Events("Firebase").size());
		Notification n = Shadows.shadowOf(nm).getNotification(0);
		assertEquals("Your move", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent intent = Shadows.shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Backgammon.class.getName(), intent.getComponent().getClassName());
		assertEquals("7", intent.getStringExtra("game"));
		
		// With no activity the notification is still shown.
		m_Controller.pause().stop().destroy();
		// "1" counts as always-show. No Idle is needed: the notification exists once the call
		// returns, again under id 0, replacing the first.
		service.onMessageReceived(Message("1", "Game over"));
		assertEquals("Game over", Shadows.shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
