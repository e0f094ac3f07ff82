/*
 * Shows the logged-in user's notifications from the local notification table in a RecyclerView and
 * keeps the unread count on MainActivity current. onCreateView wires the views and does a first
 * load. onResume registers NotiReceiver for the action made of the package name plus ".noti" and
 * reloads, and onPause unregisters it, so broadcasts cause reloads only while the fragment is
 * resumed. Every reload goes through callDB, which refreshes the unread count through checkUnread,
 * rebuilds the item list from the database and installs a new adapter.
 */
package com.tortavel.makeupcontouring.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortavel.makeupcontouring.Config;
import com.tortavel.makeupcontouring.MainActivity;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.adapter.NotificationAdapter;
import com.tortavel.makeupcontouring.models.NotificationItem;
import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;

public class Notifications extends Fragment {
    public String UserName;
    private NotificationAdapter adapter;
    private Config config;
    private DatabaseHandler dbHelper;
    /**
     * Replaced with a fresh list on each load that finds rows; a load that finds none keeps the
     * previous value, which is null before the first load with rows.
     */
    private List<NotificationItem> feedsList;
    private IntentFilter filter;
    private UserProfile loggedinuser;
    private RecyclerView mRecyclerView;
    private TextView norecord;
    private ProgressBar progressBar;
    /**
     * Non-null only between onResume and onPause; onPause sets it to null after unregistering, so
     * a later pause does not unregister the same receiver again.
     */
    private NotiReceiver receiver;
    private ArrayList<HashMap<String, String>> rssItemList;
    private SwipeRefreshLayout swipeContainer;
    OkHttpClient client = new OkHttpClient();
    private String TAG = "Notifications";
    private int scrollD = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.notification, container, false);
        this.mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        this.mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.norecord = (TextView) rootView.findViewById(R.id.norecord);
        this.norecord.setText("Post, Like, Comment and be a makeup lover");
        // The placeholder stays shown unless callDB finds at least one row.
        this.norecord.setVisibility(View.VISIBLE);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // INVISIBLE keeps the bar's layout space but hides it, because the list is filled
        // synchronously from the local database.
        this.progressBar.setVisibility(View.INVISIBLE);
        this.config = new Config(getActivity());
        this.dbHelper = new DatabaseHandler(getActivity());
        this.loggedinuser = new UserProfile(getActivity().getApplicationContext());
        this.UserName = this.loggedinuser.getUsername();
        Log.e(this.TAG, getActivity().getPackageName() + ".noti");
        // A sender must broadcast exactly this action string, the package name followed by
        // ".noti", for NotiReceiver to trigger a reload.
        this.filter = new IntentFilter(getActivity().getPackageName() + ".noti");
        callDB();
        return rootView;
    }

    public void onPause() {
        super.onPause();
        if (this.receiver != null) {
            getActivity().unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    public void onResume() {
        super.onResume();
        // A new receiver is made on each resume to pair with the unregister in onPause, so at most
        // one instance is registered at a time.
        this.receiver = new NotiReceiver();
        getActivity().registerReceiver(this.receiver, this.filter);
        checkUnread();
        callDB();
        Log.e(this.TAG, "" + this.dbHelper.queryValue("select date('now')"));
    }

    /**
     * Counts rows whose read column is '0' and passes that count to MainActivity, or passes null
     * when the count is "0" or nobody is logged in; getActivity() must be a MainActivity, or the
     * cast throws ClassCastException.
     */
    public void checkUnread() {
        if (this.loggedinuser.isLoggedin()) {
            Log.e(this.TAG, "Check unread");
            String unread = this.dbHelper.queryValue("select count(_id) from notification where read='0'");
            // matches needs the whole string to equal "0", so a count such as "10" is still passed
            // on as unread.
            if (unread.matches("0")) {
                ((MainActivity) getActivity()).setUnread(null);
            } else {
                ((MainActivity) getActivity()).setUnread(unread);
            }
        } else {
            ((MainActivity) getActivity()).setUnread(null);
        }
    }

    /**
     * Does nothing when no user is logged in. Otherwise it reads at most 100 rows, newest updates
     * value first, builds one NotificationItem per row, and installs a new NotificationAdapter
     * that also receives this fragment.
     */
    public void callDB() {
        if (this.loggedinuser.isLoggedin()) {
            checkUnread();
            Cursor cursor = this.dbHelper.query("select * from notification order by updates DESC limit 100");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // GONE frees the placeholder's space once rows exist.
                    this.norecord.setVisibility(View.GONE);
                    this.feedsList = new ArrayList<>();
                    // Each column is looked up by name; a missing column gives index -1, and
                    // getString then fails for every row.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        Log.e(this.TAG, "" + cursor.getString(cursor.getColumnIndex("message")));
                        NotificationItem item = new NotificationItem();
                        item.setPostId(cursor.getString(cursor.getColumnIndex("post_id")));
                        item.setComment(cursor.getString(cursor.getColumnIndex("message")));
                        item.setUser_name(cursor.getString(cursor.getColumnIndex("user_name")));
                        item.setUser_pic(cursor.getString(cursor.getColumnIndex("user_pic")));
                        item.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
                        item.setTime(cursor.getString(cursor.getColumnIndex("updates")));
                        item.setId(cursor.getString(cursor.getColumnIndex("_id")));
                        item.setPostImage(cursor.getString(cursor.getColumnIndex("post_img")));
                        item.setLink(cursor.getString(cursor.getColumnIndex("link")));
                        item.setRead(cursor.getString(cursor.getColumnIndex("read")));
                        item.setNoti_type(cursor.getString(cursor.getColumnIndex("noti_type")));
                        this.feedsList.add(item);
                        cursor.moveToNext();
                    }
                    Log.e(this.TAG, "Total Records:" + this.feedsList.size());
                }
                this.progressBar.setVisibility(View.INVISIBLE);
                this.adapter = new NotificationAdapter(getActivity(), this, this.feedsList);
                this.mRecyclerView.setAdapter(this.adapter);
                // The cursor is closed only after every row has been copied into items, so the
                // adapter never reads from it.
                cursor.close();
            }
        }
    }

    /**
     * Reloads the list when the registered action arrives; a receiver registered without a handler
     * gets onReceive on the main thread, so callDB can touch views directly.
     */
    public class NotiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Notifications.this.callDB();
            Log.e(Notifications.this.TAG, "Received on Notificatio Fragment");
        }
    }
}
