package ir.lorvenia.lorvenia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    private String action = "";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        action = "";
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            action = remoteMessage.getData().get("action");
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }


    }
    /**
     * Stores the refreshed token and sends it to the server if a user is signed in.
     *
     * @param token Refreshed token
     */
    @Override
    public void onNewToken(String token) {
        SharedPreferences tokenSharedPreferences = getSharedPreferences("fcm token", MODE_PRIVATE);
        SharedPreferences.Editor editor = tokenSharedPreferences.edit();
        editor.putBoolean("is token synced with server", false);
        editor.putString("new token", token);
        editor.apply();
        SharedPreferences signInSharedPreferences = getSharedPreferences("sign in data", MODE_PRIVATE);
        String username = signInSharedPreferences.getString("username", null);
        if (username != null) {
            String oldToken = tokenSharedPreferences.getString("token", "null");
            sendRegistrationToServer(username, token, oldToken);
        }
    }

    /**
     * Sends the token to the server.
     *
     * @param username Username of the logged in user
     * @param token    The new token to be sent to the server to replace currentToken
     */
    private void sendRegistrationToServer(String username, final String token, String currentToken) {
        //if server response if request was successful
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equals("token successfully had set")) {
                    SharedPreferences tokenSharedPreferences = getSharedPreferences("fcm token", MODE_PRIVATE);
                    SharedPreferences.Editor editor = tokenSharedPreferences.edit();
                    //store token in shared preferences
                    editor.putString("token", token);
                    editor.putBoolean("is token synced with server", true);
                    editor.remove("new token");
                    editor.apply();
                }
            }
        };
        SetTokenRequest setTokenRequest = new SetTokenRequest(username, currentToken, token, responseListener, null);
        int socketTimeout = 9000;//9 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        setTokenRequest.setRetryPolicy(policy);
        setTokenRequest.setShouldCache(false);
        RequestQueue requestQueue = RequestQueueSingleton.get(MyFirebaseMessagingService.this);
        requestQueue.add(setTokenRequest);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM message title received.
     * @param messageBody  FCM message body received.
     */
    private void sendNotification(String messageTitle, String messageBody) {
        Intent intent = new Intent(this, SplashActivity.class);
        if (action != null && !action.equals("")) {
            intent.putExtra("action", action);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "1")
                        .setSmallIcon(R.drawable.notification_lorvenia_24dp)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("1",
                    "فروشگاه",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0, notificationBuilder.build());
    }
}
