/*
 * Lists the accounts that follow the user named in UserName, fetched from the API's followers
 * endpoint, in a swipe-to-refresh RecyclerView. The first request goes out as soon as the view is
 * created. Later requests come from a pull-down, or from onResume when the Config value
 * "followersUpdate" is "true". A broadcast whose action is the package name plus ".noti" re-runs
 * onResume. The HTTP callback parses the reply into feedsList on its own thread and posts
 * updateListview to the UI thread. updateListview rebuilds the adapter and, if setParent was given
 * a Profile, asks it to update its tabs.
 */
package com.tortavel.makeupcontouring.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

public class UserFollowingTags extends Fragment {

	/**
	 * setUser must run before onCreateView, which sends the first request with this value appended
	 * to the URL.
	 */
	public String UserName;

	public void setUser(String _user) {
		UserName = _user;
	}

	//swipe to refresh
	private SwipeRefreshLayout swipeContainer;

	//OkHttp Client
	OkHttpClient client = new OkHttpClient();

	private String TAG = "UserFollowers";

	private ArrayList<HashMap<String, String>> rssItemList;
	private RecyclerView mRecyclerView;
	private UsersRecyclerAdapter adapter;
	private ProgressBar progressBar;
	private List<PeopleItem> feedsList;
	private Config config;
	private DatabaseHandler dbHelper;
	private UserProfile loggedinuser;
	private TextView norecord;
	/**
	 * Holds the registered receiver, or null after onPause. onResume and onPause use it to keep at
	 * most one registration.
	 */
	private NotiReceiver receiver;
	private IntentFilter filter;
	/**
	 * updateListview casts this to Profile without a check, so any other fragment type passed to
	 * setParent fails there.
	 */
	private Fragment parent = null;

	public UserFollowingTags() {
	}

	public void setParent(Fragment _parent) {
		this.parent = _parent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.posts, container, false);

