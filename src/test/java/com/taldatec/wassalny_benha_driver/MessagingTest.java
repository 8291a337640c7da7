/*
 * Feeds data messages to MyFirebaseMessaging and checks how a ride request and its cancellation
 * change Common's trip state. A pending message must post notification 1 on channel
 * wasalni_call_v1, auto-cancelling and insistent, with a full-screen intent that opens
 * Customercall carrying the rider token and location. It must also record the request id. A cancel
 * takes effect only when its requestID matches the recorded one. A new token must be written under
 * Tokens/<phone>. message builds the payload for every step, and only status and requestID vary.
 */
package com.taldatec.wassalny_benha_driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.Service.MyFirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class MessagingTest extends AppTest {

    @Test
    public void pendingRingsCancelEndsOnlyTheCurrentRequestTokenStored() {
        driver("0100", "TokTok");
        MyFirebaseMessaging service = Robolectric.setupService(MyFirebaseMessaging.class);

        service.onMessageReceived(message("pending", "7"));
        Notification call = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("wasalni_call_v1", call.getChannelId());
        // Masking with both flags checks that each one is set, while ignoring any other flags the
        // notification carries.
        assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT, call.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT));
        Intent screen = shadowOf(call.fullScreenIntent).getSavedIntent();
        assertEquals(Customercall.class.getName(), screen.getComponent().getClassName());
        assertEquals("riderTok", screen.getStringExtra("riderToken"));
        assertEquals("30.1,31.2", screen.getStringExtra("locationInfo"));
        assertState(7, "pending");

        // Request 8 is not the current request 7, so this cancel must leave the state pending.
        service.onMessageReceived(message("canceled", "8"));
        assertState(7, "pending");

        service.onMessageReceived(message("canceled", "7"));
        assertState(0, "canceled");

        service.onNewToken("tok");
        assertEquals(Collections.singletonMap("token", "tok"), get("Tokens/0100"));
    }

    private static RemoteMessage message(String status, String requestId) {
        Bundle data = new Bundle();
        data.putString("status", status);
        data.putString("requestID", requestId);
        data.putString("title", "Trip");
        data.putString("body", "A rider");
        data.putString("riderToken", "riderTok");
        data.putString("locationInfo", "30.1,31.2");
        data.putString("destinationInfo", "30.2,31.3");
        data.putString("newCost", "20");
        return new RemoteMessage(data);
    }

    private static void assertState(long requestId, String status) {
        assertEquals(requestId, Common.getInstance().getRiderRequestID());
        assertEquals(status, Common.getInstance().getLastTripStatus());
    }
}
