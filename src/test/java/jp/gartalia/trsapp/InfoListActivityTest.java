/*
 * Robolectric tests check how InfoListActivity uses a member number stored in trs_number and a
 * token stored in trs_token. With a token, the activity posts it to the local ApiServer, which it
 * reaches through the trs.server property, and lists the returned messages. Without a token, it
 * sends nothing and sets no adapter. setUp seeds two messages for M100, and tearDown clears the
 * property and stops the server.
 */
package jp.gartalia.trsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.ApiServer;

import common.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoListActivityTest {
  private ApiServer api;
  private final SQLiteDatabase database = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();

  @Before
  public void setUp() throws Exception {
    JSONArray messages = new JSONArray()
        .put(new JSONObject().put("title", "お知らせ1").put("text", "本文1").put("date", "2026-12-01"))
        .put(new JSONObject().put("title", "お知らせ2").put("text", "本文2").put("date", "2026-12-02"));
    api = new ApiServer(new JSONObject().put("M100", messages));
    System.setProperty("trs.server", api.url());
    // The member row is written before any activity is built, so the activity can read it during
    // setup.
    database.execSQL("INSERT INTO trs_number (_id, member_no) VALUES (1, 'M100')");
  }

  @After
  public void tearDown() {
    System.clearProperty("trs.server");
    api.stop();
  }

  /**
   * The row must already be laid out, or findViewHolderForAdapterPosition returns null and this
   * throws.
   */
  private String text(RecyclerView list, int row, int id) {
    return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
  }

  @Test
  public void listsTheMembersMessagesAndBackCloses() throws Exception {
    database.execSQL("INSERT INTO trs_token (_id, token) VALUES (1, 'tok')");
    InfoListActivity activity = Robolectric.buildActivity(InfoListActivity.class).setup().get();
    RecyclerView list = activity.findViewById(R.id.recyclerView);
    // The adapter arrives after a background call, so this polls up to 100 times at 50 ms each,
    // about 5 s, draining the main looper each time.
    for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Without a layout pass, no view holders exist and getChildCount would be 0.
    list.layout(0, 0, 1000, 2000);

    assertEquals("tok", api.pushRequests.get(0).getString("app"));
    assertEquals(2, list.getChildCount());
    assertEquals("お知らせ2", text(list, 1, R.id.title));
    assertEquals("本文2", text(list, 1, R.id.text));
    assertEquals("2026-12-02", text(list, 1, R.id.date));
    assertFalse(activity.getSupportActionBar().isShowing());

    activity.findViewById(R.id.backButton).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void withoutATokenNothingIsFetched() throws Exception {
    InfoListActivity activity = Robolectric.buildActivity(InfoListActivity.class).setup().get();
    // The fixed wait gives any background request time to happen before the checks that none did.
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter());
    assertTrue(api.pushRequests.isEmpty());
  }
}
