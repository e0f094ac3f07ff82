/*
 * Loads the accounts that the user named in UserName follows from the remote API and shows them in
 * a RecyclerView inside a swipe-to-refresh container. A request starts when setMenuVisibility
 * forwards a visible state to ApiController, or when the user pulls down. getFromAPI sends the
 * request asynchronously, and its callback runs parseResult on the HTTP thread to build feedsList.
 * parseResult then posts updateListview to the UI thread, which rebuilds the adapter. When the
 * fragment becomes visible, firstRun and the "followingUpdate" value kept in Config decide whether
 * another request goes out.
 */
package com.tortavel.makeupcontouring.fragment;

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

public class UserFollowing extends Fragment {

	/**
	 * Target account whose following list is shown. setUser must set it before a request, because
	 * it is appended to the URL as it is, and a null becomes the text "null".
	 */
	public String UserName;

	public void setUser(String _user) {
		UserName = _user;
	}

	//swipe to refresh
	private SwipeRefreshLayout swipeContainer;

	//OkHttp Client
	OkHttpClient client = new OkHttpClient();

	private String TAG = "UserFollowing";

	/**
	 * Cleared only when a response arrives. A failed request leaves it true, so the next time the
	 * fragment becomes visible it fetches again.
	 */
	private boolean firstRun = true;

	private ArrayList<HashMap<String, String>> rssItemList;
	private RecyclerView mRecyclerView;
	private UsersRecyclerAdapter adapter;
	private ProgressBar progressBar;
	private List<PeopleItem> feedsList;
	private Config config;
	private DatabaseHandler dbHelper;
	private UserProfile loggedinuser;
	private TextView norecord;



	public UserFollowing() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view starts in a loading state, with the progress bar shown and a placeholder
		// message. updateListview or the failure callback later replaces this state.
		View rootView = inflater.inflate(R.layout.posts, container, false);

		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.VISIBLE);
		norecord = (TextView) rootView.findViewById(R.id.norecord);
		norecord.setText("Please wait...");


		// config, dbHelper and loggedinuser are only created here. Code that uses them must run
		// after onCreateView, which ApiController ensures through its getView() check.
		config = new Config(getActivity());
		dbHelper = new DatabaseHandler(getActivity());
		loggedinuser = new UserProfile(getActivity().getApplicationContext());


		//Swipe to refresh
		swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
		// A pull-down always sends a new request, regardless of firstRun or the Config flag.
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


		return rootView;

	}


	/* detect it visible or not */
	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
		// Every visibility change is forwarded, and ApiController ignores the hidden case.
		ApiController(visible);
	}

	private void ApiController(Boolean visible) {

		if (visible) {
			// getView() stays null until onCreateView has returned. This check therefore keeps
			// config from being used before it is created.
			if (getView() != null) {

				// This check and the one below can both be true in the same call, and then two
				// requests are sent.
				if(firstRun) {
					getFromAPI();
				}

				// When the stored value is "true", a request is sent and the value is reset to
				// "false" at once, before the response arrives, so one set flag causes one
				// refresh.
				if(config.getLocal("followingUpdate")!=null && config.getLocal("followingUpdate").matches("true")) {
					getFromAPI();
					config.setLocal("followingUpdate","false");
				}

			}

		}
	}

	private void getFromAPI() {

		// UserName is concatenated into the path without URL encoding.
		String url = "https://api.example/api/1.1/user/following/YOUR_API_KEY/" + UserName + "/";

		HttpUtil.get(url, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				// OkHttp runs its callbacks off the main thread. getActivity() is null once the
				// fragment is detached, and in that case the failure is dropped without touching
				// any views.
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

				// Cleared before parsing, so even a body that fails to parse counts as a completed
				// first load.
				firstRun = false;
				final String myResponse = response.body().string();

				// Parsing, including one local database query per listed user, runs on this
				// background thread. Only the view update is posted to the UI thread.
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

	// Whether a user with this id is already in the adapter
	private boolean findItem(String _itemId) {
		boolean found = false;

		List<PeopleItem> feedsItemList = null;

		// Reads the list held by whichever adapter is attached, so the result reflects the last
		// updateListview. It returns false before any adapter has been set.
		UsersRecyclerAdapter adapter=(UsersRecyclerAdapter) mRecyclerView.getAdapter();

		if (adapter!= null) {
			feedsItemList = adapter.getData();
		}
		if(feedsItemList!=null) {

			for (int i = 0; i < feedsItemList.size(); i++) {
				PeopleItem item = feedsItemList.get(i);
				// String.matches treats the argument as a regular expression that must match the
				// whole id.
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

		// A null or empty body is ignored, which leaves the progress bar and the "Please wait..."
		// text in place.
		if (result != null && !result.isEmpty()) {

			Log.e(TAG, result);

			int insertedCount = 0;
			JSONObject post;
			feedsList = new ArrayList<PeopleItem>();

			try {
				JSONArray json = new JSONArray(result);
				// The reply must be an array whose first object holds "count" and "following". An
				// empty array throws JSONException here, and the catch then leaves the view
				// unchanged.
				JSONObject postValue = json.getJSONObject(0);

				// The stored following count is updated only when a user is logged in and this
				// screen shows that same user.
				if(loggedinuser.isLoggedin()) {
					if (loggedinuser.getUsername().matches(UserName)) {
						loggedinuser.setFollowing(Integer.valueOf(postValue.getString("count")));
						Log.e(TAG, "Following : " + postValue.getString("count"));
					}
				}

				// getString reads a JSON null as the string "null", so this check excludes both a
				// missing list and a null list.
				if(postValue.has("following") && !postValue.getString("following").matches("null")) {

					Log.e(TAG,"Got following");

					JSONArray Posts = postValue.getJSONArray("following");

					feedsList = new ArrayList<PeopleItem>();

					if (Posts.length() > 0) {
						Log.e(TAG, "Got following " + Posts.length());


						for (int i = 0; i < Posts.length(); i++) {

							// Null entries are skipped, so feedsList can end up shorter than the
							// array.
							if (!Posts.isNull(i)) {
								post = Posts.optJSONObject(i);
								PeopleItem item = new PeopleItem();
								item.setFirstname(post.getString("first_name"));
								item.setProfile_img(post.getString("profile_pic"));
								item.setUsername(post.getString("user_name"));
								item.setId(post.getString("id"));

								//check user is already followed or not
								String count = dbHelper.queryValue("select count(_id) from follow where user_id='" + loggedinuser.getUserid() + "' and follow_id=" + DatabaseUtils.sqlEscapeString(post.getString("id")));
								// The flag passed to setFollowed is true when the local follow
								// table has no row pairing the logged-in user with this id. For
								// example, a count of "1" gives false.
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

				Log.e(TAG,"f"+insertedCount);

				// The adapter and views are changed only on the UI thread.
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

		// A null list and an empty list both show the no-following message.
		if(feedsList==null || feedsList.size()==0) {
			norecord.setText("Sorry, No Following");
			norecord.setVisibility(View.VISIBLE);
		} else {
			norecord.setVisibility(View.GONE);
		}

		progressBar.setVisibility(View.INVISIBLE);
		// Initialize recycler view
		adapter = new UsersRecyclerAdapter(getActivity(),feedsList,"followers");
		mRecyclerView.setAdapter(adapter);

	}

}
