/*
 * Receives Amazon in-app purchasing callbacks and turns their outcomes into payment events queued
 * on the RogueActivity. SDK availability leads to a user-id request; a successful id makes that
 * user current and starts a purchase-updates request from the offset saved in that user's
 * preferences. Each callback hands its response to a new AsyncTask whose doInBackground does the
 * work. Purchase results are packaged as JSON or error events keyed by request id. Each
 * purchase-updates page saves its offset, asks for the next page while more remain, and then has
 * the activity process the queued payment events.
 */
package com.melririx.rogue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPurchasingObserver extends BasePurchasingObserver {
    private static final String TAG = "AmazonPurchasingObserver";
    private final RogueActivity baseActivity;
    /**
     * Preference key holding the purchase-updates offset as its string form.
     */
    private static final String OFFSET = "offset";
    private static final String START_DATE = "startDate";

    public AmazonPurchasingObserver(RogueActivity baseActivity) {
        super(baseActivity);
        this.baseActivity = baseActivity;
    }

    /**
     * Builds the JSON payload for a successful purchase and queues it as a PaymentReceived event.
     * Three values come from preferences keyed by the request id, so request "abc" reads
     * "abc_UserID", "abc_Catalog" and "abc_OfferName", each defaulting to empty. The rest comes
     * from the receipt.
     */
    private void ProcessReceipt(String id, String userid, Receipt receipt) {      
      SharedPreferences prefs = getSharedPreferencesForCurrentUser();
      String jsonObject = "";
      try
      {
    	   JSONObject purchaseJson = new JSONObject();
    	   purchaseJson.put("plaza_user_id", prefs.getString(String.format("%s_UserID", id), ""));
    	   purchaseJson.put("catalog", prefs.getString(String.format("%s_Catalog", id), ""));
    	   purchaseJson.put("offer_name", prefs.getString(String.format("%s_OfferName", id), ""));
    	   purchaseJson.put("request_id", id);
       	   purchaseJson.put("sku", receipt.getSku());
       	   purchaseJson.put("item_type", receipt.getItemType().toString());
           purchaseJson.put("user_id", userid);
           purchaseJson.put("purchase_token", receipt.getPurchaseToken());
           // Subscription dates are added only when the receipt has a period, and each date only
           // when it is present.
           if (receipt.getSubscriptionPeriod() != null) {
        	   if (receipt.getSubscriptionPeriod().getStartDate() != null) purchaseJson.put("subscription_start_date", receipt.getSubscriptionPeriod().getStartDate().toString());
        	   if (receipt.getSubscriptionPeriod().getEndDate() != null) purchaseJson.put("subscription_end_date", receipt.getSubscriptionPeriod().getEndDate().toString());	   
           }
           // Indented by four spaces; this string is the event payload.
           jsonObject = purchaseJson.toString(4);
      }
      catch (JSONException e)
      {
          // On a JSON failure no event is queued for this request.
          RogueActivity.Log_e(e, "[ProcessPurchaseResponse] Exception generating JSONObject for in app billing");
          return;
      }
        Log.v(TAG, "Successful purchase for request " + id + " receipt: " + receipt.toString());
        baseActivity.QueuePaymentEvent(id, "amazon_appstore", "PaymentReceived", jsonObject);

        printReceipt(receipt);
    }

    /**
     * Delegates to the activity, so the preferences follow whichever user was last made current.
     */
    private SharedPreferences getSharedPreferencesForCurrentUser() {
        return baseActivity.getSharedPreferencesForCurrentAmazonUser();
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
        // Availability and sandbox mode are recorded before the user id is asked for.
        baseActivity.SetHasAmazonInAppBilling(true, isSandboxMode);
        // The reply arrives in onGetUserIdResponse.
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
        Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
        Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
        Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
        // The status is checked in the task rather than here.
        new GetUserIdAsyncTask().execute(getUserIdResponse);
    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        Log.v(TAG, "onItemDataResponse recieved");
        Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
        Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
        new ItemDataAsyncTask().execute(itemDataResponse);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        Log.v(TAG, "onPurchaseResponse recieved");
        Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
        new PurchaseAsyncTask().execute(purchaseResponse);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
        Log.v(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
        Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());
        new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
    }

    /**
     * Makes the returned user current when the request succeeded and then, in onPostExecute,
     * resumes purchase updates for that user.
     */
    private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(GetUserIdResponse... params) {
            boolean validUserId = false;
            GetUserIdResponse getUserIdResponse = params[0];
            if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                String userId = getUserIdResponse.getUserId();
                baseActivity.setCurrentAmazonUser(userId);
                validUserId = true;
            } else {
                Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
            }
            return validUserId;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Context context = baseActivity.getApplicationContext();
                // Preferences live in a file named after the user, so each user keeps a separate
                // stored offset; with none stored, the beginning is the default.
                final SharedPreferences prefs = context.getSharedPreferences(baseActivity.getCurrentAmazonUser(),
                        Context.MODE_PRIVATE);

                // The offset is round-tripped through its string form, the same form
                // PurchaseUpdatesAsyncTask saves.
                Offset offset = Offset.fromString(prefs.getString(OFFSET, Offset.BEGINNING.toString()));
                PurchasingManager.initiatePurchaseUpdatesRequest(offset);
            }
        }
    }

    /**
     * Only logs item data. Statuses other than the two successful ones log nothing.
     */
    private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {

        @Override
        protected Void doInBackground(ItemDataResponse... params) {
            ItemDataResponse response = params[0];
            switch (response.getItemDataRequestStatus()) {
                // Logs the unavailable SKUs, then falls into SUCCESSFUL so the available items are
                // logged too.
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:

                    for (String sku : response.getUnavailableSkus()) {
                        Log.v(TAG, "Unavailable SKU:" + sku);
                    }

                    // fall through intentional
                case SUCCESSFUL:

                    Map<String, Item> items = response.getItemData();
                    for (String key : items.keySet()) {
                        Item item = items.get(key);
                        Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                                item.getTitle(), item.getItemType(), item.getSku(), item.getPrice(), item.getDescription()));
                    }

                    break;
            }

            return null;
        }
    }

    /**
     * Maps a purchase response's status to a queued payment event keyed by its request id.
     * onPostExecute adds nothing to the superclass call, so the returned flag is not acted on.
     */
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(PurchaseResponse... params) {
            boolean success = false;
            SharedPreferences prefs = getSharedPreferencesForCurrentUser();
            PurchaseResponse purchaseResponse = params[0];

            String currentUser = baseActivity.getCurrentAmazonUser();

            // When the purchase belongs to another user, that user becomes current and the stored
            // offset is passed to initiatePurchaseUpdatesRequest.
            if (!purchaseResponse.getUserId().equals(currentUser)) {
                baseActivity.setCurrentAmazonUser(purchaseResponse.getUserId());

                Offset pref = Offset
                        .fromString(prefs.getString(OFFSET, Offset.BEGINNING.toString()));
                PurchasingManager.initiatePurchaseUpdatesRequest(pref);
            }

            String id = purchaseResponse.getRequestId();
            switch (purchaseResponse.getPurchaseRequestStatus()) {
                // A successful purchase is the only case that carries a receipt payload.
                case SUCCESSFUL:
                    success = true;
                    ProcessReceipt(id, currentUser, purchaseResponse.getReceipt());
                    break;
                // Counts as success for the return value, yet queues a PaymentError event with an
                // empty payload.
                case ALREADY_ENTITLED:
                    success = true;
                    baseActivity.QueuePaymentEvent(id, "amazon_appstore", "PaymentError", "");
                    break;
                case FAILED:
                    Log.v(TAG, "Failed purchase for request" + purchaseResponse.getRequestId());
                    baseActivity.QueuePaymentEvent(id, "amazon_appstore", "PaymentError", "");
                    success = false;
                    break;
                // Queues the same empty PaymentError as FAILED, and success stays false.
                case INVALID_SKU:
                    Log.v(TAG, "Invalid Sku for request " + purchaseResponse.getRequestId());
                    baseActivity.QueuePaymentEvent(id, "amazon_appstore", "PaymentError", "");
                    break;
                // Any other status queues no event.
                default:
                    break;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Handles one page of purchase updates for the current user. It logs revoked SKUs, saves the
     * returned offset, and requests the next page while more remain.
     */
    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
            boolean success = false;
            PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
            SharedPreferences prefs = getSharedPreferencesForCurrentUser();
            SharedPreferences.Editor editor = prefs.edit();
            
            // A response for another user is dropped with false before anything is saved, but
            // onPostExecute still runs.
            if (!purchaseUpdatesResponse.getUserId().equals(baseActivity.getCurrentAmazonUser())) {
            	return false;
            }
            
            for (String sku : purchaseUpdatesResponse.getRevokedSkus())
            {
                Log.v(TAG, "Revoked Sku:" + sku);
            }

            switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
                // The loop over receipts has an empty body, so receipts are not turned into
                // payment events here.
                case SUCCESSFUL:

                    success = true;
                    for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                    }

                    Offset offset = purchaseUpdatesResponse.getOffset();
                    editor.putString(OFFSET, offset.toString());
                    // commit writes synchronously, so the new offset is saved before any next-page
                    // request starts.
                    editor.commit();

                    // When more remain, the new offset goes straight back to initiatePurchaseUpdatesRequest.
                    if (purchaseUpdatesResponse.isMore()) {
                        Log.v(TAG, "Initiating Another Purchase Updates with offset: "
                                + offset.toString());
                        PurchasingManager.initiatePurchaseUpdatesRequest(offset);
                    }

                    break;
                // A failed request leaves the saved offset as it was, so a later request starts
                // from the same point.
                case FAILED:
                    break;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs whatever the result, including for dropped and failed responses.
            baseActivity.ProcessPaymentEvents();
        }
    }

    /**
     * Logs only the item type, SKU and subscription period.
     */
    private void printReceipt(Receipt receipt) {
        Log.v(TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s", receipt.getItemType(), receipt.getSku(),
                receipt.getSubscriptionPeriod()));

    }
}
