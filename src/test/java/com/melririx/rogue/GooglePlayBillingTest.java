/*
 * Runs RogueGooglePlayBilling against m_PlayStore, the in-process billing service LaunchedTest
 * binds. It covers purchase screens, inventory queries, consuming and a device without a Play
 * Store. Purchases reach the engine as "PaymentEvent(android_market, ...)" lines; Paid() pulls the
 * product ids out of their signed data. Inventory queries end asynchronously, so tests wait for
 * m_pInventory to change. Screen() plays a purchase screen by answering the last intent sender
 * request through m_PlayStore and feeding the result to onActivityResult.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayBillingStandIn;
import com.melririx.backgammon_thd.Backgammon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

public class GooglePlayBillingTest extends LaunchedTest {
	
	/**
	 * Prefix of a payment line; JSON with signed_data and signature follows, then ")".
	 */
	private static final String PAID = "PaymentEvent(android_market, PaymentReceived, ";
	/**
	 * Sent in place of starting an operation while a purchase screen is still open.
	 */
	private static final String BUSY = "PaymentEvent(android_market, PaymentError, {\"DisplayMessage\":1, \"ErrorDetail\": \"A purchase operation is in progress.\"})";
	private static final String CANCELLED = "PaymentEvent(android_market, PaymentCancelled, )";
	private static final String FAILED = "PaymentEvent(android_market, PaymentError, )";
	/**
	 * Each entry is split on ":" into sku and item type and bought in m_PlayStore before onCreate,
	 * so the first inventory query already sees it.
	 */
	private String[] m_Owned = {};		// bought before launch, "sku:type"
	private boolean m_bNoPlayStore = false;
	/**
	 * Items per page in m_PlayStore's owned-item answers; small values force continuation pages.
	 */
	private int m_nPageSize = 100;
	
	@Override
	protected void BeforeCreate(Backgammon activity) {
		// Launch() calls this before setup, so these settings are in place when billing binds.
		m_PlayStore.m_nPageSize = m_nPageSize;
		for (String s : m_Owned)
			m_PlayStore.BuyElsewhere(s.split(":")[0], s.split(":")[1]);
		// Registers no service for the billing component, replacing the one Launch() registered,
		// so billing finds no Play Store.
		if (m_bNoPlayStore)
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
					new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), null);
	}
	
	private void Relaunch(String... owned) throws Exception {
		// The old activity is destroyed first, then the test waits for the new one's first
		// inventory query.
		m_Controller.pause().stop().destroy();
		m_Owned = owned;
		Launch();
		WaitFor(() -> Billing().m_pInventory != null);
	}
	
	private RogueGooglePlayBilling Billing() {
		return m_Activity.m_pGooglePlayBilling;
	}
	
	/** Runs action, then waits for the inventory query it starts to end. */
	private void Requery(Runnable action) throws Exception {
		// Compared by identity: a finished query installs a new inventory object.
		Object old = Billing().m_pInventory;
		action.run();
		WaitFor(() -> Billing().m_pInventory != old);
	}
	
	/** Plays the purchase screen last shown and hands its result back to the activity. */
	private void Screen() {
		IntentSenderRequest request = shadowOf(m_Activity).getLastIntentSenderRequest();
		// The pending intent holds the purchase screen intent; m_PlayStore answers it with a
		// result code and fills result.
		Intent screen = shadowOf(((RoboIntentSender)request.intentSender).getPendingIntent()).getSavedIntent();
		Intent result = new Intent();
		shadowOf(m_Activity).callOnActivityResult(request.requestCode, m_PlayStore.Answer(screen, result), result);
	}
	
	private static List<String> Paid() throws Exception {
		List<String> skus = new ArrayList<String>();
		for (String call : Engine())
			if (call.startsWith(PAID))
				skus.add(new JSONObject(new JSONObject(call.substring(PAID.length(), call.length() - 1))
						.getString("signed_data")).getString("productId"));
		return skus;
	}
	
	@Test
	public void GrantedPurchaseReachesTheEngineSigned() throws Exception {
		WaitFor(() -> Billing().m_pInventory != null);
		// With Grant the screen ends in a purchase; screens played without it end in
		// PaymentCancelled.
		m_PlayStore.Grant("coins_100");
		Billing().RequestPurchase("coins_100", "extra");
		Requery(() -> Screen());
		
		// The engine gets api "3", the payload passed to RequestPurchase, and the signed data with
		// the signature m_PlayStore made for it.
		String call = Engine().get(Engine().size() - 1);
		JSONObject json = new JSONObject(call.substring(PAID.length(), call.length() - 1));
		assertEquals("3", json.getString("api"));
		assertEquals("extra", new JSONObject(json.getString("signed_data")).getString("developerPayload"));
		assertEquals(PlayBillingStandIn.Sign(json.getString("signed_data")), json.getString("signature"));
		assertEquals("coins_100", Billing().m_pInventory.getPurchase("coins_100").getSku());
	}
	
	@Test
	public void SetUpInventoryIsSentAndConsumed() throws Exception {
		Relaunch("gems:inapp");
		assertTrue(m_Activity.m_bHasGoogleInAppBilling);
		// An item owned at launch is sent to the engine by ProcessInventoryItem.
		Billing().ProcessInventoryItem();
		assertEquals(Arrays.asList("gems"), Paid());
		
		// Confirming an order whose product id is a consumable consumes it, and the following
		// query drops it from the inventory.
		Billing().ConfirmPurchases(new JSONObject("{\"orders\":[{\"product_id\":\"gems\"}]}"));
		WaitFor(() -> Billing().m_pInventory.getPurchase("gems") == null);
		assertEquals(Arrays.asList("gems"), m_PlayStore.Consumed());
	}
	
	@Test
	public void OneUnsentPurchasePerCallAcrossPages() throws Exception {
		m_nPageSize = 2;
		// With pages of 2, the four owned items span two pages. Each call sends one purchase not
		// yet sent, so four calls send all four in order and the fifth sends nothing.
		Relaunch("a:inapp", "b:inapp", "c:inapp", "m_membership_1__sub:subs");
		for (int i = 0; i < 5; i++)
			Billing().ProcessInventoryItem();
		assertEquals(Arrays.asList("a", "b", "c", "m_membership_1__sub"), Paid());
	}
	
	@Test
	public void UnpaidFlowCancelsAndBlocksOtherOperations() throws Exception {
		Relaunch("gems:inapp");
		// While the first purchase screen is open, the consume and the second purchase each get
		// BUSY.
		Billing().RequestPurchase("coins_100", "");
		Billing().ConsumeItem("gems");
		Billing().RequestPurchase("coins_200", "");
		assertEquals(Arrays.asList(BUSY, BUSY), Engine().subList(Engine().size() - 2, Engine().size()));
		
		// The ungranted screen ends in PaymentCancelled; backing out of the next flow adds a
		// second one.
		Screen();
		Billing().RequestPurchase("coins_200", "");
		shadowOf(m_Activity).callOnActivityResult(3000, Activity.RESULT_CANCELED, null);	// backed out
		assertEquals(2, Collections.frequency(Engine(), CANCELLED));
		// Nothing was bought beyond the launch item and nothing was consumed.
		assertEquals(Arrays.asList("gems"), m_PlayStore.Bought());
		assertTrue(m_PlayStore.Consumed().isEmpty());
	}
	
	@Test
	public void MembershipReplacesOwnedSubscriptionsAndIsNotConsumed() throws Exception {
		Relaunch("gold_membership_1__sub:subs", "gems:inapp");
		m_PlayStore.Grant("gold_membership_2__sub");
		// The engine names the membership without "__sub"; the purchase lands as
		// gold_membership_2__sub and takes the place of gold_membership_1__sub among owned items.
		Billing().RequestPurchase("gold_membership_2", "");
		Requery(() -> Screen());
		assertEquals(Arrays.asList("gems", "gold_membership_2__sub"), m_PlayStore.Owned());
		assertEquals(Arrays.asList("gold_membership_2__sub"), Paid());
		assertTrue(Billing().m_pInventory.getPurchase("gold_membership_2__sub").isAutoRenewing());
		
		// Confirming both orders consumes only the in-app item, and the subscription stays owned.
		Billing().ConfirmPurchases(new JSONObject("{\"orders\":[{\"product_id\":\"gold_membership_2__sub\"},{\"product_id\":\"gems\"}]}"));
		WaitFor(() -> Billing().m_pInventory.getPurchase("gems") == null);
		assertEquals(Arrays.asList("gems"), m_PlayStore.Consumed());
	}
	
	@Test
	public void BroadcastRequeriesAndOwnedItemFails() throws Exception {
		WaitFor(() -> Billing().m_pInventory != null);
		m_PlayStore.BuyElsewhere("gems", "inapp");
		// The PURCHASES_UPDATED broadcast starts a new query that picks up the item bought outside
		// the app.
		Requery(() -> m_Activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED")));
		assertEquals("gems", Billing().m_pInventory.getPurchase("gems").getSku());
		
		// Buying an item already owned fails with an empty PaymentError and also starts a query.
		Requery(() -> Billing().RequestPurchase("gems", ""));
		assertEquals(FAILED, Engine().get(Engine().size() - 1));
	}
	
	@Test
	public void WithoutPlayStoreBillingIsOffAndPurchasesFail() throws Exception {
		// Relaunched by hand: Relaunch waits for an inventory, which never comes without a Play
		// Store.
		m_Controller.pause().stop().destroy();
		m_bNoPlayStore = true;
		Launch();
		assertFalse(m_Activity.m_bHasGoogleInAppBilling);
		Billing().RequestPurchase("coins_100", "");
		assertEquals(FAILED, Engine().get(Engine().size() - 1));
		assertNull(Billing().m_pInventory);
	}
	
}
