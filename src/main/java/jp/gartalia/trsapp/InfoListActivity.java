/*
 * Shows a list of push messages fetched from a server. onCreate wires the layout and back button.
 * initLists then creates the parallel title, text and date lists and calls loadPushNotifications.
 * That method reads the member number and token from the local database and, only when a token
 * exists, posts them from a worker thread. Parsed entries are appended to the lists, and a Handler
 * bound to the main thread installs the adapter and a one-column vertical layout.
 */
package jp.gartalia.trsapp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;

import common.DatabaseHelper;
import common.JsonPostClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoListActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    InfoListAdapter adapter;
    /**
     * Raw parallel lists: index i of each holds the title, text and date of the same push entry.
     */
    ArrayList titles, texts, dates;
    JSONArray pushList;
    String requestBody = null;
    DatabaseHelper dbHelper;
    SQLiteDatabase database;
    String memberNo = null;
    String token = null;

    private Button backButton;

    private View.OnClickListener createBackClickListener() {
        // Back simply finishes the activity.
        return v -> finish();
    }

     void loadPushNotifications() {

         if (dbHelper == null) {
             dbHelper = new DatabaseHelper(getApplicationContext());
         }

         if (database == null) {
             database = dbHelper.getWritableDatabase();
         }

         // Only row _id 1 is read; with no such row, memberNo stays null.
         Cursor cursor = database.rawQuery("SELECT * FROM trs_number WHERE _id = 1;", null);

         try {
             // カーソルを１つ目に移動
             if (cursor.moveToFirst()) {
                 memberNo = cursor.getString(cursor.getColumnIndex("member_no"));
             }
         }

         finally {
             cursor.close();
         }

         Cursor cursorToken = database.rawQuery("SELECT * FROM trs_token WHERE _id = 1;", null);
         try {
             // カーソルを１つ目に移動
             if (cursorToken.moveToFirst()) {
                 token = cursorToken.getString(cursorToken.getColumnIndex("token"));
             }
         }

         finally {
             cursorToken.close();
         }

             // Without a stored token nothing is requested and the RecyclerView never gets an
             // adapter.
             if (token != null) {
                 // A null memberNo appears in the body as the text null.
                 requestBody = "{ \"member\" : \"" + memberNo + "\", \"app\" : \"" + token + "\" }";

                 // Created on the main thread that runs onCreate, so the runnable posted to it
                 // later runs there, where views may be touched.
                 Handler handler = new Handler();
                 Thread thread = new Thread(new Runnable() {
                     @Override
                     public void run() {
                         JsonPostClient post = new JsonPostClient();
                         String ret = post.post("https://api.example/ajax/get_push.php", requestBody);
                         System.out.println("send json:" + ret);

                         JSONObject json;
                         try {
                             json = new JSONObject(ret);
                             // A missing list key or a malformed response throws JSONException;
                             // entries added so far are kept, and the adapter is still installed
                             // below.
                             pushList = json.getJSONArray("list");


                             for (int i = 0; i < pushList.length(); i++) {
                                 JSONObject jsonObject  = pushList.getJSONObject(i);
                                 titles.add(jsonObject.getString("title"));
                                 texts.add(jsonObject.getString("text"));
                                 dates.add(jsonObject.getString("date"));

                             }

                         } catch (JSONException e) {
                             e.printStackTrace();
                         }

                         handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 // The adapter is created after parsing, so it sees the filled
                                 // lists; with zero entries it shows an empty list.
                                 adapter = new InfoListAdapter(InfoListActivity.this, titles, texts, dates);
                                 recyclerView.setAdapter(adapter);
                                 // One span in vertical orientation lays the items out as a single
                                 // column.
                                 recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
                             }
                         });
                     }

                 });
                 thread.start();

             }
     }

    /**
     * The lists must exist before loadPushNotifications runs, since its worker thread appends to
     * them.
     */
    void initLists() {
        titles = new ArrayList();
        texts = new ArrayList();
        dates = new ArrayList();

        loadPushNotifications();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_list);
        recyclerView = findViewById(R.id.recyclerView);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(createBackClickListener());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        initLists();
    }
}
