/*
 * Lists the followers of the user named by UserName, marking each one with a flag taken from the
 * local follow table. Loading is driven by menu visibility. setMenuVisibility calls ApiController,
 * which fetches on the first visible pass and fetches again when a followersUpdate flag in Config
 * or a positive followed count on the logged-in profile calls for it. parseResult handles the
 * response inside the HTTP callback, may store the follower count on the logged-in profile, and
 * posts updateListview. That method replaces the adapter and asks the parent Profile to refresh
 * its tabs. While resumed, the fragment keeps a broadcast receiver for the package's noti action
 * registered, and that receiver calls onResume again.
 */
package com.tortavel.makeupcontouring.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.adapter.UsersRecyclerAdapter;
import com.tortavel.makeupcontouring.models.PeopleItem;
import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;
import com.tortavel.makeupcontouring.utilities.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFollowers extends Fragment {
    private RecyclerView mRecyclerView;
    private UsersRecyclerAdapter adapter;
    OkHttpClient client = new OkHttpClient();
    private ProgressBar progressBar;
    private TextView norecord;
    private ArrayList<HashMap<String, String>> rssItemList;
    private List<PeopleItem> feedsList;
    private Config config;
    private DatabaseHandler dbHelper;
    private UserProfile loggedinuser;
    private String TAG = "UserFollowers";
    public String UserName;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Stays null unless setParent is called; while it is null, updateListview skips the tab
     * refresh.
     */
    private Fragment parent = null;
    /**
     * Cleared only by a response, never by a failure, so ApiController keeps fetching on each
     * visible pass until some response arrives.
     */
    private Boolean firstRun = true;


    public void setParent(Fragment _parent) {
        parent = _parent;
    }

    /**
     * Must be called before the fragment becomes visible, since ApiController fetches with
     * whatever UserName holds at that moment.
     */
    public void setUser(String _user) {
        UserName = _user;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.posts, container, false);
        // The action is the package name followed by .noti. The filter is built here, before
        // onResume registers the receiver with it.
        filter = new IntentFilter(getActivity().getPackageName() + ".noti");

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        norecord = (TextView) rootView.findViewById(R.id.norecord);
        norecord.setText("Please wait...");


        /* Database Handler */

        config = new Config(getActivity());
        dbHelper = new DatabaseHandler(getActivity());
        loggedinuser = new UserProfile(getActivity().getApplicationContext());

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getFromAPI();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        Log.e(TAG, isVisible() + " Called User Followers : " + isFragmentUIActive());

        return rootView;
    }

    /**
     * Pagers call setMenuVisibility as a page is shown or hidden. Apart from the swipe, this is
     * the only path that starts a fetch.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        ApiController(visible);

    }

    private void ApiController(Boolean visible) {
        if (visible) {
            // getView() is null before onCreateView and after the view is destroyed. config and
            // loggedinuser are also assigned in onCreateView, so nothing below runs without them.
            if (getView() != null) {
                // The checks are independent, so one visible pass can start more than one request.
                // For example, the first visible pass with followersUpdate set to true fetches
                // twice.
                if (firstRun) {
                    getFromAPI();
                }
                // The flag is set back to false right after, so each setting of it causes one
                // extra fetch only.
                if (config.getLocal("followersUpdate") != null && config.getLocal("followersUpdate").matches("true")) {
                    getFromAPI();
                    config.setLocal("followersUpdate", "false");
                }
                // Once a list exists and the stored followed count is above zero, every visible
                // pass fetches again.
                if (loggedinuser.getFollowed() != null && Integer.valueOf(loggedinuser.getFollowed()) > 0) {
                    if (feedsList != null) {
                        getFromAPI();
                    }
                }
            }
        }
    }

    private void getFromAPI() {

        String url = "http://makeup-api.example/api/1.1/user/followers/"
                + "YOUR_API_KEY" + "/"
                + UserName + "/";

        HttpUtil.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            swipeContainer.setRefreshing(false);
                            progressBar.setVisibility(View.INVISIBLE);
                            norecord.setText("Internet Connection Issue..");
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Set before parsing, so even a response that fails to parse marks the first run
                // as done.
                firstRun = false;
                final String myResponse = response.body().string();
                parseResult(myResponse);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            swipeContainer.setRefreshing(false);
                        }
                    });
                }
            }
        });

    }

    /**
     * Calling onResume re-registers a fresh receiver and logs, but it does not start a fetch by
     * itself.
     */
    public class NotiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            UserFollowers.this.onResume();
            Log.e(TAG, "Received on Notificatio Fragment");

        }
    }

    private NotiReceiver receiver;
    private IntentFilter filter;

    /**
     * Unregisters so broadcasts stop while the fragment is paused. The field is nulled, so the
     * next onResume does not unregister the same receiver twice.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Any existing receiver is unregistered before a new one is registered, so a call coming from
     * NotiReceiver does not leave two receivers listening.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        receiver = new NotiReceiver();
        getActivity().registerReceiver(receiver, filter);
        Log.e(TAG, isVisible() + " Called User Followers : " + isFragmentUIActive());
    }

    private boolean findItem(String _itemId) {
        boolean found = false;
        UsersRecyclerAdapter adapter = (UsersRecyclerAdapter) mRecyclerView.getAdapter();
        List<PeopleItem> feedsItemList = null;
        if (adapter != null)
            feedsItemList = adapter.getData();

        if (feedsItemList != null) {
            for (int i = 0; i < feedsItemList.size(); i++) {
                PeopleItem it = feedsItemList.get(i);
                if (it.getId().matches(_itemId)) {
                    found = true;
                    break;
                }
            }
            return found;
        } else {
            return false;
        }
    }

    /**
     * True while the fragment is added to an activity and is neither detached nor being removed.
     */
    public boolean isFragmentUIActive() {
        return isAdded() && !isDetached() && !isRemoving();
    }

    /**
     * Expects [{"count":...,"followers":[{...}]}]. When the logged-in user is viewing their own
     * followers, count is saved as their followed value, which ApiController reads later. A
     * missing or null followers value still leads to an empty list and the empty message.
     */
    private void parseResult(String result) {

        if (result != null && !result.isEmpty()) {
            JSONArray Posts = null;
            Log.e(TAG, result);
            try {
                JSONObject postValue = new JSONArray(result).getJSONObject(0);

                // Applies only to the logged-in user's own list, so viewing someone else's
                // followers leaves the stored count alone.
                if (loggedinuser.isLoggedin() && loggedinuser.getUsername().matches(UserName)) {
                    loggedinuser.setFollowed(Integer.valueOf(postValue.getString("count")));
                    Log.e(TAG, "Followed : " + postValue.getString("count"));
                }

                // Assigned before the followers check, so even a response without followers
                // replaces the previous list with an empty one.
                feedsList = new ArrayList<PeopleItem>();

                // getString returns the text null for a JSON null, and this test catches that
                // before getJSONArray would throw.
                if (postValue.has("followers") && !postValue.getString("followers").matches("null")) {
                    Log.e(TAG, "Got followers");
                    Posts = postValue.getJSONArray("followers");
                    if (Posts.length() > 0) {
                        for (int i = 0; i < Posts.length(); i++) {
                            if (!Posts.isNull(i)) {
                                JSONObject post = Posts.optJSONObject(i);

                                PeopleItem item = new PeopleItem();
                                item.setFirstname(post.getString("first_name"));
                                item.setProfile_img(post.getString("profile_pic"));
                                item.setUsername(post.getString("user_name"));
                                item.setId(post.getString("id"));

                                // The follower id has its single quotes doubled before it is
                                // placed inside the SQL literal.
                                if (dbHelper.queryValue("select count(_id) from follow where user_id='" + loggedinuser.getUserid() + "' and follow_id='" + post.getString("id").replace("'", "''") + "'").matches("0")) {
                                    item.setFollowed(true);
                                } else {
                                    item.setFollowed(false);
                                }
                                feedsList.add(item);
                            }
                        }
                    }
                }


                // If the fragment was detached during the request, the parsed list stays in
                // feedsList but is not shown.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            updateListview(false);
                        }
                    });
                }

            } catch (final JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error:" + e.getMessage());
            }
        }

    }

    /**
     * Runs on the UI thread. The empty text is made visible again here, because an earlier
     * non-empty result hid it with GONE.
     */
    private void updateListview(boolean noscroll) {
        Log.e(TAG, "updateListView");
        if (feedsList == null || feedsList.size() == 0) {
            norecord.setText("Sorry, No Followers");
            norecord.setVisibility(View.VISIBLE);
        } else {
            norecord.setVisibility(View.GONE);
        }

        progressBar.setVisibility(View.INVISIBLE);

        // Each call creates a new adapter, which receives the items and the fixed mode string.
        adapter = new UsersRecyclerAdapter(getActivity(), feedsList, "followers");
        mRecyclerView.setAdapter(adapter);

        // A parent that is set must be a Profile, because it is cast before updateTabs is called.
        if (parent != null) {
            ((Profile) parent).updateTabs();
        }

    }
}
