/*
 * Shows a searchable list of users fetched from a remote search endpoint, with pull-to-refresh and
 * paging on scroll. getFromAPI builds the request from the current query and an optional last-id
 * cursor. Its OkHttp callback posts view updates to the UI thread and hands the body to
 * parseResult, which turns the JSON into PeopleItem objects, checks each against the local follow
 * table, and then resets or extends the adapter. Loading starts from setMenuVisibility through
 * ApiController; later requests come from the search box, the swipe gesture and the scroll
 * listener. The loading flag and previousTotal gate paging, so a new page is requested only after
 * the item count has grown.
 */
package com.tortavel.makeupcontouring.fragment;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class People extends Fragment {
    private UsersRecyclerAdapter adapter;
    private Config config;
    private DatabaseHandler dbHelper;
    private List<PeopleItem> feedsList;
    int firstVisibleItem;
    private String lastPostTime;
    private UserProfile loggedinuser;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private TextView norecord;
    int previousTotal;
    private ProgressBar progressBar;
    private ArrayList<HashMap<String, String>> rssItemList;
    private EditText searchBox;
    private TextView searchStatus;
    private SwipeRefreshLayout swipeContainer;
    int totalItemCount;
    int visibleItemCount;
    OkHttpClient client = new OkHttpClient();
    private String TAG = "People";
    /**
     * How far past the first visible row the end of the list may be before the next page is
     * requested; see the trace in setRecyclerViewListerners.
     */
    private int visibleThreshold = 1;
    /**
     * "*" means no search term: the request lists users without a filter, the status reads
     * "Recently Joined", and names are not highlighted.
     */
    private String query = "*";
    /**
     * True while a page is expected; the scroll listener clears it once the adapter's item count
     * exceeds previousTotal.
     */
    private boolean loading = true;
    private Boolean firstLaunch = true;
    private Boolean ServiceCalled = false;
    /**
     * Stays true until a response succeeds, so each ApiController call made while the fragment is
     * visible repeats the first load until one works.
     */
    private boolean firstRun = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search, container, false);
        this.mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        this.mLayoutManager = new LinearLayoutManager(getActivity());
        this.mRecyclerView.setLayoutManager(this.mLayoutManager);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        this.progressBar.setVisibility(View.VISIBLE);
        // Tints the spinner's indeterminate drawable red by multiplying its colors.
        this.progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        this.searchStatus = (TextView) rootView.findViewById(R.id.statustxt);
        this.norecord = (TextView) rootView.findViewById(R.id.norecord);
        this.norecord.setText("Please wait...");
        this.swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // A swipe always reloads the first page for the current query; setting loading to true
        // makes the scroll listener wait for the item count to grow before it pages again.
        this.swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                People.this.firstLaunch = true;
                People.this.getFromAPI(null);
                People.this.loading = true;
            }
        });
        this.searchBox = (EditText) rootView.findViewById(R.id.search_query);
        this.searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Other editor actions are passed on as unhandled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    handled = true;
                    // A non-empty entry hides the keyboard and searches for the typed text; an
                    // empty entry resets the query to "*" and reloads the unfiltered list.
                    if (v.getText().length() > 0) {
                        View view = People.this.getActivity().getCurrentFocus();
                        if (view != null) {
                            ((InputMethodManager) People.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        People.this.query = v.getText().toString();
                        People.this.getFromAPI(null);
                    } else if (v.getText().length() == 0) {
                        People.this.query = "*";
                        People.this.getFromAPI(null);
                    } else {
                        handled = false;
                    }
                }
                return handled;
            }
        });
        this.config = new Config(getActivity());
        this.dbHelper = new DatabaseHandler(getActivity());
        this.loggedinuser = new UserProfile(getActivity());
        // The adapter is created once here; later loads change its data through resetAdaptor or
        // addItems instead of replacing it.
        this.adapter = new UsersRecyclerAdapter(getActivity(), this.feedsList, "people");
        this.mRecyclerView.setAdapter(this.adapter);
        this.swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        setRecyclerViewListerners();
        Log.e(this.TAG, "Called Post");
        return rootView;
    }

    /**
     * Used as the visibility signal: each change in menu visibility is passed to ApiController,
     * which acts only when the fragment is visible.
     */
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        ApiController(menuVisible);
    }

    private void ApiController(Boolean isvisible) {
        // getView() is null before onCreateView, so an early call is skipped, and the response
        // handlers never touch views that do not exist yet.
        if (isvisible && getView() != null && this.dbHelper.isNetworkAvailable()) {
            if (this.firstRun) {
                getFromAPI(null);
            }
            // The peopleUpdate flag in Config forces one reload and is cleared at once; if
            // firstRun is also true, both branches run and two first-page requests are sent.
            if (this.config.getLocal("peopleUpdate") != null && this.config.getLocal("peopleUpdate").matches("true")) {
                getFromAPI(null);
                this.config.setLocal("peopleUpdate", "false");
            }
        }
    }

    public void setRecyclerViewListerners() {
        // Paging trace with threshold 1: a page raises the count to 20 while previousTotal is 10,
        // so the next scroll sets loading to false and previousTotal to 20. Once the first visible
        // position reaches 18, the check 20 <= 18 + 1 + 1 holds, so the last record's id is sent
        // as the cursor and loading stays true until the count passes 20.
        this.mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                People.this.visibleItemCount = People.this.mRecyclerView.getChildCount();
                People.this.totalItemCount = People.this.mLayoutManager.getItemCount();
                People.this.firstVisibleItem = People.this.mLayoutManager.findFirstVisibleItemPosition();
                if (People.this.loading && People.this.totalItemCount > People.this.previousTotal) {
                    People.this.loading = false;
                    People.this.previousTotal = People.this.totalItemCount;
                }
                if (!People.this.loading && People.this.totalItemCount <= People.this.firstVisibleItem + People.this.visibleThreshold + 1) {
                    // feedsList becomes non-null only after the first parsed batch reaches the UI
                    // thread; before that, lastPostTime keeps its earlier value, null at first,
                    // and a first-page request goes out.
                    if (People.this.feedsList != null) {
                        People.this.lastPostTime = ((UsersRecyclerAdapter) People.this.mRecyclerView.getAdapter()).lastRecord().getId();
                    }
                    People.this.getFromAPI(People.this.lastPostTime);
                    People.this.loading = true;
                }
            }
        });
    }

    private void getFromAPI(final String lastTime) {
        String urlXtras = "?" + (Math.random() * 1000);
        if (lastTime != null) {
            urlXtras = "last-" + lastTime + "/";
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        }
        String url = "http://appservice.example/api/1.1/user/search/YOUR_API_KEY/" + this.query + "/" + urlXtras;
        Log.e(this.TAG, url);
        // The callback runs on an OkHttp worker thread, so every view change is posted with
        // runOnUiThread, and each post is skipped when getActivity() is null because the fragment
        // is detached.
        HttpUtil.get(url, new Callback() {
            public void onFailure(Call call, IOException e) {
                if (People.this.getActivity() != null) People.this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        People.this.swipeContainer.setRefreshing(false);
                    }
                });
                Log.e(People.this.TAG, "Try Again");
            }

            public void onResponse(Call call, Response response) throws IOException {
                // A non-success status only stops the refresh spinner; the list and firstRun stay
                // as they were.
                if (response.isSuccessful()) {
                    People.this.firstRun = false;
                    // The body is read on the worker thread. parseResult also runs there,
                    // including its database queries, and posts its own view updates.
                    final String myResponse = response.body().string();
                    if (People.this.getActivity() != null) People.this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            People.this.swipeContainer.setRefreshing(false);
                            People.this.progressBar.setVisibility(View.INVISIBLE);
                            People.this.norecord.setVisibility(View.INVISIBLE);
                            // matches needs the whole query to be one literal asterisk, so the
                            // pattern escapes it.
                            if (People.this.query.matches("\\*")) {
                                People.this.searchStatus.setText("Recently Joined");
                            } else {
                                People.this.searchStatus.setText("Search for : " + People.this.query);
                            }
                        }
                    });
                    People.this.parseResult(myResponse, lastTime);
                    People.this.firstLaunch = false;
                    return;
                }
                if (People.this.getActivity() != null) People.this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        People.this.swipeContainer.setRefreshing(false);
                    }
                });
            }
        });
    }

    /**
     * Wraps every case-insensitive occurrence of searchText in bold tags, each using the casing of
     * the first occurrence in user; with no occurrence, user comes back unchanged. Example: user
     * "Maria" and search "AR" give start 1 and the taken text "ar", so the result is
     * "M<b>ar</b>ia".
     */
    private String SearchHighlight(String user, String searchText) {
        int start = user.toLowerCase().indexOf(searchText.toLowerCase());
        if (start < 0) {
            return user;
        }
        // Pattern.quote makes the search text match literally, and quoteReplacement escapes $ and
        // \ in the replacement, so queries such as "a.b" or "$1" are not read as regex syntax.
        return user.replaceAll("(?i)" + Pattern.quote(searchText), Matcher.quoteReplacement("<b>" + user.substring(start, start + searchText.length()) + "</b>"));
    }

    /**
     * Expects a JSON array whose first object holds a users array. When lastT is null the items
     * replace the adapter's data; otherwise they are appended. A JSONException in the outer
     * structure is logged and leaves Posts null, so the list does not change.
     */
    private void parseResult(String result, final String lastT) {
        if (result != null) {
            this.ServiceCalled = true;
            final List<PeopleItem> subFeedList = new ArrayList<>();
            Boolean feedUpdated = false;
            JSONArray Posts = null;
            int insertedCount = 0;
            try {
                JSONArray json = new JSONArray(result);
                JSONObject postValue = json.optJSONObject(0);
                // The server signals no results with the string "null" in the first element's
                // "users" field. For a next page it only means there is none, and the list stays.
                if (postValue.getString("users").matches("null")) {
                    if (lastT == null && getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            People.this.norecord.setText("No user found");
                            People.this.norecord.setVisibility(View.VISIBLE);
                            People.this.mRecyclerView.setVisibility(View.GONE);
                        }
                    });
                    return;
                }
                // A non-empty result shows the list again, which undoes the "No user found" state
                // left by an earlier empty search.
                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        People.this.mRecyclerView.setVisibility(View.VISIBLE);
                        People.this.norecord.setVisibility(View.INVISIBLE);
                    }
                });
                Posts = postValue.getJSONArray("users");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(this.TAG, "Error:" + e.getMessage());
            }
            // An empty users array also leaves the list as it was, because items are built only
            // from a non-empty array.
            if (Posts != null && Posts.length() >= 1) {
                this.rssItemList = new ArrayList<>();
                for (int i = 0; i < Posts.length(); i++) {
                    Log.e(this.TAG, "--" + i);
                    try {
                        // A JSONException for one user skips only that user; the rest of the page
                        // still goes into subFeedList.
                        JSONObject post = Posts.optJSONObject(i);
                        PeopleItem item = new PeopleItem();
                        if (this.query.matches("\\*")) {
                            item.setFirstname(post.getString("first_name"));
                        } else {
                            item.setFirstname(SearchHighlight(post.getString("first_name"), this.query));
                        }
                        item.setProfile_img(post.getString("profile_pic"));
                        item.setUsername(post.getString("user_name"));
                        item.setId(post.getString("id"));
                        // Runs one local count query per user, with both ids escaped as SQL string
                        // literals; a count of exactly "0" sets followed to true, and any other
                        // count sets it to false.
                        if (this.dbHelper.queryValue("select count(_id) from follow where user_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(this.loggedinuser.getUserid())) + " and follow_id=" + DatabaseUtils.sqlEscapeString(post.getString("id"))).matches("0")) {
                            item.setFollowed(true);
                        } else {
                            item.setFollowed(false);
                        }
                        insertedCount++;
                        subFeedList.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(this.TAG, "Error:" + e.getMessage());
                    }
                }
                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (People.this.feedsList == null) {
                            People.this.feedsList = new ArrayList<>();
                        }
                        if (lastT == null) {
                            // A first page resets every paging counter, so the scroll listener
                            // measures growth from zero again, and then the list scrolls back to
                            // the top.
                            People.this.totalItemCount = People.this.visibleItemCount = People.this.firstVisibleItem = People.this.previousTotal = 0;
                            People.this.adapter.resetAdaptor(subFeedList);
                            People.this.mRecyclerView.getLayoutManager().scrollToPosition(0);
                        } else {
                            People.this.adapter.addItems(subFeedList);
                        }
                        Log.e(People.this.TAG, "-- After : " + People.this.adapter.getItemCount());
                    }
                });
            }
        }
    }

    private boolean findItem(String _itemId) {
        List<PeopleItem> feedsItemList = null;
        if (this.mRecyclerView.getAdapter() != null) {
            feedsItemList = ((UsersRecyclerAdapter) this.mRecyclerView.getAdapter()).getData();
        }
        if (feedsItemList == null) {
            return false;
        }
        boolean found = false;
        for (int i = 0; i < feedsItemList.size(); i++) {
            if (feedsItemList.get(i).getId().matches(_itemId)) {
                return true;
            }
        }
        return found;
    }
}
