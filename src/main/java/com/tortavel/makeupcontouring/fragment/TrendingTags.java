/*
 * Shows trending tags, each with four preview images, backed by a local trending table. On view
 * creation, callDB first draws whatever the table already holds. getFromAPI then requests fresh
 * data keyed by the stored device value. In the response callback, parseResult empties the table,
 * writes each tag that has four posts inside one bulk update, and finally reloads the list on the
 * UI thread through callDB. The table is therefore the hand-off between the network callback and
 * the list, and a swipe refresh repeats the whole fetch and rewrite.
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

import com.tortavel.makeupcontouring.Config;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.adapter.TrendingTagAdapter;
import com.tortavel.makeupcontouring.models.TagItem;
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

public class TrendingTags extends Fragment {
    private RecyclerView mRecyclerView;
    private TrendingTagAdapter adapter;
    OkHttpClient client = new OkHttpClient();
    private ArrayList<HashMap<String, String>> rssItemList;
    private List<TagItem> feedsList;
    private ProgressBar progressBar;
    private TextView norecord;
    private SwipeRefreshLayout swipeContainer;
    private Config config;
    private DatabaseHandler dbHelper;
    private String TAG = "Posts";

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
        progressBar.setVisibility(View.VISIBLE);

        norecord = (TextView) rootView.findViewById(R.id.norecord);
        norecord.setText("Please wait...");

        /* Database Handler */

        config = new Config(getActivity());
        // The same handler serves both the cache read in callDB and the rewrite in parseResult.
        dbHelper = new DatabaseHandler(getActivity());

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

        // Cached rows go on screen first, so the list is filled while the request is still
        // running.
        callDB();
        getFromAPI();

        return rootView;
    }

    private void getFromAPI() {

        // The path is the key segment, the device value read from Config's local store, and a
        // fixed version suffix.
        String url = "http://makeup-api.example/api/1.1/explorer/"
                + "YOUR_API_KEY" + "/"
                + config.getLocal("device") + "/v-21/";

        HttpUtil.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                // Parsing and all database writes happen inside this callback; only the final
                // redraw is posted to the UI thread.
                parseResult(myResponse);
            }
        });

    }

    /**
     * Expects [{"explorer":[{"title":...,"posts":[{"src":...},...]},...]}]. If the explorer array
     * cannot be read, Explorer stays null and the method returns before the table is touched, so
     * the old cached rows remain.
     */
    public void parseResult(String result) {

        if (result != null && !result.isEmpty()) {
            JSONArray Explorer = null;
            try {
                JSONObject postValue = new JSONArray(result).optJSONObject(0);

                Explorer = postValue.getJSONArray("explorer");

                if (postValue.getString("explorer").matches("null")) {
                    return;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Covers the failure paths above, which leave the trending rows as they were.
            if (Explorer == null) {
                return;
            }

            // The table is emptied before the inserts, so after a refresh it holds only the tags
            // from this response, not a merge with earlier ones.
            dbHelper.query("delete from trending");
            // All inserts and updates below fall between startBulkUpdate and completeBulkUpdate.
            // JSON and database errors are caught per tag, so one bad tag does not stop the rest.
            dbHelper.startBulkUpdate();

            rssItemList = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < Explorer.length(); i++) {

                if (!Explorer.isNull(i)) {
                    try {

                        // A tag is stored only if its posts array has non-null entries at indices
                        // 0 to 3; each missing image clears this flag.
                        Boolean insert = true;

                        JSONObject featured = Explorer.optJSONObject(i);

                        JSONArray postimage = featured.getJSONArray("posts");

                        ContentValues map = new ContentValues();
                        String title = featured.getString("title").replaceAll("'", "'");
                        // Only the first letter is upper-cased, so contour becomes Contour and the
                        // rest of the title is kept as sent.
                        map.put("tag", Character.toString(title.charAt(0)).toUpperCase() + title.substring(1));

                        // isNull is true both for a JSON null and for an index past the end. A tag
                        // with only three posts therefore fails at index 3 and is not stored.
                        if (!postimage.isNull(0)) {
                            map.put("image1", postimage.optJSONObject(0).getString("src"));
                        } else {
                            insert = false;
                        }
                        if (!postimage.isNull(1)) {
                            map.put("image2", postimage.optJSONObject(1).getString("src"));
                        } else {
                            insert = false;
                        }
                        if (!postimage.isNull(2)) {
                            map.put("image3", postimage.optJSONObject(2).getString("src"));
                        } else {
                            insert = false;
                        }
                        if (!postimage.isNull(3)) {
                            map.put("image4", postimage.optJSONObject(3).getString("src"));
                        } else {
                            insert = false;
                        }

                        if (insert) {
                            try {
                                // quotes doubled so the tag is safe inside SQL literals
                                String safeTag = map.getAsString("tag").replace("'", "''");
                                // Looks for an existing row for this tag before choosing between
                                // insert and update.
                                Cursor cursor = dbHelper.query("select _id from trending where tag='" + safeTag + "' and created_on='" + map.get("created_on") + "'");
                                // A zero count means no row matched, and a new row is inserted.
                                // Otherwise the matching row is updated with the same values.
                                if (cursor.getCount() == 0) {
                                    dbHelper.insert("trending", map);
                                } else {
                                    dbHelper.update("trending", map, "tag='" + safeTag + "' and created_on=now()");
                                }
                                // The cursor is closed after either branch.
                                cursor.close();
                            } catch (Exception e) {
                                Log.e(TAG, "Exception:" + e);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Error:" + e.getMessage());
                    }
                }
            }

            // Ends the bulk update once every tag has been processed, and then closes the handler.
            dbHelper.completeBulkUpdate();
            dbHelper.close();
            // If the fragment has been detached, the rows stay written but nothing is redrawn; the
            // next callDB shows them.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        swipeContainer.setRefreshing(false);
                        // Reloads from the table, so the screen shows what was actually stored,
                        // capped at 25 rows.
                        callDB();
                    }
                });
            }
        }

    }


    /**
     * Reads up to 25 trending rows into TagItems and installs a new TrendingTagAdapter, passing it
     * this fragment as well. When the table is empty, feedsList keeps its previous value, which is
     * null before any rows were ever read, and that value is handed to the adapter. It touches
     * views, so it has to run on the UI thread.
     */
    public void callDB() {
        String q = "select * from trending limit 25";
        Cursor feedCursor = dbHelper.query(q);
        if (feedCursor != null) {
            if (feedCursor.getCount() > 0) {
                feedsList = new ArrayList<TagItem>();

                // moveToFirst positions the cursor on the first row, and the loop stops once the
                // cursor passes the last one.
                for (feedCursor.moveToFirst(); !feedCursor.isAfterLast(); feedCursor.moveToNext()) {
                    TagItem item = new TagItem();
                    // Columns are looked up by name, so the table must have tag and image1 to
                    // image4.
                    item.setTag(feedCursor.getString(feedCursor.getColumnIndex("tag")));
                    item.setImage1(feedCursor.getString(feedCursor.getColumnIndex("image1")));
                    item.setImage2(feedCursor.getString(feedCursor.getColumnIndex("image2")));
                    item.setImage3(feedCursor.getString(feedCursor.getColumnIndex("image3")));
                    item.setImage4(feedCursor.getString(feedCursor.getColumnIndex("image4")));
                    feedsList.add(item);

                }

            }

            // Both status views are hidden even when there are zero rows, so an empty table shows
            // a blank list rather than a message.
            norecord.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);

            adapter = new TrendingTagAdapter(getActivity(), this, feedsList);
            mRecyclerView.setAdapter(adapter);
        }

    }
}
