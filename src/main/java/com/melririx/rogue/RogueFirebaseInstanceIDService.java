/*
 * Receives instance ID token refreshes from Firebase and forwards the new token to the current
 * RogueActivity as a "token_refresh" event; when there is no activity, the token is only logged
 * and dropped.
 */
package com.melririx.rogue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class RogueFirebaseInstanceIDService extends FirebaseInstanceIdService
{
    /**
     * Called when the InstanceID token is generated or updated.
     */
    @Override
    public void onTokenRefresh()
    {
        // Get updated InstanceID token.
        String token = FirebaseInstanceId.getInstance().getToken();
        RogueActivity.Log_d("[RogueFirebaseInstanceIDService] onTokenRefresh: " + token);

        if ( RogueActivity.activity == null )
            RogueActivity.Log_d("[RogueFirebaseInstanceIDService] no activity - ignoring token refresh");
        else
            RogueActivity.activity.QueueFirebaseCloudMessagingEvent("token_refresh", token);
    }
}
