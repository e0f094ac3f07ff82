/*
 * Shows the posts the logged-in user has liked, read from the local records, user and likes
 * tables, in a swipe-to-refresh RecyclerView. callDB is the display step. When it finds no rows
 * during a first request, it calls getFromAPI. That request's parseResult replaces the likes table
 * with the server's ids, and callDB then runs again on the UI thread. FirstRequest gates the
 * network: requests go out only while it is true, a response sets it false, and a pull-down sets
 * it true again. A screen-view hit is sent to the analytics tracker each time the view is created.
 */
package com.tortavel.makeupcontouring.fragment;

import android.content.ContentValues;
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

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tortavel.makeupcontouring.AnalyticsApplication;
import com.tortavel.makeupcontouring.Config;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.adapter.MyRecyclerAdapter;
import com.tortavel.makeupcontouring.models.FeedItem;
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

public class UserLikedPosts extends Fragment {

	private Tracker mTracker;

	//swipe to refresh
	private SwipeRefreshLayout swipeContainer;
	/**
	 * When true, getFromAPI may use the network and an empty local result triggers it. When false,
	 * an empty result is final.
	 */
	private Boolean FirstRequest;

	//OkHttp Client
	OkHttpClient client = new OkHttpClient();

	private String TAG = "MyLikes";

	private String name = "My Posts";
	private DatabaseHandler dbHelper;
	private UserProfile loggedinuser;

	private ArrayList<HashMap<String, String>> rssItemList;
	private RecyclerView mRecyclerView;
	private MyRecyclerAdapter adapter;
	private ProgressBar progressBar;
	private Config config;
	private TextView norecord;
	private List<FeedItem> feedsList;

