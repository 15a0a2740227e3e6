/*
 * Runs the incoming-call lifecycle as a started service driven by intent actions.
 * ACTION_INCOMING_CALL puts the service in the foreground with a high-importance call
 * notification, which also starts vibration and stores the caller fields from the invite's custom
 * parameters; it may also start VoiceActivity. ACTION_ACCEPT and ACTION_REJECT mark the call
 * handled, stop vibration and leave the foreground. ACTION_CANCEL_CALL re-broadcasts the intent
 * locally and, if the call was never handled, posts a missed-call report and shows a missed-call
 * notification. callHandled and the caller fields link these steps, so the incoming action has to
 * come first.
 */
package jp.gartalia.trsapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.twilio.voice.CallInvite;

import common.DatabaseHelper;
import common.JsonPostClient;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public class IncomingCallNotificationService extends Service {

  private static final String logTag = IncomingCallNotificationService.class.getSimpleName();
  /**
   * Six 1000 ms segments alternating off and on; because the waveform repeats from index 0,
   * vibration continues until vibrator.cancel() is called.
   */
  private long[] vibrationPattern = {1000, 1000, 1000, 1000, 1000 , 1000};
  private Vibrator vibrator;
  /**
   * Reset to false when a call arrives and set to true on accept or reject; handleCancelledCall
   * reports a missed call only while it is still false.
   */
  private Boolean callHandled = false;
  /**
   * Caller fields are filled from the invite's custom parameters in showIncomingNotification, then
   * reused by handleCancelledCall for the report and the notification extras.
   */
  private String fromNo;
  private String fromName;
  private String logNo;
  private String toNo;
  private String callLogNo;
  /**
   * Opened lazily on the first missed call and closed in onDestroy.
   */
  DatabaseHelper dbHelper;
  SQLiteDatabase database;

  /**
   * Held in fields so the worker thread started in handleCancelledCall can read the JSON.
   */
  String missedCallJson = null;
  String token = null;

  @Override
  public IBinder onBind(Intent intent) {
    return  null;
  }

  @Override
  public void onDestroy() {
    if (dbHelper != null) {
      dbHelper.close();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();

    if (action != null) {
      // Both extras are read for every action; the cancel path ignores them, and a missing id
      // defaults to 0.
      CallInvite callInvite = intent.getParcelableExtra("INCOMING_CALL_INVITE");
      int notificationId = intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0);

      switch (action) {
        case "ACTION_INCOMING_CALL":
          Log.d(logTag, "onStartCommand: ACTION_INCOMING_CALL");
          handleIncomingCall(callInvite, notificationId);
          break;

        case "ACTION_CANCEL_CALL":
          Log.d(logTag, "onStartCommand: ACTION_CANCEL_CALL");
          handleCancelledCall(intent);
          break;

        case "ACTION_ACCEPT":
          Log.d(logTag, "onStartCommand: ACTION_ACCEPT");
          acceptCall(callInvite, notificationId);
          break;

        case "ACTION_REJECT":
          Log.d(logTag, "onStartCommand: ACTION_REJECT");
          rejectCall(callInvite);
          break;

        default:
          break;
      }
    }
    // With START_NOT_STICKY the system does not recreate a killed service unless start intents are
    // pending, so no null-intent restart reaches this method.
    return START_NOT_STICKY;
  }

  /**
   * Order matters: building the foreground notification stores the caller fields and starts
   * vibration, and only then is the invite offered to VoiceActivity.
   */
  private void handleIncomingCall(CallInvite callInvite, int notificationId) {
    callHandled = false;
    startForegroundCall(callInvite, notificationId);
    sendCallInviteToActivity(callInvite, notificationId);
  }


  private void handleCancelledCall(Intent intent) {

    Log.d(logTag, "handleCancelledCall: ");

    // Cancelling first removes the incoming-call notification, then re-broadcasts the unchanged
    // intent to local receivers.
    endForeground();

    // Forward the intent as a local broadcast
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    if (vibrator != null) {
      vibrator.cancel();
    }

    // Only an invite that was neither accepted nor rejected counts as missed.
    if (!callHandled) {
      String channelTitle = getString(R.string.app_name);
      String fromNoOrName;
      String reportedFromName = "";
      // The text prefers the caller's name and falls back to the number; without a name,
      // reportedFromName stays empty so the JSON gets "" instead of null.
      if (fromName == null) {
        fromNoOrName = "不在着信: " +fromNo;
      } else {
        fromNoOrName = "不在着信: " +fromName;
        reportedFromName = fromName;
      }

      // The helper and database are opened lazily and kept for later cancels until onDestroy.
      if(dbHelper == null) {
        dbHelper = new DatabaseHelper(getApplicationContext());
      }

      if(database == null) {
        database = dbHelper.getWritableDatabase();
      }

      // Reads the single token row with _id 1; if that row is absent, token keeps its previous
      // value, which is null on first use.
      Cursor cursor = database.rawQuery("SELECT * FROM trs_token WHERE _id = 1;", null);

      try {
        // カーソルを１つ目に移動
        if (cursor.moveToFirst()) {
          token = cursor.getString(cursor.getColumnIndex("token"));
        }
      }

      finally {
        cursor.close();
      }


      // JSONObject.quote escapes each value, while String.valueOf turns a null field into the text
      // null, so a missing toNo is sent as "null".
      missedCallJson = "{\"toNo\":"+JSONObject.quote(String.valueOf(toNo))+",\"fromNo\":"+JSONObject.quote(String.valueOf(fromNo))+",\"fromName\":"+JSONObject.quote(reportedFromName)+",\"app\":"+JSONObject.quote(String.valueOf(token))+"}";
      // 送信プログラム。
      Thread thread = new Thread(new Runnable(){
        @Override
        public void run() {
          JsonPostClient post = new JsonPostClient();
          String ret = post.post("https://api.example/member/message/missed_call.php", missedCallJson);
          System.out.println("send json:" + ret);
        }
      });

      thread.start();




      // Tapping the missed-call notification opens the history page with ACTION_VIEW, carrying the
      // call fields as extras.
      Intent pushIntent =
          new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.example/member/history/index.php?in"));

      pushIntent.putExtra("fromNo", fromNo);
      pushIntent.putExtra("logno", logNo);
      pushIntent.putExtra("To", toNo);
      pushIntent.putExtra("callLogNo", callLogNo);

      // FLAG_IMMUTABLE keeps the receiving app from altering the wrapped intent.
      PendingIntent pendingPushIntent = PendingIntent.getActivity(getApplicationContext(),
          0, pushIntent, PendingIntent.FLAG_IMMUTABLE);


      NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

      if (mNotificationManager != null) {
        // createNotificationChannel on an existing id updates only its name and description, so
        // the description follows the latest missed call while importance and the other settings
        // stay as first created.
        String CHANNEL_ID = "default";

        // The user-visible name of the channel.
        CharSequence name = channelTitle;

        // The user-visible description of the channel.
        String description = fromNoOrName;

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

        // Configure the notification channel.
        mChannel.setDescription(description);
        mChannel.enableVibration(true);
        mChannel.canShowBadge();
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        mChannel.setShowBadge(true);

        mNotificationManager.createNotificationChannel(mChannel);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        notification.setSmallIcon(R.drawable.notification_icon);
        notification.setContentText(description);
        notification.setWhen(System.currentTimeMillis());
        notification.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        notification.setPriority(NotificationCompat.PRIORITY_MAX);
        notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notification.setAutoCancel(true);

        notification.setContentIntent(pendingPushIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // The fixed id 1 makes each new missed-call notification replace the previous one rather
        // than stack.
        notificationManager.notify(1,notification.build());
      }


    }
  }

  private void sendCallInviteToActivity(CallInvite callInvite, int notificationId) {
    Log.d(logTag, "sendCallInviteToActivity  SDK_INT:" + Build.VERSION.SDK_INT +"  isAppVisible():" + isAppVisible());

    // Below API 29, a visible app gets VoiceActivity started directly; on API 29 and later, or
    // when the app is not visible, only the notification reaches the user.
    if (Build.VERSION.SDK_INT < 29 && isAppVisible()) {

      Log.d(logTag, "sendCallInviteToActivity: over 29 & is AppVisible");

      Intent intent = new Intent(this, VoiceActivity.class);
      intent.setAction("ACTION_INCOMING_CALL");
      intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
      intent.putExtra("INCOMING_CALL_INVITE", callInvite);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } else {
      Log.d(logTag, "sendCallInviteToActivity: is Not AppVisible");
    }
  }

  /**
   * Visible means the process lifecycle is at least STARTED, which holds while some activity is
   * started.
   */
  private boolean isAppVisible() {
    return ProcessLifecycleOwner
        .get()
        .getLifecycle()
        .getCurrentState()
        .isAtLeast(Lifecycle.State.STARTED);
  }

  private void startForegroundCall(CallInvite callInvite, int notificationId) {
    // Add API version check for launching foreground service
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // On API 29 and later the phone-call foreground type is declared; showIncomingNotification
      // runs inline, so vibration and the caller fields are set before the service enters the
      // foreground.
      startForeground(notificationId,
          showIncomingNotification(callInvite, notificationId, NotificationManager.IMPORTANCE_HIGH),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
    } else {
      startForeground(notificationId,
          showIncomingNotification(callInvite, notificationId, NotificationManager.IMPORTANCE_HIGH));
    }
  }



  /*
   * The user has accepted the call
   */
  private void acceptCall(CallInvite callInvite, int notificationId) {

    // Marking the call handled first keeps a later cancel from reporting it as missed;
    // VoiceActivity then receives the invite and id under ACTION_ACCEPT.
    callHandled = true;


    // vibrator is assigned only in showIncomingNotification, so this path relies on
    // ACTION_INCOMING_CALL having run in this service instance.
    vibrator.cancel();


    endForeground();

    Intent intent = new Intent(this, VoiceActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("INCOMING_CALL_INVITE", callInvite);
    intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
    intent.setAction("ACTION_ACCEPT");
    startActivity(intent);
  }

  private void rejectCall(CallInvite callInvite) {

    callHandled = true;


    vibrator.cancel();


    endForeground();

    // The rejection is sent through the invite itself, using the application context.
    callInvite.reject(getApplicationContext());
  }

  private Notification showIncomingNotification(CallInvite callInvite,
                                                int notificationId, int importance) {
    // Each new incoming notification starts an unhandled call, so the flag is reset here too.
    callHandled = false;

    // Create an Intent for the Activity in your app.
    Intent intent = new Intent(this, VoiceActivity.class);
    intent.setAction("ACTION_INCOMING_CALL_NOTIFICATION");
    intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
    intent.putExtra("INCOMING_CALL_INVITE", callInvite);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


    // setFlags replaces the CLEAR_TOP flag added above, leaving only NEW_TASK and CLEAR_TASK.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    // acceptFlg goes with both the body tap and the Answer action, because both use this intent.
    intent.putExtra("acceptFlg", true);

    // Using notificationId as the request code keeps this PendingIntent distinct per call id, and
    // FLAG_UPDATE_CURRENT gives a reused id this call's invite.
    final PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    Bundle extras = new Bundle();
    extras.putString("CALL_SID", callInvite.getCallSid());

    Map<String, String> customParameters = callInvite.getCustomParameters();

    // Missing custom parameters give null fields; a null fromName switches each display to the
    // number.
    fromNo = customParameters.get("fromNo");
    fromName = customParameters.get("fromName");
    logNo = customParameters.get("logno");
    toNo = customParameters.get("To");
    callLogNo = customParameters.get("callLogNo");

    Log.d("CustomParam", "customParameters="+ Arrays.asList(customParameters));

    String fromNoOrName;
    if (fromName == null) {
      fromNoOrName = fromNo;
      Log.d(logTag, "createNotification: getFromName null getFromName:"+fromName +" getFromNo:"+fromNo);
    } else {
      fromNoOrName = fromName;
      Log.d(logTag, "createNotification: getFromName disp getFromName:"+fromName +" getFromNo:"+fromNo);
    }

    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

    final AudioAttributes audioAttributes = new AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .build();
    // Repeat index 0 loops the pattern until cancel() is called.
    final VibrationEffect vibrationEffect = VibrationEffect.createWaveform(vibrationPattern, 0);
    vibrator.vibrate(vibrationEffect, audioAttributes);


    // Build the notification
    // Intent to be triggered from the notification
    Intent rejectIntent = new Intent(getApplicationContext(), IncomingCallNotificationService.class);
    rejectIntent.setAction("ACTION_REJECT");
    rejectIntent.putExtra("INCOMING_CALL_INVITE", callInvite);
    rejectIntent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
    // Reject and accept share request code 0 but differ in action, so they remain separate
    // PendingIntents. FLAG_UPDATE_CURRENT puts this call's invite into the one a previous call made.
    PendingIntent pendingRejectIntent = PendingIntent.getService(getApplicationContext(),
        0,
        rejectIntent,
        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    Intent acceptIntent = new Intent(getApplicationContext(), IncomingCallNotificationService.class);
    acceptIntent.setAction("ACTION_ACCEPT");
    acceptIntent.putExtra("INCOMING_CALL_INVITE", callInvite);
    acceptIntent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
    PendingIntent pendingAcceptIntent = PendingIntent.getService(getApplicationContext(),
        0,
        acceptIntent,
        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    // The returned id ties the notification to the channel just created with the requested
    // importance.
    String CHANNEL_ID = createCallChannel(importance);

    // Answer and a tap on the body both use pendingIntent, which opens VoiceActivity with
    // ACTION_INCOMING_CALL_NOTIFICATION; Decline sends ACTION_REJECT back to this service.
    Notification.Builder builder =
        new Notification.Builder(getApplicationContext(), CHANNEL_ID)
            .setSmallIcon(R.drawable.call_icon)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(fromNoOrName+"　から着信中")
            .setCategory(Notification.CATEGORY_CALL)
            .setExtras(extras)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_menu_delete, getString(R.string.decline), pendingRejectIntent)
            .addAction(android.R.drawable.ic_menu_call, getString(R.string.answer), pendingIntent);

    return builder.build();
  }

  /**
   * Creating the same channel id again on each call does not raise an existing channel's
   * importance; only its name and description can change.
   */
  private String createCallChannel(int importance) {
    String callInviteChannelId = "notification-channel-high-importance";
    String callInviteChannelName = "Primary Voice Channel";

    NotificationChannel callInviteChannel = new NotificationChannel(callInviteChannelId,
        callInviteChannelName,
        importance);

    callInviteChannel.setLightColor(Color.GREEN);
    callInviteChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

    NotificationManager notificationManager =
        (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

    notificationManager.createNotificationChannel(callInviteChannel);

    return callInviteChannelId;
  }

  /*
   * Stop service in the foreground.
   */
  private void endForeground() {
    // stopForeground(true) also removes the foreground notification, which is the incoming-call
    // notification posted under notificationId.
    Log.d(logTag, "endForeground: ");
    // Stop the service in the foreground and remove the existing notification
    stopForeground(true);
  }
}
