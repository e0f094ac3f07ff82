/*
 * Lists the comments of a post, or the replies to one comment, fetched from the backend, and lets
 * a signed-in user add one. commentId "0" selects the post-level list and any other value selects
 * that comment's replies; it sets the title, the hint, the request path and the "c" field sent.
 * getFromAPI fetches, and parseResult builds CommentItems and sets the adapter on the UI thread.
 * sendComment posts synchronously; on success it bumps the local comment count, sets sent and
 * refetches, so the list scrolls to the end.
 */
package com.tortavel.makeupcontouring;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.tortavel.makeupcontouring.adapter.MyCommentsAdapter;
import com.tortavel.makeupcontouring.models.CommentItem;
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
 * The comments of a post (extra postid), or one comment and its replies (extra commentid), and a
 * field to add a comment or a reply.
 */
public class CommentActivity extends AppCompatActivity {
    private String TAG = CommentActivity.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private EditText commentText;
    private UserProfile loggedinuser;
    private DatabaseHandler dbHelper;
    private String postId;
    /**
     * "0" means no parent comment; replaced when the commentid extra is present.
     */
    private String commentId = "0";
    /**
     * Set by a successful send and cleared when the next list is shown. If that fetch fails or
     * does not return result "1", it stays true until a later one.
     */
    private boolean sent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sending calls the backend on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(R.layout.activity_comment);
        loggedinuser = new UserProfile(getApplicationContext());
        dbHelper = new DatabaseHandler(this);
        Intent i = getIntent();
        postId = i.getStringExtra("postid");
        // Without a commentid extra the screen lists the post's own comments.
        if (i.getStringExtra("commentid") != null) {
            commentId = i.getStringExtra("commentid");
        }
        // matches("0") is true only for exactly "0".
        setTitle(commentId.matches("0") ? "Comments" : "Replies");
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        commentText = (EditText) findViewById(R.id.commentText);
        if (!commentId.matches("0")) {
            commentText.setHint("Write a reply");
        }
        findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loggedinuser.isLoggedin()) {
                    sendComment(commentText.getText().toString().trim());
                } else {
                    startActivity(new Intent(CommentActivity.this, LoginActivity.class));
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
            }
        });
        getFromAPI();
    }

    private void getFromAPI() {
        // A signed-out user is sent as token "0".
        String token = loggedinuser.isLoggedin() ? loggedinuser.getUsertoken() : "0";
        HttpUtil.get("https://app.example/api/1.1/comments/YOUR_API_KEY/" + postId + "/" + commentId + "/" + token + "/", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "IO Exception " + e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on the HTTP callback's thread; parseResult moves to the UI thread only to
                // set the adapter.
                parseResult(response.body().string());
            }
        });
    }

    private void parseResult(String Output) {
        final List<CommentItem> feedsList = new ArrayList<>();
        try {
            JSONObject jRoot = (new JSONArray(Output)).optJSONObject(0);
            // Anything but exactly "1" leaves the current list on screen.
            if (!jRoot.getString("result").matches("1")) return;
            JSONArray comments = jRoot.getJSONArray("comments");
            // Items keep the order of the comments array, and the last one is the one scrolled to
            // after sending.
            for (int i = 0; i < comments.length(); i++) {
                JSONObject comment = comments.getJSONObject(i);
                CommentItem item = new CommentItem();
                item.setCommentId(comment.getString("id"));
                // post_id, parent_id, likes and replies arrive as text and must hold integers for
                // Integer.valueOf.
                item.setPostId(Integer.valueOf(comment.getString("post_id")));
                item.setParentId(Integer.valueOf(comment.getString("parent_id")));
                item.setComment(comment.getString("comment"));
                item.setUserId(comment.getString("user_id"));
                item.setUsername(comment.getString("user_name"));
                item.setFirstname(comment.getString("first_name"));
                item.setUserpic(comment.getString("profile_pic"));
                item.setLikeCount(Integer.valueOf(comment.getString("likes")));
                item.setIsLiked(comment.getString("is_liked"));
                item.setReplyCount(Integer.valueOf(comment.getString("replies")));
                item.setPostat(comment.getString("post_at"));
                feedsList.add(item);
            }
        } catch (JSONException e) {
            // A malformed answer drops the whole list, and the adapter is not replaced.
            Log.e(TAG, "JSONException " + e.getLocalizedMessage());
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new adapter is built on each load rather than the old one being updated.
                mRecyclerView.setAdapter(new MyCommentsAdapter(CommentActivity.this, feedsList, commentId));
                // After sending, the new comment (the last one) is shown.
                if (sent) mRecyclerView.scrollToPosition(feedsList.size() - 1);
                sent = false;
            }
        });
    }

    private void sendComment(String message) {
        // Text that is empty after trimming sends nothing.
        if (message.isEmpty()) return;
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("p", postId)
                .addFormDataPart("c", commentId)
                .addFormDataPart("m", message)
                .build();
        Request request = new Request.Builder()
                .url("https://app.example/api/1.1/comment/YOUR_API_KEY/" + loggedinuser.getUsertoken() + "/")
                .post(formBody)
                .build();
        try {
            // Blocks on the main thread, which the policy set in onCreate allows.
            Response response = client.newCall(request).execute();
            String Output = response.body().string();
            Log.e(TAG, "Response is: " + Output);
            // On any other result the text stays in the field.
            if ((new JSONArray(Output)).optJSONObject(0).getString("result").matches("1")) {
                commentText.setText("");
                // The post's comment count in the local feeds follows.
                dbHelper.query("update records set comment_count=comment_count+1 where serverId=?", postId).close();
                sent = true;
                // The refetch shows the new comment and, with sent set, scrolls to it.
                getFromAPI();
            }
        } catch (IOException e) {
            Log.e(TAG, "IO Exception " + e.getLocalizedMessage());
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + e.getLocalizedMessage());
        }
    }
}
