/*
 * Turns incoming Firebase data messages into system notifications that reopen the app at its
 * splash screen. The "category" key picks a branch, and each branch reads "title" and "message"
 * and builds an expandable notification. It also attaches a pending intent that carries the
 * category, plus "id" for category 2. All branches share the channel id "prilatix", create that
 * channel on Android 8.0 and later, and post under notification id 0. A new message therefore
 * replaces the one shown before.
 */
package br.com.prilatix.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import br.com.prilatix.R;
import br.com.prilatix.activity.SplashScreenActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Runs as a messaging service; Firebase calls onMessageReceived with each delivered message.
 */
public class FireBaseMessaging extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        // Prints the raw data map to standard output, which on Android goes to the log.
        System.out.println(remoteMessage.getData());

        Map<String, String> messageMap = remoteMessage.getData();

        // Channel settings are shared by every branch. The channel name is the app's label string,
        // which the user sees in the system's notification settings.
        String CHANNEL_ID = "prilatix";
        CharSequence name = getString(R.string.app_name);
        // High importance lets notifications on this channel appear as heads-up alerts on Android
        // 8.0 and later.
        int importance = NotificationManager.IMPORTANCE_HIGH;

        String category = messageMap.get("category");
        // Either value is null when the message lacks the key. Only category 2 uses id.
        String id = messageMap.get("id");

        // A missing or empty category posts nothing, so a message must carry this key to be shown
        // at all.
        if (category != null && !category.isEmpty()) {

            // The string switch compares with equals. Categories "1", "2", "3", "5", "6" and "7"
            // have their own branch, and any other value, such as "4", falls to default. The
            // branches differ only in the extras put on the intent.
            switch (category) {
                case "1":
                    String title1 = messageMap.get("title");
                    String message1 = messageMap.get("message");

                    // BigTextStyle lets the whole message show when the notification is expanded,
                    // and auto cancel removes the notification once it is tapped. The channel id
                    // has no effect before Android 8.0.
                    NotificationCompat.Builder mBuilder1 = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.icon)
                            .setChannelId(CHANNEL_ID)
                            .setContentTitle(title1)
                            .setContentText(message1)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message1))
                            .setAutoCancel(true);

                    Intent intent1 = new Intent(this, SplashScreenActivity.class);
                    // The category travels as an extra so the splash screen can read which kind of
                    // message was tapped.
                    intent1.putExtra("category", "1");
                    // NEW_TASK is needed because the activity is started from outside an activity
                    // context. CLEAR_TOP removes any activities above an existing splash screen
                    // instance.
                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Every branch uses request code 0 and the same target activity, and extras do
                    // not make intents distinct. All branches therefore map to one PendingIntent,
                    // and FLAG_UPDATE_CURRENT replaces its extras with these, so the latest
                    // message's extras win.
                    PendingIntent pendingIntent1 = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder1.setContentIntent(pendingIntent1);

                    NotificationManager mNotificationManager1 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // Notification channels exist only from Android 8.0 on. Creating a channel
                    // again with an existing id is allowed, so repeating it for each message does
                    // not fail.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                        mNotificationManager1.createNotificationChannel(mChannel);
                    }

                    // The fixed id 0 means that posting again updates the same notification
                    // instead of adding another.
                    mNotificationManager1.notify(0 /* ID of notification*/, mBuilder1.build());

                    break;
                case "2":
                    String title2 = messageMap.get("title");
                    String message2 = messageMap.get("message");

                    NotificationCompat.Builder mBuilder2 = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.icon)
                            .setChannelId(CHANNEL_ID)
                            .setContentTitle(title2)
                            .setContentText(message2)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message2))
                            .setAutoCancel(true);

                    Intent intent2 = new Intent(this, SplashScreenActivity.class);
                    intent2.putExtra("category", "2");
                    // Only category 2 carries an id, and only when the message's id is non-empty.
                    // For example, data with category "2" and id "57" gives the extras category
                    // "2" and id "57".
                    if (id != null && !id.isEmpty()) {
                        intent2.putExtra("id", id);
                    }

                    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // This uses the same request code 0 as the other branches, so it also
                    // overwrites the shared extras. An "id" left from an earlier message is
                    // dropped when this message has none.
                    PendingIntent pendingIntent2 = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder2.setContentIntent(pendingIntent2);

                    NotificationManager mNotificationManager2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                        mNotificationManager2.createNotificationChannel(mChannel);
                    }

                    mNotificationManager2.notify(0 /* ID of notification*/, mBuilder2.build());

                    break;
                case "3":
                    String title3 = messageMap.get("title");
                    String message3 = messageMap.get("message");

                    NotificationCompat.Builder mBuilder3 = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.icon)
                            .setChannelId(CHANNEL_ID)
                            .setContentTitle(title3)
                            .setContentText(message3)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message3))
                            .setAutoCancel(true);

                    Intent intent3 = new Intent(this, SplashScreenActivity.class);
                    // Category "3" follows the same steps as category "1"; only this extra value
                    // differs.
                    intent3.putExtra("category", "3");
                    intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent3 = PendingIntent.getActivity(this, 0, intent3, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder3.setContentIntent(pendingIntent3);

                    NotificationManager mNotificationManager3 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                        mNotificationManager3.createNotificationChannel(mChannel);
                    }

                    mNotificationManager3.notify(0 /* ID of notification*/, mBuilder3.build());

                    break;
                case "5":
                    String title5 = messageMap.get("title");
                    String message5 = messageMap.get("message");

                    NotificationCompat.Builder mBuilder5 = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.icon)
                            .setChannelId(CHANNEL_ID)
                            .setContentTitle(title5)
                            .setContentText(message5)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message5))
                            .setAutoCancel(true);

                    Intent intent5 = new Intent(this, SplashScreenActivity.class);
                    // Category "5" builds the same notification, with "5" as the extra.
                    intent5.putExtra("category", "5");
                    intent5.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent5.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent5 = PendingIntent.getActivity(this, 0, intent5, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder5.setContentIntent(pendingIntent5);

                    NotificationManager mNotificationManager5 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                        mNotificationManager5.createNotificationChannel(mChannel);
                    }

                    mNotificationManager5.notify(0 /* ID of notification*/, mBuilder5.build());

                    break;
                case "6":
                    String title6 = messageMap.get("title");
                    String message6 = messageMap.get("message");

                    NotificationCompat.Builder mBuilder6 = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.icon)
                            .setChannelId(CHANNEL_ID)
                            .setContentTitle(title6)
                            .setContentText(message6)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message6))
                            .setAutoCancel(true);

                    Intent intent6 = new Intent(this, SplashScreenActivity.class);
                    // Category "6" builds the same notification, with "6" as the extra.
                    intent6.putExtra("category", "6");
                    intent6.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent6.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent6 = PendingIntent.getActivity(this, 0, intent6, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder6.setContentIntent(pendingIntent6);

                    NotificationManager mNotificationManager6 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                        mNotificationManager6.createNotificationChannel(mChannel);
                    }

                    mNotificationManager6.notify(0 /* ID of notification*/, mBuilder6.build());

                    break;
                case "7":
                    String title7 = messageMap.get("title");
                    String message7 = messageMap.get("message");

                    NotificationCompat.Builder mBuilder7 = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.icon)
                            .setChannelId(CHANNEL_ID)
                            .setContentTitle(title7)
                            .setContentText(message7)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message7))
                            .setAutoCancel(true);

                    Intent intent7 = new Intent(this, SplashScreenActivity.class);
                    // Category "7" builds the same notification, with "7" as the extra.
                    intent7.putExtra("category", "7");
                    intent7.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent7.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent7 = PendingIntent.getActivity(this, 0, intent7, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder7.setContentIntent(pendingIntent7);

                    NotificationManager mNotificationManager7 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                        mNotificationManager7.createNotificationChannel(mChannel);
                    }

                    mNotificationManager7.notify(0 /* ID of notification*/, mBuilder7.build());

                    break;
                // Any other non-empty category, for example "4" or "9", lands here.
                default:
                    String title4 = messageMap.get("title");
                    String message4 = messageMap.get("message");

                    NotificationCompat.Builder mBuilder4 = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.icon)
                            .setChannelId(CHANNEL_ID)
                            .setContentTitle(title4)
                            .setContentText(message4)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message4))
                            .setAutoCancel(true);

                    // No category extra is added. Through the shared PendingIntent, extras left
                    // from an earlier message are cleared as well.
                    Intent intent4 = new Intent(this, SplashScreenActivity.class);
                    intent4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent4.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent4 = PendingIntent.getActivity(this, 0, intent4, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder4.setContentIntent(pendingIntent4);

                    NotificationManager mNotificationManager4 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                        mNotificationManager4.createNotificationChannel(mChannel);
                    }

                    // This branch also posts under id 0, replacing whatever notification is
                    // showing.
                    mNotificationManager4.notify(0 /* ID of notification*/, mBuilder4.build());
                    break;
            }

        }

    }

}
