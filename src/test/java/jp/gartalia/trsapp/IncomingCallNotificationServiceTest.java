/*
 * Drives IncomingCallNotificationService and VoiceActivity under Robolectric with a hand-built
 * CallInvite. setUp starts an ApiServer and points JsonPostClient at it through the trs.server
 * property. It also stores the token tok and starts the service with ACTION_INCOMING_CALL, so each
 * test begins with a call ringing. The tests then send further actions through startCommand and
 * check vibration, the foreground notification, started intents, the missed-call notification and
 * the reports in api.missedCalls. tearDown clears the property and stops the server.
 */
package jp.gartalia.trsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.os.Vibrator;


import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import api.ApiServer;

import com.twilio.voice.CallInvite;

import common.DatabaseHelper;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallNotificationServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ApiServer api;
  private CallInvite invite;
  private ServiceController<IncomingCallNotificationService> service;

  @Before
  public void setUp() throws Exception {
    api = new ApiServer(new JSONObject());
    // JsonPostClient reads this property on each post, so reports from the service go to the local
    // ApiServer.
    System.setProperty("trs.server", api.url());
    // The missed-call test expects this stored token to come back as the report's app field.
    new DatabaseHelper(app).getWritableDatabase().execSQL("INSERT INTO trs_token (_id, token) VALUES (1, 'tok')");
    invite = invite("CA1");
    service = Robolectric.buildService(IncomingCallNotificationService.class, intent("ACTION_INCOMING_CALL")).create().startCommand(0, 1);
  }

  /**
   * Builds an invite straight from a parcel. The TreeMap gives the custom parameters a fixed
   * order, and callSid becomes the invite's call SID, which the second-call test reads back with
   * getCallSid.
   */
  private static CallInvite invite(String callSid) {
    Map<String, String> params = new TreeMap<>();
    params.put("fromNo", "0311112222");
    params.put("fromName", "山田");
    params.put("To", "0399998888");
    params.put("logno", "7");
    params.put("callLogNo", "8");
    Parcel parcel = Parcel.obtain();
    parcel.writeStringArray(new String[] {"client:caller", "client:me", callSid, "bridge", "MS1", null});
    parcel.writeInt(0);
    parcel.writeInt(params.size());
    for (Map.Entry<String, String> param : params.entrySet()) {
      parcel.writeString(param.getKey());
      parcel.writeString(param.getValue());
    }
    // Rewinds so that createFromParcel reads from the first value written.
    parcel.setDataPosition(0);
    return (CallInvite) CallInvite.CREATOR.createFromParcel(parcel);
  }

  @After
  public void tearDown() {
    System.clearProperty("trs.server");
    api.stop();
  }

  private Intent intent(String action) {
    // Each intent carries the invite field's current value and notification id 5, so reassigning
    // invite changes what later intents send.
    return new Intent(app, IncomingCallNotificationService.class).setAction(action)
        .putExtra("INCOMING_CALL_INVITE", invite).putExtra("INCOMING_CALL_NOTIFICATION_ID", 5);
  }

  private boolean vibrating() {
    return shadowOf((Vibrator) app.getSystemService(Vibrator.class)).isVibrating();
  }

  private Notification missedCallNotification() {
    // The missed-call notification is expected under id 1.
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
  }

  @Test
  public void incomingCallRingsWithAForegroundNotification() {
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("notification-channel-high-importance", notification.getChannelId());
    assertEquals("TRS", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("山田　から着信中", notification.extras.getString(Notification.EXTRA_TEXT));
    // Two actions; the answer test takes the one at index 1 as the answer tap.
    assertEquals(2, notification.actions.length);
    assertTrue(vibrating());
  }

  @Test
  public void answerStopsRingingAndAccepts() {
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    // The saved intent is what tapping the answer action would launch, and it is used to start
    // VoiceActivity.
    Intent answer = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
    ActivityController<VoiceActivity> voice = Robolectric.buildActivity(VoiceActivity.class, answer).setup();
    // VoiceActivity passes the tap on to the service, so the next started service is the accept
    // request.
    Intent accept = shadowOf(app).getNextStartedService();
    assertEquals("ACTION_ACCEPT", accept.getAction());

    // Running the accept in the service must stop the ringing and the foreground state, and must
    // start VoiceActivity again with ACTION_ACCEPT.
    service.withIntent(accept).startCommand(0, 2);
    assertFalse(vibrating());
    assertTrue(shadowOf(service.get()).isForegroundStopped());
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals("ACTION_ACCEPT", started.getAction());

    // Granted before the intent is delivered, so accept runs at once rather than asking for the
    // permission.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    voice.newIntent(started);
    // Idling the main looper lets posted work run, including the failed call that closes the
    // screen.
    shadowOf(Looper.getMainLooper()).idle();
    // With no voice backend here the accepted call fails at once, and that closes the screen.
    assertTrue(voice.get().isFinishing());
  }

  @Test
  public void declineStopsRingingAndRejects() {
    service.withIntent(intent("ACTION_REJECT")).startCommand(0, 2);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(vibrating());
    assertTrue(shadowOf(service.get()).isForegroundStopped());
    // No notification may remain after a decline, including a missed-call one.
    assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
  }

  @Test
  public void incomingCallOpensTheCallScreenWhenTheAppIsVisibleBelowApi29() {
    int sdk = Build.VERSION.SDK_INT;
    LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
    // SDK_INT and the process state are forced to API 28 with the app in the foreground. The
    // finally block restores both, so other tests see the real values.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    process.setCurrentState(Lifecycle.State.STARTED);
    try {
      service.withIntent(intent("ACTION_INCOMING_CALL")).startCommand(0, 2);
      assertEquals("ACTION_INCOMING_CALL", shadowOf(app).getNextStartedActivity().getAction());
    } finally {
      process.setCurrentState(Lifecycle.State.CREATED);
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }

  @Test
  public void aSecondCallsActionsCarryItsOwnInvite() {
    service.withIntent(intent("ACTION_REJECT")).startCommand(0, 2);
    invite = invite("CA2");
    // A new call after the first one was rejected must put its own invite, not the first, into its
    // action intents.
    service.withIntent(intent("ACTION_INCOMING_CALL")).startCommand(0, 3);
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    for (Notification.Action action : notification.actions) {
      CallInvite carried = shadowOf(action.actionIntent).getSavedIntent().getParcelableExtra("INCOMING_CALL_INVITE");
      assertEquals("CA2", carried.getCallSid());
    }
  }

  @Test
  public void cancelWithoutAnswerReportsAMissedCall() throws Exception {
    service.withIntent(intent("ACTION_CANCEL_CALL")).startCommand(0, 2);
    // The report arrives asynchronously, so the test polls up to 100 times at 50 ms each, about
    // five seconds in all.
    for (int i = 0; i < 100 && api.missedCalls.isEmpty(); i++) {
      Thread.sleep(50);
    }
    JSONObject report = api.missedCalls.get(0);
    assertEquals("0399998888", report.getString("toNo"));
    assertEquals("0311112222", report.getString("fromNo"));
    assertEquals("山田", report.getString("fromName"));
    assertEquals("tok", report.getString("app"));
    assertEquals("不在着信: 山田", missedCallNotification().extras.getString(Notification.EXTRA_TEXT));
    assertEquals("default", missedCallNotification().getChannelId());
  }

  @Test
  public void cancelAfterAnswerClosesTheCallScreenAndReportsNothing() {
    // Accepting first marks the call as answered, so the later cancel is expected to close the
    // screen and report nothing.
    service.withIntent(intent("ACTION_ACCEPT")).startCommand(0, 2);
    ActivityController<VoiceActivity> voice = Robolectric.buildActivity(VoiceActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    service.withIntent(intent("ACTION_CANCEL_CALL")).startCommand(0, 3);
    assertTrue(voice.get().isFinishing());
    assertNull(missedCallNotification());
    assertTrue(api.missedCalls.isEmpty());
  }
}
