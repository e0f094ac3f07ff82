/*
 * Shows a two-column staggered feed of posts that are neither featured nor hidden. Posts are read
 * first from a local SQLite cache and then refreshed from a remote JSON feed. callDB builds the
 * list from the cache and installs a fresh adapter. getFromAPI requests either the newest page or,
 * given a timestamp, the page that follows the last loaded post, and hands the body to
 * parseResult, which upserts records and users into the cache and then prepends, replaces or
 * appends items on the UI thread. A Firebase listener compares a remote count with the persisted
 * totalPosts to count unseen posts, while the scroll listener shows the "new posts" button and
 * asks for the next page near the end of the list.
 */
package com.tortavel.makeupcontouring.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tortavel.makeupcontouring.AnalyticsApplication;
import com.tortavel.makeupcontouring.Config;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.adapter.FreshRecyclerAdapter;
import com.tortavel.makeupcontouring.models.FeedItem;
import com.tortavel.makeupcontouring.utilities.CommentsPopup;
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

public class FreshPosts extends Fragment {

	OkHttpClient client = new OkHttpClient();
	private FreshRecyclerAdapter adapter;
	private ArrayList<HashMap<String,String>> rssItemList;
	private String TAG="Fresh";
	/**
	 * While true, an empty cache in callDB triggers a network fetch instead of the "no fresh"
	 * message; swipe refresh sets it again and a successful response clears it.
	 */
	private Boolean firstLaunch = true;
	private Firebase myFirebaseRef;
	private ValueEventListener realtimeListener;
	private String name="Fresh Posts";
	private Config config;

	int firstVisibleItem;
	/**
	 * post_at of the adapter's last record, sent to getFromAPI as the paging key for the next
	 * page.
	 */
	private String lastPostTime;
	/**
	 * parseResult puts an ad placeholder before every 12th visible post of a single response.
	 */
	private int AdsPostInterval = 12;
	private Tracker mTracker;
	private DatabaseHandler dbHelper;
	private TextView norecord;
	private Button moreLikes;

	private RecyclerView mRecyclerView;
	private StaggeredGridLayoutManager mLayoutManager;

	private int previousTotal = 0; // The total number of items in the dataset after the last load
	private boolean loading = true; // True if we are still waiting for the last set of data to load.
	private int visibleThreshold = 18; // The minimum amount of items to have below your current scroll position before loading more.
	int visibleItemCount, totalItemCount;

	private String SAVED_LAYOUT_MANAGER = "recycle_state";
	/**
	 * newPostsCount is the remote count minus totalPosts; the button fades in while it is above
	 * zero, and a newest-page response resets it. totalPosts mirrors the stored "totalfresh"
	 * value.
	 */
	private Integer newPostsCount = 0, totalPosts;
	private SwipeRefreshLayout swipeContainer;
	private Boolean ServiceCalled = false;
	/**
	 * Makes sure callDB runs only once, either from the intent extra in onCreateView or on the
	 * first visible call to ApiController.
	 */
	private boolean firstRun = true;
	private ProgressBar progressBar;
	private Snackbar snackBar;
	private List<FeedItem> feedsList;
	private Parcelable layoutManagerSavedState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// ****************************************
		// Inflate the layout posts
		// ****************************************
		View rootView = inflater.inflate(R.layout.posts, container, false);


		// Get a reference to the RecyclerView
		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

		// Two columns, scrolling vertically.
		mLayoutManager = new StaggeredGridLayoutManager(2 /*span*/,StaggeredGridLayoutManager.VERTICAL);


		// One Snackbar is reused by both network failure paths, which set its duration to short
		// before showing it.
		snackBar = Snackbar.make(rootView.findViewById(R.id.fragment_rootLayout), "Internet Connection Issue..", Snackbar.LENGTH_LONG);

		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.hasFixedSize();

