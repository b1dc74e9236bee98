/*
 * Handles incoming Firebase Cloud Messaging messages. onMessageReceived converts any data payload
 * into an indented JSON string and reads the notification body. If the data has always_show set
 * and a body exists, it posts a system notification that opens the imported activity with the data
 * as extras. Otherwise the JSON is queued to RogueActivity as a "message" event, and messages with
 * neither data nor body are logged and ignored. Every notification uses ID 0, so a new one
 * replaces the previous one.
 */
package com.melririx.rogue;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melririx.backgammon_thd.Backgammon;
import com.melririx.backgammon_thd.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RogueFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * Create and show a simple notification containing the received message.
     *
     * @param message message received.
     */
    private void sendNotification(RemoteMessage message)
    {
        Resources resources = getResources();

        Map<String, String> data_map = message.getData();
        Bundle data = new Bundle();
        // Each data pair becomes a Bundle string, so tapping the notification delivers the payload
        // as intent extras.
        for ( Map.Entry<String, String> entry : data_map.entrySet() )
            data.putString(entry.getKey(), entry.getValue());

        RemoteMessage.Notification notification = message.getNotification();
        // The notification is non-null here because onMessageReceived calls this only after
        // reading a body from it.
        String title = notification.getTitle();
        String body = notification.getBody();

        // The message's icon, color and sound are only logged; the notification uses the app's
        // icon, color resource and the default sound.
        RogueActivity.Log_d("[RogueFirebaseMessagingService.sendNotification] getIcon: %s", notification.getIcon());
        RogueActivity.Log_d("[RogueFirebaseMessagingService.sendNotification] getColor: %s", notification.getColor());
        int notification_color = resources.getColor(R.color.icon_color);

        RogueActivity.Log_d("[RogueFirebaseMessagingService.sendNotification] getSound: %s", notification.getSound());
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent(this, Backgammon.class);
        intent.putExtras(data);
        // If the activity is already on top, it receives this intent instead of a new instance
        // being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, all notifications share one PendingIntent
        // whose extras are replaced by the latest data; FLAG_ONE_SHOT allows it to fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /*Request code*/, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(notification_color)

                .setSound(defaultSoundUri)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)

                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Called when message is received.
     *
     * @param message RemoteMessage message received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        RogueActivity.Log_d("[FirebaseMessagingService.onMessageReceived] From: " + message.getFrom());

        String strData = null;
        boolean bShow_Notification = false;

        if ( message.getData().size() > 0 )
        {
            Map<String, String> data = message.getData();

            String str_value = data.get("always_show");
            // "1" must match exactly, but "true" matches in any case, so "TRUE" shows a
            // notification and "yes" does not.
            if ( str_value != null && (str_value.equals("1") || str_value.equalsIgnoreCase("true")))
                bShow_Notification = true;

            try
            {
                JSONObject obj = new JSONObject();
                for ( Map.Entry<String, String> entry : data.entrySet() )
                    obj.put(entry.getKey(), entry.getValue());

                // Indents by four spaces; every value is a string because the data map holds only
                // strings.
                strData = obj.toString(4);

            }
            catch ( JSONException e )
            {
                RogueActivity.Log_e(e, "[FirebaseMessagingService.onMessageReceived] Exception generating JSONObject");
                // A JSON failure drops the whole message, with no notification and no queued
                // event.
                return;
            }
            
            RogueActivity.Log_d("[RogueFirebaseMessagingService.onMessageReceived] data:" + strData);
        }

        String strBody = null;

        if ( message.getNotification() != null )
        {
            strBody = message.getNotification().getBody();

            RogueActivity.Log_d("[RogueFirebaseMessagingService.onMessageReceived] body:" + strBody);
        }

        // Data without always_show goes to the activity even when a body exists, and always_show
        // without a body also falls through to queue the data.
        if ( bShow_Notification && (strBody != null) )
            sendNotification(message);
        else if ( strData != null )
        {
            // With no activity, the data is logged and discarded rather than stored.
            if ( RogueActivity.activity == null )
                RogueActivity.Log_d("[RogueFirebaseMessagingService.onMessageReceived] No activity - ignoring");
            else
                RogueActivity.activity.QueueFirebaseCloudMessagingEvent("message", strData);
        }
        else
            RogueActivity.Log_d("[RogueFirebaseMessagingService.onMessageReceived] No data and no body - ignoring");
    }
}
