/*
 * Handles Firebase Cloud Messaging for the driver: token refreshes are written under
 * "Tokens/<phone>", and data messages about ride requests update Common and alert the driver. A
 * "pending" message records its request id and status and opens Customercall, as a full-screen
 * notification on Q and later or by starting the activity directly before that. Canceled, timeout
 * or terminated messages for the request Common holds clear it, cancel all notifications and
 * forward the status to DriverTrackingService when it is running; other statuses for that request
 * just clear it. Except on the Q pending path, each message ends with a ringtone-sound
 * notification built from its title and body.
 */
package com.taldatec.wassalny_benha_driver.Service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.Customercall;
import com.taldatec.wassalny_benha_driver.Helper.LocaleHelper;
import com.taldatec.wassalny_benha_driver.Helper.NotificationHelper;
import com.taldatec.wassalny_benha_driver.R;
import com.taldatec.wassalny_benha_driver.model.Token;

import java.util.Random;

public class MyFirebaseMessaging extends FirebaseMessagingService {
    /**
     * Status values matched against the "status" field of incoming data messages.
     */
    public static final String STATUS_PENDING ="pending";
    public static final String STATUS_CANCELED ="canceled";
    public static final String STATUS_TIMEOUT ="timeout";
    public static final String STATUS_Terminated ="terminated";
    /**
     * Set in onCreate and used for cancelAll and for the pre-O and full-screen notifications.
     */
    NotificationManager notificationManager;
    /**
     * Gives each full-screen PendingIntent a random request code.
     */
    private static Random random=new Random();
    @Override
    protected void attachBaseContext(Context newBase) {//Language sent to this method in order to show new language

        super.attachBaseContext(LocaleHelper.onAttach(newBase));

    }

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        UpdateTokenToServer(s);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Static, so it needs no service instance; with no current user the token is not written and
     * nothing here retries it. A new token overwrites the previous one under the same phone.
     */
    public static void UpdateTokenToServer(String s) {
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        DatabaseReference tokens = db.getReference("Tokens");
        Token token = new Token(s);
        if(Common.getInstance().getCurrentUser()!=null)
            tokens.child(Common.getInstance().getCurrentUser().getPhone()).setValue(token);
    }
    //Trip statuses: pending, canceled, timeout, terminated
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        long requestId;
        String status=remoteMessage.getData().get("status");
        String requestID=remoteMessage.getData().get("requestID");
        Log.d("reqeustID","id: "+requestID);
        // A missing requestID ends handling before parsing; a non-numeric one makes Long.parseLong
        // throw NumberFormatException.
        if(requestID==null)return;
         requestId=Long.parseLong(requestID);
        // -1 is treated as no request, as is a missing status.
        if(status==null||requestId==-1)return;
        String title=remoteMessage.getData().get("title");
        String content=remoteMessage.getData().get("body");
        PendingIntent pendingIntent=null;
        //1- New rider request
        if (status.equals(STATUS_PENDING)){
            String rider=remoteMessage.getData().get("riderToken");
            String locationInfo=remoteMessage.getData().get("locationInfo");
            String destinationInfo=remoteMessage.getData().get("destinationInfo");
            String newCost=remoteMessage.getData().get("newCost");
            // Recording the id lets later canceled or timeout messages carrying the same id pass
            // isValidRequestID.
            Common.getInstance().setRiderRequestID(requestId);
            Common.getInstance().setLastTripStatus(status);
            Intent call=new Intent(this,Customercall.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            call.putExtra("locationInfo",locationInfo);
            call.putExtra("destinationInfo",destinationInfo);
            call.putExtra("riderToken",rider);
            call.putExtra("otherRiderPhone",remoteMessage.getData().get("otherRiderPhone"));
            call.putExtra("newCost",newCost);
            Log.e("dododo", "onMessageReceived: "+newCost );
            if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q) {
                showFullScreenNotification(call,title,content);
                // Returns early so the full-screen call is not followed by the ordinary
                // notification below.
                return;

            }
            else {
                // Before Q the activity is started immediately, and the same intent also becomes
                // the content intent of the notification posted below.
                pendingIntent = PendingIntent.getActivity(this, 0, call, PendingIntent.FLAG_CANCEL_CURRENT);
                startActivity(call);
            }
        }
        //2- Rider canceled, terminated or timed out the request
        else if ( (status.equals(STATUS_Terminated)||status.equals(STATUS_TIMEOUT)||status.equals(STATUS_CANCELED) )&&(Common.getInstance().isValidRequestID(requestId))){
            Common.getInstance().setRiderRequestID(0);
            // Removes the ringing call notification for the request that just ended.
            notificationManager.cancelAll();
            // The notification gets a content intent that carries no target component.
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT); // Dummy Intent
            Common.getInstance().setLastTripStatus(status);
            // The status is forwarded as the "trip_status" extra only when the tracking service is
            // already running; otherwise it is not started.
            if(isTrackingServiceRunning()){
                    Intent intent=new Intent(this,DriverTrackingService.class);
                    intent.putExtra("trip_status",status);
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                        startForegroundService(intent);
                    }
                    else{
                        startService(intent);

                    }
                }

        }
        else if(Common.getInstance().isValidRequestID(requestId)) { // any status we have to update it
            Common.getInstance().setRiderRequestID(0);
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT); // Dummy Intent
            Common.getInstance().setLastTripStatus(status);
        }
        // When no branch matched, pendingIntent is still null and the notification is posted with
        // no content intent.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            showNotificationApi26(title, content, pendingIntent);
        } else {
            showNotification(title, content, pendingIntent);
        }

    }
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showNotificationApi26(String title, String content, PendingIntent contentIntent) {

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        NotificationHelper helper=new NotificationHelper(getBaseContext());
        Notification.Builder builder=helper.getQwegooNotification(title,content,contentIntent,defaultSoundUri);
        // Uses notification id 1, the same id as the full-screen call, so on O and later it
        // replaces that notification.
        helper.getmanager().notify(1,builder.build());



    }


    private void showNotification(String title, String content, PendingIntent contentIntent) {
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Before O the channel id is ignored; id 0 keeps this separate from id 1.
        NotificationCompat.Builder builder= new NotificationCompat.Builder(this,"fcm")
                .setSmallIcon(R.drawable.wasalni_trans)
                .setContentTitle(title)
                .setContentText(content)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000,1000, 1000, 1000, 1000}) //vibrate 1000 ms, wait 1000 ms ,and so on
                .setSound(defaultSoundUri)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        notificationManager.notify(0,builder.build());

    }
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void showFullScreenNotification(Intent call ,String title, String content) {   NotificationHelper helper=new NotificationHelper(getBaseContext());
        // FLAG_ONE_SHOT lets the call screen be launched from this intent only once, and
        // FLAG_CANCEL_CURRENT drops any existing matching intent.
        PendingIntent fullScreenIntent = PendingIntent.getActivity(this, random.nextInt(), call,
                PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_ONE_SHOT);

        Notification builder=new Notification.Builder(this,"wasalni_call_v1")
                .setSmallIcon(R.drawable.wasalni_trans)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(content)
                .setCategory("call")
                .setFullScreenIntent(fullScreenIntent, true)
                .build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or opened.
        builder.flags|=Notification.FLAG_INSISTENT;
        notificationManager.notify(1,builder
        );
    }
    private boolean isTrackingServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Matches by class name over the services the system reports as running; Integer.MAX_VALUE
        // puts no limit on how many are checked.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DriverTrackingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
