/*
 * Shows the logged-in user's conversation list from a local SQLite table and keeps that table in
 * step with a remote endpoint. A load posts the user id and then, on a background thread, inserts
 * or updates one row per returned conversation before handing back to the UI thread. There callDB
 * rebuilds the list and a new adapter from the table. Loads start on resume, on becoming visible,
 * and when a shared "conversationUpdate" flag is set, while a broadcast named after the package
 * plus ".noti" only re-reads the table. A signed-out user sees the empty-state layout instead.
 */
package com.tortavel.makeupcontouring.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortavel.makeupcontouring.Config;
import com.tortavel.makeupcontouring.MainActivity;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.adapter.ConversationAdapter;
import com.tortavel.makeupcontouring.models.ConversationItem;
import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conversation extends Fragment
    {

            private RecyclerView mRecyclerView;
            private ConversationAdapter adapter;
            OkHttpClient client = new OkHttpClient();
            private String TAG = "Conversation";
            /**
             * Items handed to the adapter; callDB replaces it with a fresh list on the UI thread,
             * and the load thread only creates it if it is still null.
             */
            private List<ConversationItem> feedsList;
            private ArrayList<HashMap<String, String>> rssItemList;
            private int scrollD = 0;
            private ProgressBar progressBar;
            /**
             * While true, each time the fragment becomes visible with a view in place it starts a
             * load.
             */
            private boolean firstRun = true;
            private UserProfile loggedinuser;
            private DatabaseHandler dbHelper;
            private SwipeRefreshLayout swipeContainer;
        private LinearLayout rootLayout,norecordLayout;
        private TextView norecord;
    private Config config;
    public String UserName;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }




    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.notification, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        rootLayout=(LinearLayout) rootView.findViewById(R.id.fragment_rootLayout);
        norecordLayout= (LinearLayout) rootView.findViewById(R.id.norecordlayout);
        norecord = (TextView) rootView.findViewById(R.id.norecord);
        norecord.setText("Explorer makeup lover and start chat with them");
        // The empty-state text starts visible; callDB hides it once the table holds at least one
        // conversation.
        norecord.setVisibility(View.VISIBLE);
        progressBar= (ProgressBar)rootView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);
        config = new Config(getActivity());
        dbHelper= new DatabaseHandler(getActivity());
        loggedinuser= new UserProfile(getActivity().getApplicationContext());
        UserName=loggedinuser.getUsername();
        // Signed out: the list is hidden, the empty layout is shown and the table is never read.
        if(!loggedinuser.isLoggedin()){
            rootLayout.setVisibility(View.INVISIBLE);
            norecordLayout.setVisibility(View.VISIBLE);
        }
        else{
            callDB();
        }

        Log.e(TAG,getActivity().getPackageName()+".noti");
        // The filter must exist before onResume registers the receiver, which holds because a
        // fragment's view is created before it resumes.
        filter = new IntentFilter(getActivity().getPackageName() + ".noti");

        return rootView;
    }


        @Override
        public void onPause() {
            super.onPause();
            // The receiver is reset to null so a second pause without a resume does not unregister
            // it twice, which Android rejects with an exception.
            if(receiver != null) {
                getActivity().unregisterReceiver(receiver);
                receiver = null;
            }
        }


        @Override
        public void onResume() {
            super.onResume();
            // A fresh receiver is paired with each resume and released in onPause, so broadcasts
            // only refresh the list while the fragment is in the foreground.
            receiver = new Conversation.NotiReceiver();
            getActivity().registerReceiver(receiver, filter);
            getFromAPI();
        }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // A pager calls this as its page becomes shown or hidden, which can happen before the view
        // exists.
        ApiController(visible);
    }

        private void ApiController(Boolean visible) {

            // Calls made before onCreateView are ignored, since config and the views are only set
            // there.
            if (visible  && getView()!=null) {

                    if(firstRun ){
                        getFromAPI();
                    }

                // Only the exact string "true" triggers a load, and the flag is reset at once, so
                // one set flag yields one extra load. If both this and firstRun fire, two loads
                // start and the lock in the worker runs them one after the other.
                if(config.getLocal("conversationUpdate")!=null && config.getLocal("conversationUpdate").matches("true")){
                   getFromAPI();
                   config.setLocal("conversationUpdate","false");
               }

            }
        }


    public void checkUnread(){
        if(!loggedinuser.isLoggedin()) {
            ((MainActivity) getActivity()).setUnread(null);
        }
        else{
            Log.e(TAG,"Check unread");
            // Counts unread rows in the notification table. A count of "0" clears the badge by
            // passing null, and any other count is passed on as text.
            String unread= dbHelper.queryValue("select count(_id) from notification where read='0'");
            if(unread.matches("0")){
                ((MainActivity) getActivity()).setUnread(null);
            }
            else{
                ((MainActivity) getActivity()).setUnread(unread);
            }

        }

    }


    /**
     * Reacts to the ".noti" broadcast by re-reading the local table only, with no network call.
     */
    public class NotiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A receiver registered without a handler runs on the main thread, so callDB may touch
            // views here.
            callDB();
            Log.e(TAG,"Received on Notificatio Fragment");
        }

    }

        private IntentFilter filter;
        private NotiReceiver receiver;

        private void getFromAPI() {
            if(loggedinuser.isLoggedin()){
            final OkHttpClient client = new OkHttpClient();


            // The request carries a single form field, "u", holding the user id.
            RequestBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("u", loggedinuser.getUserid())
                    .build();
            final Request request = new Request.Builder()
                    .url("http://api.example/api/1.1/conversation/YOUR_API_KEY/")
                    .post(formBody)
                    .build();

            // The network call runs synchronously, so it is kept off the main thread.
            new Thread(new Runnable() {
            @Override
            public void run() {
            // One load at a time: two loads at once would both insert a new conversation.
            synchronized (Conversation.class) {
            try {
                Response response = client.newCall(request).execute();

                String Output = response.body().string();
                Log.e(TAG,""+loggedinuser.getUserid() +" Response is: " +Output);
                // The body must be a JSON array, and only its first object is read; the
                // conversations sit under its "conversations" key.
                JSONObject jRoot = (new JSONArray(Output)).optJSONObject(0);
                JSONArray conversations = jRoot.getJSONArray("conversations");
                JSONObject comment;
                if (feedsList == null) feedsList = new ArrayList<ConversationItem>();
                for (int i = 0; i < conversations.length(); i++) {
                    comment = conversations.optJSONObject(i);
                    // Entries without a "message" key are skipped and leave the table unchanged.
                    if(comment.has("message")){
                        ContentValues map= new ContentValues();
                        map.put("conversation_id",comment.getString("id"));
                        map.put("message",comment.getString("message"));
                        map.put("title",comment.getString("title"));
                        map.put("conversation_pic",comment.getString("image"));
                        map.put("updates",comment.getString("time"));
                        // Looks up the local row for this conversation id, escaped as an SQL
                        // string literal.
                        final Cursor cursor = dbHelper.query("select _id,updates from conversation where conversation_id="+DatabaseUtils.sqlEscapeString(comment.getString("id")));

                        if (cursor.getCount() == 0) {
                            // not exist
                            map.put("mute_till", dbHelper.queryValue("select datetime('now','-1 day')"));
                            dbHelper.insert("conversation", map);

                        } else {
                            // exist
                            if (!comment.getString("time").equals(cursor.getString(cursor.getColumnIndex("updates")))) {

                                map.put("read", "1");
                            }

                            // The row is updated by its local _id taken from the lookup.
                            dbHelper.update("conversation", map, "_id=" +  cursor.getInt(cursor.getColumnIndex("_id")));


                        }
                        cursor.close();

                    }
                }

                // If the fragment has been detached when the response arrives, the table is still
                // updated but the list is not refreshed.
                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callDB();
                    }
                });
            } catch (JSONException e) {
                // A parse or network failure keeps any rows already written by this load and skips
                // the refresh.
                e.printStackTrace();
                Log.e(TAG,"JSONException "+e.getLocalizedMessage());
            }
            catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG,"IO Exception "+e.getLocalizedMessage());
            }
            }
            }
            }).start();
        }
        }



        /**
         * Rebuilds the list from at most the 100 conversations with the greatest "updates" values,
         * newest first, and sets a new adapter. For each row it also counts that conversation's
         * unread chat messages.
         */
        public void callDB() {

            if(loggedinuser.isLoggedin()){
                // The badge count is refreshed before the list, on every rebuild.
                checkUnread();

            String q = "select * from conversation order by updates DESC limit 100";
            final Cursor cursor = dbHelper.query(q);
            if(cursor!=null){

                if(cursor.getCount()>0){
                    norecord.setVisibility(View.GONE);
                    rootLayout.setVisibility(View.VISIBLE);
                    norecordLayout.setVisibility(View.INVISIBLE);
                    feedsList= new ArrayList<>();
                    cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            // Counts this conversation's chat rows still marked read='0'.
                            Integer read= Integer.valueOf(dbHelper.queryValue("select count(_id) from chat where read='0' and conversation_id="+DatabaseUtils.sqlEscapeString(cursor.getString(cursor.getColumnIndex("conversation_id")))));
                            ConversationItem item = new ConversationItem();

                                item.setComment(cursor
                                        .getString(cursor.getColumnIndex("message")));
                                item.setUser_name(cursor
                                        .getString(cursor.getColumnIndex("title")));
                                item.setUser_pic(cursor.getString(cursor
                                        .getColumnIndex("conversation_pic")));
                                item.setTime(cursor.getString(cursor.getColumnIndex("updates")));
                                item.setBlocked(cursor.getString(cursor.getColumnIndex("blocked")));

                                item.setConversationId(cursor.getString(cursor.getColumnIndex("conversation_id")));
                            // The unread count is padded to at least two digits: 3 becomes "03", 0
                            // becomes "00" and 12 stays "12".
                            if (read < 10) {
                                item.setRead("0"+read);
                            } else {
                                item.setRead(""+read);
                            }
                            feedsList.add(item);
                            cursor.moveToNext();
                     }
                    Log.e(TAG,"Total Records:"+feedsList.size());
                }
                else{
                    // With an empty table the empty layout replaces the list.
                    norecordLayout.setVisibility(View.VISIBLE);
                    rootLayout.setVisibility(View.INVISIBLE);
                }
                progressBar.setVisibility(View.INVISIBLE);
                // A new adapter is built on every call instead of updating the old one.
                adapter = new ConversationAdapter(getActivity(),Conversation.this, feedsList);
                mRecyclerView.setAdapter(adapter);
                // The cursor is closed only after every row has been copied into items.
                cursor.close();
            }

               }

        }
    }
