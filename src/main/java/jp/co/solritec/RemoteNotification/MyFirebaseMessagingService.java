/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification that
 * opens MainActivity, with the message's data payload carried as intent extras. onMessageReceived
 * takes the title and body from the notification part, if there is one, and passes them with the
 * data map to showNotification. onNewToken saves each new registration token under "device-token"
 * in shared preferences named after the package. It then sends a local broadcast so that listeners
 * inside the app see the new token.
 */
package jp.co.solritec.RemoteNotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.solritec.ae01_app.R;
import jp.co.solritec.quattro.MainActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private void showNotification(String title, String text, Map<String,String> data) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes any activities stacked above an existing MainActivity instead of
        // stacking another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if(data != null) {
            Bundle extras = new Bundle();
            // 渡す情報があることを示すフラグ値
            extras.putString("jp.co.solritec.RemoteNotification", "");
            // Data payloadの中身を格納する
            for (String key : data.keySet()) {
                // Each payload value is copied as a string extra under its own key; a payload key
                // equal to the marker key above would overwrite the marker's empty value.
                extras.putString(key, data.get(key));
            }
            // Intentに格納
            intent.putExtras(extras);
        }

        // Every message uses request code 0 and notification id 0. FLAG_UPDATE_CURRENT therefore
        // replaces the extras of the earlier pending intent, and notify(0, ...) replaces the
        // earlier notification, so only the latest message stays shown.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id "ch1" here must match the channel created below, because on Android 8 and
        // later a notification posted to a channel that does not exist is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"ch1")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setTicker(text)
                .setAutoCancel(true)
                .setSound(sound)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent);

        // 通知の表示
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // チャンネルの作成(Android OS V8 以上用)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channle = new NotificationChannel("ch1", getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channle.setDescription(getString(R.string.channel_description));
            // This runs for every notification; creating a channel with an id that already exists
            // keeps the existing channel, so repeat calls do no harm.
            notificationManager.createNotificationChannel(channle);
        }

        notificationManager.notify(0, builder.build());
    }
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Firebase Cloud Messagingサービスからメッセージを受け取ったときに呼ばれます。
        String body = null;
        String title = null;
        // Data-only messages have no notification part, so title and body stay null and a
        // notification is still posted, with an empty title and text.
        if (message.getNotification() != null) {
            // タイトル、本文を取得
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
        }
        // 通知を表示
        showNotification(title, body, message.getData());
    }

    // 取得したTOKENを保存する
    @Override
    public void onNewToken(String token) {
        // SharePreferencesにTOKENを保存
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        // The preference file is named after the package, so code that reads "device-token" must
        // open the same file name.
        SharedPreferences preferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("device-token", token);
        // commit() writes synchronously, so the token is stored before the broadcast below goes
        // out.
        editor.commit();

        // 自分にBroadcast送信(Aplication内M用))
        Intent intent = new Intent("RemoteNotification.ACTION_REFRESH_TOKEN");
        intent.putExtra("token",token);
        // A local broadcast only reaches receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
