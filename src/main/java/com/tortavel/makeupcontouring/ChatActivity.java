/*
 * Shows one conversation from the local chat and conversation tables and keeps them in step with
 * the backend. onCreate lists what is stored with callDB, then getFromAPI fetches the server's
 * messages. It writes or updates each row, stores the conversation's blocked state and last
 * message, and calls callDB again on the UI thread. sendMessage posts a new message synchronously;
 * on result "1" it clears the field and repeats the fetch, so the sent message appears only
 * through that round trip. blocked, set by callDB, hides the send row and stops sendMessage.
 */
package com.tortavel.makeupcontouring;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.tortavel.makeupcontouring.adapter.MyChatAdapter;
import com.tortavel.makeupcontouring.models.ChatItem;
import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;
import com.tortavel.makeupcontouring.utilities.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messages of one conversation (extras conversationId, username) and a field to send one. The
 * local chat table (filled by the push service and by the backend's answer) is what is listed.
 */
public class ChatActivity extends AppCompatActivity {
    private String TAG = ChatActivity.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private EditText messageText;
    private UserProfile loggedinuser;
    private DatabaseHandler dbHelper;
    private String conversationId;
    private String username;
    /**
     * Set from the conversation row in callDB; stays false when no such row exists.
     */
    private boolean blocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sending calls the backend on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(R.layout.activity_chat);
        loggedinuser = new UserProfile(getApplicationContext());
        dbHelper = new DatabaseHandler(this);
        conversationId = getIntent().getStringExtra("conversationId");
        username = getIntent().getStringExtra("username");
        setTitle(username);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Starts the list at its bottom, where the newest message sits after the ordering by
        // updates.
        layoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(layoutManager);
        messageText = (EditText) findViewById(R.id.messageText);
        findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed-out users are sent to log in instead, and the typed text stays in the
                // field.
                if (loggedinuser.isLoggedin()) {
                    sendMessage(messageText.getText().toString().trim());
                } else {
                    startActivity(new Intent(ChatActivity.this, LoginActivity.class));
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
            }
        });
        // Local rows are shown first, so stored messages appear before the network answers.
        callDB();
        getFromAPI();
    }

    /**
     * Lists the conversation's messages from the local tables and marks them read.
     */
    public void callDB() {
        ContentValues read = new ContentValues();
        read.put("read", 1);
        // Every message of the conversation is marked read before listing, including ones not yet
        // shown.
        dbHelper.update("chat", read, "conversation_id=?", conversationId);
        String title = username, pic = null;
        Cursor cursor = dbHelper.query("select title,conversation_pic,blocked from conversation where conversation_id=?", conversationId);
        // Both reads use the cursor without moving it, so they rely on where query leaves it. With
        // no conversation row, the title falls back to the username extra and the picture to null.
        if (cursor.getCount() > 0) {
            title = cursor.getString(0);
            pic = cursor.getString(1);
            // Only the text "2" counts as blocked; any other value, or null, leaves sending open.
            blocked = "2".equals(cursor.getString(2));
        }
        cursor.close();
        findViewById(R.id.blocked).setVisibility(blocked ? View.VISIBLE : View.GONE);
        findViewById(R.id.sendLayout).setVisibility(blocked ? View.GONE : View.VISIBLE);
        List<ChatItem> feedsList = new ArrayList<>();
        // Sorted by the updates text, then by _id, so messages with the same time keep insertion
        // order.
        cursor = dbHelper.query("select chat_id,message,user_id,updates from chat where conversation_id=? order by updates,_id", conversationId);
        while (!cursor.isAfterLast()) {
            ChatItem item = new ChatItem();
            item.setChatId(cursor.getString(0));
            item.setMessage(cursor.getString(1));
            item.setUserId(cursor.getString(2));
            item.setPostat(cursor.getString(3));
            // conversationId must be numeric text, or Integer.valueOf throws.
            item.setConversationId(Integer.valueOf(conversationId));
            // Own messages take name, username and picture from the signed-in profile; the other
            // side's come from the conversation row and the username extra.
            item.setSelf(cursor.getString(2).equals(loggedinuser.getUserid()));
            item.setFirstname(item.getSelf() ? loggedinuser.getDisplayname() : title);
            item.setUsername(item.getSelf() ? loggedinuser.getUsername() : username);
            item.setUserpic(item.getSelf() ? loggedinuser.getUserProfilePic() : pic);
            feedsList.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        mRecyclerView.setAdapter(new MyChatAdapter(this, feedsList, conversationId));
    }

    private void getFromAPI() {
        // The callback may run off the UI thread, so views are only touched through runOnUiThread
        // below.
        HttpUtil.get("https://api.example/api/1.1/chat/YOUR_API_KEY/" + loggedinuser.getUsertoken() + "/" + conversationId + "/", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "IO Exception " + e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jRoot = (new JSONArray(response.body().string())).optJSONObject(0);
                    // matches with "1" requires the whole result to be exactly "1"; any other
                    // value leaves the tables and the list as they are.
                    if (!jRoot.getString("result").matches("1")) return;
                    JSONArray messages = jRoot.getJSONArray("messages");
                    ContentValues conversation = new ContentValues();
                    conversation.put("blocked", jRoot.getString("blocked"));
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject message = messages.getJSONObject(i);
                        ContentValues map = new ContentValues();
                        map.put("chat_id", message.getString("id"));
                        map.put("conversation_id", conversationId);
                        map.put("message", message.getString("message"));
                        map.put("user_id", message.getString("user_id"));
                        map.put("updates", message.getString("post_at"));
                        // Upsert by chat_id: update returns the number of rows changed, so 0 means
                        // the message is new and is inserted.
                        if (dbHelper.update("chat", map, "chat_id=?", message.getString("id")) == 0) {
                            dbHelper.insert("chat", map);
                        }
                        // The conversations list shows the last message and its time.
                        conversation.put("message", message.getString("message"));
                        conversation.put("updates", message.getString("post_at"));
                    }
                    // With an empty messages array only blocked is written; otherwise message and
                    // updates hold the last array element's values.
                    dbHelper.update("conversation", conversation, "conversation_id=?", conversationId);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException " + e.getLocalizedMessage());
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callDB();
                    }
                });
            }
        });
    }

    private void sendMessage(String message) {
        // Empty text, or a blocked conversation, sends nothing.
        if (message.isEmpty() || blocked) return;
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("c", conversationId)
                .addFormDataPart("m", message)
                .build();
        Request request = new Request.Builder()
                .url("https://api.example/api/1.1/chat/send/YOUR_API_KEY/" + loggedinuser.getUsertoken() + "/")
                .post(formBody)
                .build();
        try {
            // execute blocks until the answer arrives, which the thread policy set in onCreate
            // allows on the main thread.
            Response response = client.newCall(request).execute();
            String Output = response.body().string();
            Log.e(TAG, "Response is: " + Output);
            // On any other result the text stays in the field so it can be sent again.
            if ((new JSONArray(Output)).optJSONObject(0).getString("result").matches("1")) {
                messageText.setText("");
                getFromAPI();
            }
        } catch (IOException e) {
            Log.e(TAG, "IO Exception " + e.getLocalizedMessage());
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + e.getLocalizedMessage());
        }
    }
}
