/*
 * Handles the answer side of an incoming call. Each intent, from onCreate or onNewIntent, goes
 * through handleIntent. That method either passes an answer tap to IncomingCallNotificationService
 * or, on ACTION_ACCEPT, accepts the CallInvite once RECORD_AUDIO is held. Both a local-broadcast
 * receiver, registered in onCreate and removed in onDestroy, and the call listener end the
 * activity. pendingInvite carries an invite across the permission request to
 * onRequestPermissionsResult.
 */
package jp.gartalia.trsapp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;

/**
 * Answers the call that IncomingCallNotificationService rings for. The notification's answer action
 * is handed on to the service, which stops ringing and comes back with ACTION_ACCEPT; this then
 * accepts the invite. It closes when the call fails or ends, or when the caller cancels.
 */
public class VoiceActivity extends AppCompatActivity {

  private static final String logTag = VoiceActivity.class.getSimpleName();
  /**
   * Matched in onRequestPermissionsResult, so results of other permission requests are ignored.
   */
  private static final int recordAudioRequestCode = 1;
  /**
   * The invite to accept once RECORD_AUDIO is granted.
   */
  private CallInvite pendingInvite;

  /**
   * Any local ACTION_CANCEL_CALL broadcast closes the screen, whichever call it was sent for.
   */
  private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      finish();
    }
  };

  /**
   * Only a failed connect and a disconnect act, and each closes the screen; ringing and reconnect
   * events are ignored.
   */
  private final Call.Listener callListener = new Call.Listener() {
    @Override
    public void onConnectFailure(@NonNull Call call, @NonNull CallException e) {
      Log.d(logTag, "onConnectFailure: " + e.getMessage());
      finish();
    }

    @Override
    public void onRinging(@NonNull Call call) {
    }

    @Override
    public void onConnected(@NonNull Call call) {
      Log.d(logTag, "onConnected");
    }

    @Override
    public void onReconnecting(@NonNull Call call, @NonNull CallException e) {
    }

    @Override
    public void onReconnected(@NonNull Call call) {
    }

    @Override
    public void onDisconnected(@NonNull Call call, CallException e) {
      Log.d(logTag, "onDisconnected");
      finish();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, new IntentFilter("ACTION_CANCEL_CALL"));
    handleIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent in step with the newest intent, because the same activity instance
    // also receives the later ACTION_ACCEPT.
    setIntent(intent);
    handleIntent(intent);
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
    super.onDestroy();
  }

  private void handleIntent(Intent intent) {
    // Read before the action is checked, so both branches use the same invite extra.
    CallInvite callInvite = intent.getParcelableExtra("INCOMING_CALL_INVITE");
    // An answer tap arrives as ACTION_INCOMING_CALL_NOTIFICATION with acceptFlg true; an intent
    // with that action but without the flag does nothing here.
    if ("ACTION_INCOMING_CALL_NOTIFICATION".equals(intent.getAction()) && intent.getBooleanExtra("acceptFlg", false)) {
      Intent acceptIntent = new Intent(this, IncomingCallNotificationService.class);
      acceptIntent.setAction("ACTION_ACCEPT");
      acceptIntent.putExtra("INCOMING_CALL_INVITE", callInvite);
      // An intent without the notification id passes 0 on to the service.
      acceptIntent.putExtra("INCOMING_CALL_NOTIFICATION_ID", intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0));
      startService(acceptIntent);
    } else if ("ACTION_ACCEPT".equals(intent.getAction())) {
      if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        callInvite.accept(this, callListener);
      } else {
        // Kept so the invite can be accepted once the answer to the permission request comes back.
        pendingInvite = callInvite;
        requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, recordAudioRequestCode);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != recordAudioRequestCode || pendingInvite == null) {
      return;
    }
    // An empty grantResults, as when the request is interrupted, counts as a refusal and closes
    // the screen.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      pendingInvite.accept(this, callListener);
    } else {
      finish();
    }
    // Cleared on both outcomes, so a repeated result cannot accept the same invite twice.
    pendingInvite = null;
  }
}