		// Get a reference to the ProgressBar
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		// MULTIPLY tints the spinner's indeterminate drawable red.
		progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
		progressBar.setVisibility(View.INVISIBLE);
		norecord = (TextView)rootView.findViewById(R.id.norecord);
		norecord.setText("Please wait...");
		config = new Config(getActivity());
		dbHelper = new DatabaseHandler(getActivity());

		//get reference to Swipe View Container
		swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);

		// Pull to refresh always asks for the newest page. Setting loading keeps scroll paging
		// paused until the item count grows past previousTotal.
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				firstLaunch = true;
				getFromAPI(null);
				loading=true;
			}
		});

		//set refresh default colors
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

		//set More Likes Button
		moreLikes = (Button)rootView.findViewById(R.id.morelikes);
		// The button hides itself, shows the refresh spinner and fetches the newest page.
		// parseResult then zeroes newPostsCount, so scrolling up does not bring the button back.
		moreLikes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moreLikes.setVisibility(View.INVISIBLE);
				swipeContainer.setRefreshing(true);
				getFromAPI(null);
			}
		});
		moreLikes.setVisibility(View.INVISIBLE);
		// Keeps the button drawn above the recycler view that shares its parent.
		moreLikes.bringToFront();

		// The stored count is a string. When it is missing, 0 is used, so any positive remote
		// count is treated as new posts.
		if(config.getLocal("totalfresh")==null) {
			totalPosts=0;
		} else {
			totalPosts=Integer.valueOf(config.getLocal("totalfresh"));
		}
		//Google Analytics
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setClientId(config.getLocal("device"));
		mTracker.setScreenName("Activity:"+name);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// The scroll listener is attached before any data exists and is reinstalled when
		// parseResult replaces the whole list.
		setRecyclerViewListerners();


		Intent i = getActivity().getIntent();
		// When the hosting activity was started with "fresh" set to "true", the cache and the
		// network are loaded at once instead of waiting for setMenuVisibility. Clearing firstRun
		// stops ApiController from reading the cache a second time.
		if(i.hasExtra("fresh") && i.getStringExtra("fresh").matches("true")) {
			callDB();
			getFromAPI(null);
			firstRun=false;
		}

		return rootView;
	}

	/**
	 * Support library pager adapters call this as the page becomes current or leaves, so every
	 * visibility change goes through ApiController.
	 */
	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		ApiController(visible);
	}
	private void ApiController(Boolean visible) {
		// getView() is null before onCreateView, so an early call does nothing and firstRun stays
		// true for a later call.
		if (visible && getView() != null) {
			if(firstRun) {
				callDB();
				firstRun = false;
			}
			// The "freshUpdate" flag is reset to "false" right after the fetch starts, so each
			// time it is set it causes exactly one refresh.
			if(config.getLocal("freshUpdate")!=null && config.getLocal("freshUpdate").matches("true")) {
				getFromAPI(null);
				config.setLocal("freshUpdate","false");
			}
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		// A listener is added on every start and removed in onStop, so registrations stay paired.
		myFirebaseRef = new Firebase("https://sample-feed.example//fresh");
		if (myFirebaseRef != null) {
			realtimeListener = myFirebaseRef.addValueEventListener(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot snapshot) {
					if (snapshot != null && snapshot.getValue() != null) {
						Log.e(TAG, snapshot.getValue().toString());
						// The snapshot value is parsed as an integer. For example, remote 105 with
						// totalPosts 100 gives 5 and "5 New Posts", while 101 gives "1 New Post".
						// An equal or smaller value leaves newPostsCount unchanged. Only the text
						// is set here; the scroll listener controls visibility.
						if (Integer.valueOf(snapshot.getValue().toString()) > totalPosts) {
							Log.e(TAG, String.valueOf(totalPosts) + " X " + Integer.valueOf(snapshot.getValue().toString()));
							newPostsCount = Integer.valueOf(snapshot.getValue().toString()) - totalPosts;
							if (newPostsCount > 1) {
								moreLikes.setText(String.valueOf(newPostsCount) + " New Posts");
							} else {
								moreLikes.setText(String.valueOf(newPostsCount) + " New Post");
							}
						}
					}
				}

				@Override
				public void onCancelled(FirebaseError error) {
				}
			});
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removes the listener registered in onStart.
		myFirebaseRef.removeEventListener(realtimeListener);
	}

	/**
	 * Resets the paging counters and replaces any previous scroll listener, so counting starts
	 * over from an empty total.
	 */
	public void setRecyclerViewListerners() {
		previousTotal = 0;
		totalItemCount = 0;
		visibleItemCount = 0;
		mRecyclerView.clearOnScrollListeners();
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				int[] firstVisibleItem = null;

				visibleItemCount = mRecyclerView.getChildCount();
				totalItemCount = mLayoutManager.getItemCount();
				// Given null, the layout manager allocates an array with one position per span;
				// index 0 is the first column.
				firstVisibleItem = mLayoutManager.findFirstVisibleItemPositions(firstVisibleItem);

				// Scrolling down hides the button. Any other scroll, including dy of 0, fades it
				// in over one second if posts are pending and it is hidden.
				if(dy>0) {
					moreLikes.setVisibility(View.INVISIBLE);
				} else {
					if (newPostsCount>0 && moreLikes.getVisibility() == View.INVISIBLE) {
						Animation fadeIn = new AlphaAnimation(0, 1);
						fadeIn.setInterpolator(new DecelerateInterpolator());
						fadeIn.setDuration(1000);

						AnimationSet animation = new AnimationSet(false);
						animation.addAnimation(fadeIn);

						if (newPostsCount > 1) {
							moreLikes.setText(String.valueOf(newPostsCount) + " New Posts");
						} else {
							moreLikes.setText(String.valueOf(newPostsCount) + " New Post");
						}
						moreLikes.setAnimation(animation);
						moreLikes.setVisibility(View.VISIBLE);
						animation.start();
					}
				}

				// A growth in the item count means the previous page has arrived, so paging is
				// re-armed and the new total is recorded.
				if (loading && totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
				}

				// Fires when at most threshold+1 items lie past the first column's top item. For
				// example, with 40 items and first visible position 21, 21+18+1 = 40, so the next
				// page is requested.
				if (!loading && (totalItemCount <= (firstVisibleItem[0] + visibleThreshold+1))) {
					// End has been reached, load older posts

					if(feedsList!=null) {
						// Without a list from the cache, the previous lastPostTime is reused;
						// while it is still null, the newest page is fetched instead.
						lastPostTime = ((FreshRecyclerAdapter) mRecyclerView.getAdapter()).lastRecord().getPost_at();
					}
					getFromAPI(lastPostTime);
					loading = true;
				}

			}
		});
	}

	/**
	 * Opens the comments dialog with no fragment tag.
	 */
	public void showComments() {
		CommentsPopup comment = new CommentsPopup();
		comment.show(getFragmentManager(), null);
	}

	public void callDB() {
		int adCounter=AdsPostInterval-3;
		// Joins records with their author, skips featured and invisible rows, orders newest
		// created_on first and caps the result at 200. "liked" is the number of matching rows in
		// likes.
		String q = "select records.*,(select count(_id) from likes where post_id=records.serverId) as liked, user.user_name as user_name, user.first_name as first_name, user.profile_img as profile_img from records,user where records.user_id=user.serverId and featured=0 and invisible=0 order by created_on DESC limit 200";

		Cursor cursor = dbHelper.query(q);
		if(cursor!=null) {
			if (cursor.getCount() > 0) {
				feedsList = new ArrayList<FeedItem>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					adCounter++;
					FeedItem item = new FeedItem();
					item.setPostId(cursor.getString(cursor.getColumnIndex("serverId")));
					item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					item.setPostDescription(cursor.getString(cursor.getColumnIndex("desc")));
					item.setSource(cursor.getString(cursor.getColumnIndex("source")));
					item.setBlog_type(cursor.getInt(cursor.getColumnIndex("type")));
					item.setThumbnail(cursor.getString(cursor.getColumnIndex("image")));
					item.setFirstname(cursor.getString(cursor.getColumnIndex("first_name")));
					item.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
					item.setUserpic(cursor.getString(cursor.getColumnIndex("profile_img")));
					item.setLikeCount(cursor.getInt(cursor.getColumnIndex("like_count")));
					item.setCommentCount(cursor.getInt(cursor.getColumnIndex("comment_count")));
					// Tags are stored comma-joined with a trailing comma. Java's split drops the
					// trailing empty piece, so "a,b," gives ["a","b"].
					item.setTags(cursor.getString(cursor.getColumnIndex("tags")).split(","));
					item.setAd(false);
					item.setPost_at(cursor.getString(cursor.getColumnIndex("post_at")));
					// "liked" holds a count, so any value other than "0" marks the post as liked.
					if (cursor.getString(cursor.getColumnIndex("liked")).matches("0"))
						item.setLiked(false);
					else
						item.setLiked(true);
					feedsList.add(item);

					cursor.moveToNext();
				}

				progressBar.setVisibility(View.INVISIBLE);
				norecord.setVisibility(View.INVISIBLE);
			} else {
				// The first empty read triggers a fetch and clears the flag, so a later empty read
				// shows the "no fresh" message instead.
				if(firstLaunch) {
					norecord.setText("Please wait..");
					getFromAPI(null);
					firstLaunch=false;
				} else {
					norecord.setText("Sorry but no fresh found..");
				}
			}

			// The adapter is rebuilt even for an empty cursor; the scrollbar position is saved and
			// restored around the swap.
			int scrollbarPosition = mRecyclerView.getVerticalScrollbarPosition();
			adapter = new FreshRecyclerAdapter(getActivity(), this, feedsList, "fresh");
			mRecyclerView.setAdapter(adapter);
			mRecyclerView.smoothScrollToPosition(firstVisibleItem);
			mRecyclerView.setVerticalScrollbarPosition(scrollbarPosition);
		}
	}


	/**
	 * HttpUtil callbacks may arrive off the UI thread, so every view change below is posted
	 * through runOnUiThread.
	 */
	private void getFromAPI(final String lastTime) {
		moreLikes.setVisibility(View.INVISIBLE);
		// With no lastTime, a random query suffix makes each newest-page URL differ from the last
		// one. With a lastTime, the suffix becomes a "last-<time>/" path segment, and only this
		// paging case turns on the spinner here.
		String urlXtras="?"+(Math.random() * 1000);
		if(lastTime!=null) {
			urlXtras="last-"+lastTime+"/";
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					swipeContainer.setRefreshing(true);
				}
			});
		}
		String url = "https://api.example/api/1.1/feed/fresh/" + "YOUR_API_KEY" + "/" + config.getLocal("device") + "/"+urlXtras;

		Log.e(TAG, "Fetch:" + urlXtras);

		HttpUtil.get(url, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Clearing loading lets the next scroll retry the page.
				loading = false;
				// Can be run in background thread, so request should be called inside UI thread
				if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						swipeContainer.setRefreshing(false);
						snackBar.setDuration(Snackbar.LENGTH_SHORT);
						snackBar.show();
					}
				});

			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					String myResponse = response.body().string();
					// Parsing and all database writes run on the callback thread; parseResult
					// posts its own UI changes.
					parseResult(myResponse, lastTime);
					firstLaunch = false;

					if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							swipeContainer.setRefreshing(false);
							progressBar.setVisibility(View.INVISIBLE);
							norecord.setVisibility(View.INVISIBLE);
						}
					});

				} else {
					// Can be run in background thread, so request should be called inside UI thread
					if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							swipeContainer.setRefreshing(false);
							snackBar.setDuration(Snackbar.LENGTH_SHORT);
							snackBar.show();
						}
					});
				}
			}
		});
	}

	/**
	 * Expects a JSON array whose first object carries "posts" and "total". An empty body or a
	 * literal "null" posts value returns without changes.
	 */
	private void parseResult(String result, final String lastT) {
		if (result == null || result.isEmpty()) {
			return;
		} else {
			Boolean newData=false;
			JSONArray Posts = null;
			try {

				JSONArray json = new JSONArray(result);
				JSONObject postValue = json.optJSONObject(0);

				if (postValue.getString("posts").matches("null")) {
					return;
				} else {
					// Storing the total here is what the Firebase listener compares against on
					// later updates.
					totalPosts = postValue.getInt("total");
					config.setLocal("totalfresh",""+totalPosts);
				}

				// Only a newest-page response counts as catching up with pending posts.
				if (lastT == null) {
					newPostsCount = 0;
				}
				// On any JSON error above, Posts stays null and nothing below runs.
				Posts = postValue.getJSONArray("posts");
			} catch (JSONException e1) {
				e1.printStackTrace();
				Log.e(TAG, "Error:" + e1.getMessage());
			}
			if (Posts != null && Posts.length() >= 1) {

				// All inserts and updates for this response go through one bulk update, which is
				// completed and closed after the loop.
				dbHelper.startBulkUpdate();
				rssItemList = new ArrayList<HashMap<String, String>>();
				adapter.getItemCount();
				int insertedCount=0;

				String Liked;
				final List<FeedItem> subFeedList = new ArrayList<FeedItem>();
				int adCounter = 0;
				for (int i = 0; i < Posts.length(); i++) {
					try {
						JSONObject post = Posts.optJSONObject(i);

						if (post != null) {

							// Builds the same trailing-comma form that callDB splits, for example
							// ["x","y"] gives "x,y,".
							String finalTags = "";
							if(post.has("tags")) {
								try {
									// parse json data to string
									JSONArray tagsPost = post.getJSONArray("tags");

									if(tagsPost.length()>0) {
										for(int a = 0; a< tagsPost.length(); a++) {
											finalTags += tagsPost.getString(a) + ",";
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							ContentValues map = new ContentValues();
							map.put("serverId", post.getString("id"));
							map.put("type", post.getString("type"));
							map.put("title", post.getString("title"));
							map.put("desc", post.getString("desc"));
							map.put("image", post.getString("src"));
							map.put("created_on", post.getString("post_at"));
							map.put("featured", post.getString("featured"));
							map.put("like_count", post.getString("likes"));
							map.put("invisible", post.getString("is_ban"));
							map.put("source", post.getString("source"));
							map.put("post_at", post.getString("post_at"));
							// A null "messages" value leaves comment_count out of the row.
							if(!post.isNull("messages"))
								map.put("comment_count", post.getString("messages"));
							map.put("user_id", post.getString("user_id"));
							map.put("tags",finalTags);

							ContentValues usermap = new ContentValues();
							usermap.put("user_name", post.getString("user_name"));
							usermap.put("first_name", post.getString("first_name"));
							usermap.put("profile_img", post.getString("profile_pic"));
							usermap.put("serverId", post.getString("user_id"));

							try {
								// Rows are matched by server id. A new banned post is not stored;
								// an existing row is updated but keeps its local featured value.
								Cursor cursor = dbHelper.query("select _id,featured from records where serverId=" + DatabaseUtils.sqlEscapeString(post.getString("id")));
								if (cursor.getCount() == 0) {
									if(post.getString("is_ban").matches("0")) {
										dbHelper.insert("records", map);
										insertedCount++;
										newData=true;
									}
								}
								else {
									map.put("featured",cursor.getString(cursor.getColumnIndex("featured")));
									dbHelper.update("records", map, "_id=" + cursor.getInt(cursor.getColumnIndex("_id")));
								}
								cursor.close();

								// Users are matched by user_name and inserted or updated.
								Cursor cursorUser = dbHelper.query("select _id from user where user_name=" + DatabaseUtils.sqlEscapeString(String.valueOf(usermap.get("user_name"))));
								if (cursorUser.getCount() == 0) {
									dbHelper.insert("user", usermap);
								} else {
									dbHelper.update("user", usermap, "_id=" + cursorUser.getInt(cursorUser.getColumnIndex("_id")));
								}
								cursorUser.close();

								// Only posts that are not banned reach the list, and only they
								// advance the ad counter.
								if(post.getString("is_ban").matches("0")) {
									adCounter++;

									FeedItem item = new FeedItem();
									item.setPostId(post.getString("id"));
									item.setBlog_type(post.getInt("type"));
									item.setTitle(post.getString("title"));
									item.setPostDescription(post.getString("desc"));
									item.setSource(post.getString("source"));
									item.setThumbnail(post.getString("src"));
									item.setFirstname(post.getString("first_name"));
									item.setUsername(post.getString("user_name"));
									item.setUserpic(post.getString("profile_pic"));
									item.setLikeCount(Integer.valueOf(post.getString("likes")));
									if(!post.isNull("messages"))
										item.setCommentCount(Integer.valueOf(post.getString("messages")));
									else
										item.setCommentCount(0);
									item.setTags(finalTags.split(","));
									item.setAd(false);
									item.setPost_at(post.getString("post_at"));
									Liked = dbHelper.queryValue("select count(_id) from likes where post_id=" + DatabaseUtils.sqlEscapeString(post.getString("id")));
									if (Liked.matches("0"))
										item.setLiked(false);
									else
										item.setLiked(true);

									Log.e(TAG, adCounter + " -- " + AdsPostInterval);
									// insert an ad placeholder every AdsPostInterval posts
									if (adCounter == AdsPostInterval) {
										adCounter = 0;
										FeedItem aditem = new FeedItem();
										aditem.setAd(true);
										subFeedList.add(aditem);
									}
									subFeedList.add(item);
								}
							} catch (Exception e) {
								Log.e(TAG, "Exception:" + e);
							}
						}
					}
					catch (JSONException e1) {
						e1.printStackTrace();
						Log.e(TAG, "Error Main:" + e1.getMessage());
					}
				}
				final int finsertedCount=insertedCount;
				dbHelper.completeBulkUpdate();
				dbHelper.close();

				// The list changes only when at least one new record was inserted. A page made up
				// entirely of cached posts leaves the screen as it is, even when paging.
				if (newData && getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if (feedsList == null)
								feedsList = new ArrayList<FeedItem>();

							// A newest-page response with 30 or more inserts replaces the adapter
							// contents and deletes non-featured cached records whose serverId is
							// below the last new item. It then resets the paging counters by
							// reinstalling the scroll listener.
							if (lastT == null) {
								// many new posts: replace the list and drop older cached records
								if(finsertedCount>=30) {
									adapter.resetAdaptor(subFeedList);
									dbHelper.query("delete from records where serverId<" + DatabaseUtils.sqlEscapeString(subFeedList.get(subFeedList.size() - 1).getPostId()) + " and featured='0'");
									setRecyclerViewListerners();
									loading = false;
								} else {
									// Fewer inserts are placed at the top of the existing list.
									adapter.prependItems(subFeedList);
									loading = false;
								}

								StaggeredGridLayoutManager llm = (StaggeredGridLayoutManager) mRecyclerView.getLayoutManager();
								// Either newest-page case scrolls back to the first item.
								llm.scrollToPosition(0);
							} else {
								// A paged response is appended to the end of the list.
								adapter.addItems(subFeedList);
							}
						}
					});
				}
			}
		}
	}
}