	public UserLikedPosts() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.posts, container, false);

		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		// The progress bar starts hidden, and callDB shows it only when it falls back to the
		// network.
		progressBar.setVisibility(View.INVISIBLE);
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
				// Must be set before the call, because getFromAPI only hides the progress bar
				// while the flag is false.
				FirstRequest = true;
				getFromAPI();
			}
		});
		// Configure the refreshing colors
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);


		FirstRequest = true;
		// Local data is shown first, and the network is used only if that data is empty.
		callDB();

		// Get tracker.
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		// The screen name is built from the name field, giving "Activity:My Posts".
		mTracker.setScreenName("Activity:" + name);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());


		return rootView;

	}

	public void callDB(){
		Cursor cursor;
		// Joins likes, records and user for the logged-in id, excludes the user's own posts, and
		// orders newest like first by likes._id. Because every returned row already has a matching
		// likes row, the liked subquery counts at least 1.
		String q = "select records.*, (select count(_id) from likes where post_id=records.serverId and user_id=" + loggedinuser.getUserid() + ") as liked ," +
				"user.user_name as user_name, " +
				"user.first_name as first_name, " +
				"user.profile_img as profile_img, " +
				"strftime('%Y-%m-%d %H:%M:%S',`likes`.`created_on`) as `created_ons` " +
				"from records,user,likes where likes.user_id="+loggedinuser.getUserid()+" and likes.post_id=records.serverId and records.user_id=user.serverId and records.user_id<>" + loggedinuser.getUserid() + " order by `likes`.`_id` DESC ";
		cursor = dbHelper.query(q);

		// A null cursor skips everything, including the adapter update.
		if (null != cursor) {

			if (cursor.getCount() > 0) {

				feedsList = new ArrayList<FeedItem>();

				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

					FeedItem item = new FeedItem();
					item.setPostId(cursor.getString(cursor.getColumnIndex("serverId")));
					item.setBlog_type(cursor.getInt(cursor.getColumnIndex("type")));
					item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					item.setPostDescription(cursor.getString(cursor.getColumnIndex("desc")));
					item.setSource(cursor.getString(cursor.getColumnIndex("source")));
					item.setThumbnail(cursor.getString(cursor.getColumnIndex("image")));
					item.setFirstname(cursor.getString(cursor.getColumnIndex("first_name")));
					item.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
					item.setUserpic(cursor.getString(cursor.getColumnIndex("profile_img")));
					item.setLikeCount(cursor.getInt(cursor.getColumnIndex("like_count")));
					item.setCommentCount(cursor.getInt(cursor.getColumnIndex("comment_count")));
					// Tags are stored as one comma-separated string, so "a,b" becomes two tags.
					item.setTags(cursor.getString(cursor.getColumnIndex("tags")).split(","));

					// Any count other than "0" marks the item as liked.
					if (cursor.getString(cursor.getColumnIndex("liked")).matches("0")) {
						item.setLiked(false);
					} else {
						item.setLiked(true);
					}

					feedsList.add(item);
				}


				progressBar.setVisibility(View.INVISIBLE);
				norecord.setVisibility(View.GONE);

			} else {
				// While FirstRequest is set, an empty table is treated as not yet synced and the
				// server is asked. After a response, an empty table shows the no-likes message.
				if (FirstRequest) {
					norecord.setText("Please wait...");
					progressBar.setVisibility(View.VISIBLE);
					getFromAPI();
				} else {
					norecord.setText("You haven't liked any post...");
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
			cursor.close();

			// Initialize recycler view
			adapter = new MyRecyclerAdapter(getActivity(), this, feedsList, "mylikes");
			mRecyclerView.setAdapter(adapter);

		}


	}

	private void getFromAPI() {

		// While the flag is false, no request is sent.
		if (!FirstRequest) {
			progressBar.setVisibility(View.INVISIBLE);
		} else {

			// A random number is appended as the query string, so each request URL differs. The
			// user's token is part of the path.
			String url = "https://api.example/api/1.1/profile/likes/YOUR_API_KEY/YOUR_API_KEY/" + loggedinuser.getUsertoken() + "/?" + Math.random() * 1000;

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

					// parseResult writes to the local database on this callback thread.
					parseResult(myResponse);

					// Cleared after parsing, so if the table is still empty the callDB posted
					// below shows the no-likes message instead of requesting again.
					FirstRequest = false;

					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								swipeContainer.setRefreshing(false);
								// This runs in addition to any callDB posted by parseResult, so
								// one response can rebuild the list twice.
								callDB();
							}
						});
					}
				}
			});
		}
	}

	private void parseResult(String result) {

		if (result != null && !result.isEmpty()) {

			Boolean newData = false;

			try {
				JSONArray json = new JSONArray(result);

				JSONObject postValue = json.getJSONObject(0);

				// If "likes" is missing or its array is empty, the local likes table is left
				// unchanged.
				if (postValue.has("likes")) {

					Log.e(TAG, "Got likes");

					JSONArray Likes = postValue.getJSONArray("likes");

					if (Likes.length() > 0) {
						Log.e(TAG, "Total Likes" + Likes.length());

						//reset all likes and re insert
						dbHelper.query("DELETE FROM likes");

						dbHelper.startBulkUpdate();
						// Inserted from last to first so that the first server entry gets the
						// highest _id. For example, ["p:7","p:3"] inserts 3 and then 7, so 7 sorts
						// first under callDB's _id DESC order.
						for (int i = Likes.length() - 1; i >= 0; i--) {

							ContentValues map = new ContentValues();
							// The "p:" prefix is stripped, so "p:12" is stored as post_id "12".
							map.put("post_id", Likes.getString(i).replace("p:", ""));
							map.put("user_id", loggedinuser.getUserid());
							dbHelper.insert("likes", map);
							Log.e(TAG, i + "Insert Likes " + Likes.getString(i));
							newData = true;

						}
						// The batch is completed before the helper is closed, and callDB later
						// queries through the same dbHelper.
						dbHelper.completeBulkUpdate();
						dbHelper.close();

						// newData is true whenever at least one row was inserted, which is always
						// the case once this branch has run its loop.
						if (newData) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										callDB();
									}

								});
							}
						}
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "Error:" + e.getMessage());
			}

		}

	}

}