		// Only broadcasts whose action is this app's package name followed by ".noti" reach
		// NotiReceiver.
		filter = new IntentFilter(getActivity().getPackageName() + ".noti");

		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.VISIBLE);
		norecord = (TextView) rootView.findViewById(R.id.norecord);
		norecord.setText("Please wait...");

		config = new Config(getActivity());
		dbHelper = new DatabaseHandler(getActivity());
		loggedinuser = new UserProfile(getActivity().getApplicationContext());


		//Swipe to refresh
		swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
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


		// This screen requests as soon as its view exists, without waiting for a visibility
		// change.
		getFromAPI();


		return rootView;

	}


	private void getFromAPI() {

		// UserName is concatenated into the path without URL encoding.
		String url = "https://api.example/api/1.1/user/followers/YOUR_API_KEY/" + UserName + "/";

		HttpUtil.get(url, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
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

				final String myResponse = response.body().string();

				// Parsing and the per-user database queries run on the OkHttp callback thread.
				parseResult(myResponse);

				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							swipeContainer.setRefreshing(false);
						}
					});
				}
			}
		});
	}

	/**
	 * This receiver is tied to the fragment instance. Each matching broadcast replays onResume,
	 * which swaps in a fresh receiver and refreshes only if "followersUpdate" is "true".
	 */
	public class NotiReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			onResume();
			Log.e(TAG, "Received on Notificatio Fragment");
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		if (receiver != null) {
			// The field is cleared after unregistering so that onResume does not unregister the
			// same receiver again. Unregistering twice would throw IllegalArgumentException.
			getActivity().unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Keep only one registered receiver
		if (receiver != null) {
			// This path runs when NotiReceiver calls onResume directly while a receiver is still
			// registered. Without it, a second registration would be added.
			getActivity().unregisterReceiver(receiver);
		}
		receiver = new NotiReceiver();
		getActivity().registerReceiver(receiver, filter);

		// The value is reset to "false" right after the request is sent, so one set flag triggers
		// one refresh.
		if(config.getLocal("followersUpdate")!=null && config.getLocal("followersUpdate").matches("true")) {
			getFromAPI();
			config.setLocal("followersUpdate","false");
		}

	}

	// Whether a user with this id is already in the adapter
	private boolean findItem(String _itemId) {
		boolean found = false;

		List<PeopleItem> feedsItemList = null;

		// Reads the list of the attached adapter, and returns false before updateListview has set
		// one.
		UsersRecyclerAdapter adapter=(UsersRecyclerAdapter) mRecyclerView.getAdapter();

		if (adapter!= null) {
			feedsItemList = adapter.getData();
		}
		if(feedsItemList!=null) {

			for (int i = 0; i < feedsItemList.size(); i++) {
				PeopleItem item = feedsItemList.get(i);
				if (item.getId().matches(_itemId)) {
					found = true;
					return true;
				}
			}
		} else {
			return false;
		}

		return found;
	}

	private void parseResult(String result) {

		if (result != null && !result.isEmpty()) {

			Log.e(TAG, result);

			JSONObject post;

			try {
				JSONArray json = new JSONArray(result);

				// An empty array throws JSONException here. The catch below leaves the loading
				// view as it was.
				JSONObject postValue = json.getJSONObject(0);

				// The stored follower count is updated from "count" only when the listed user is
				// the logged-in one. matches requires the whole username to match UserName as a
				// regular expression.
				if(loggedinuser.getUsername().matches(UserName)) {
					loggedinuser.setFollowed(Integer.valueOf(postValue.getString("count")));
					Log.e(TAG, "Followed : " + postValue.getString("count"));
				}

				// Reset before the key check, so a missing or null "followers" value yields an
				// empty list and the no-followers message.
				feedsList = new ArrayList<PeopleItem>();
				if(postValue.has("followers") && !postValue.getString("followers").matches("null")) {

					Log.e(TAG,"Got followers");

					JSONArray Posts = postValue.getJSONArray("followers");

					if (Posts.length() > 0) {
						for (int i = 0; i < Posts.length(); i++) {

							// Null entries in the array are skipped.
							if (!Posts.isNull(i)) {
								post = Posts.optJSONObject(i);
								PeopleItem item = new PeopleItem();
								item.setFirstname(post.getString("first_name"));
								item.setProfile_img(post.getString("profile_pic"));
								item.setUsername(post.getString("user_name"));
								item.setId(post.getString("id"));

								//check user is already followed or not
								String count = dbHelper.queryValue("select count(_id) from follow where user_id='" + loggedinuser.getUserid() + "' and follow_id=" + DatabaseUtils.sqlEscapeString(post.getString("id")));
								// true is passed when the local follow table has no row for the
								// logged-in user and this id, and false for any other count.
								if (count.matches("0")) {
									item.setFollowed(true);
								} else {
									item.setFollowed(false);
								}

								feedsList.add(item);
							}
						}
					}

				}

				// Views are updated only on the UI thread, and only while the fragment is
				// attached.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateListview(false);
						}
					});
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "Error:" + e.getMessage());
			}

		}

	}

	private void updateListview(boolean noscroll) {

		Log.e(TAG,"updateListView");

		// A null list and an empty list both show the no-followers message.
		if(feedsList==null || feedsList.size()==0) {
			norecord.setText("Sorry, No Followers");
			norecord.setVisibility(View.VISIBLE);
		} else {
			norecord.setVisibility(View.GONE);
		}

		progressBar.setVisibility(View.INVISIBLE);
		// Initialize recycler view
		adapter = new UsersRecyclerAdapter(getActivity(),feedsList,"followers");
		// After the adapter is attached, a parent set through setParent is told to update its
		// tabs.
		mRecyclerView.setAdapter(adapter);

		//parent fragment
		if(parent!=null) {
			((Profile)parent).updateTabs();
		}

	}

}
