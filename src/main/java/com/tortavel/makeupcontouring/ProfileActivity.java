/*
 * Shows another user's profile. onCreate takes the user name from the intent, builds five pages
 * that each receive that name, and attaches the tabs with placeholder counts of "0". It then
 * fetches the user from the backend with HttpUtil. The reply is passed to updateProfile on the UI
 * thread, which fills in the display name, the bio, the picture and the real counts in the tab
 * titles. The tabs must already be attached when that reply arrives, because updateProfile renames
 * them by position.
 */
package com.tortavel.makeupcontouring;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortavel.makeupcontouring.adapter.ViewPagerAdapter;
import com.tortavel.makeupcontouring.fragment.PublicDiscussion;
import com.tortavel.makeupcontouring.fragment.PublicUserLikedPosts;
import com.tortavel.makeupcontouring.fragment.PublicUserPosts;
import com.tortavel.makeupcontouring.fragment.UserFollowers;
import com.tortavel.makeupcontouring.fragment.UserFollowing;
import com.tortavel.makeupcontouring.utilities.HttpUtil;

import java.io.IOException;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Another user's profile (the "user" extra), shown the way Profile shows one's own: picture,
 * names, bio, and the tabs Posts, Liked, Discussion, Followers and Following with their counts.
 */
public class ProfileActivity extends AppCompatActivity {

    private String TAG = "ProfileActivity";
    /**
     * Width and height in pixels that Glide resizes the profile picture to before showing it.
     */
    private int PROFILE_PIC_SIZE = 120;
    /**
     * The viewed user's name, used in the header, handed to every page and placed in the request
     * URL.
     */
    private String UserName;
    private ImageView user_picture;
    private TextView displayName;
    private TextView userBio;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Most callers send the name as a CharSequence (a view's content description)
        UserName = getIntent().getCharSequenceExtra("user").toString();
        user_picture = (ImageView) findViewById(R.id.imageuser);
        displayName = (TextView) findViewById(R.id.displayName);
        userBio = (TextView) findViewById(R.id.bio);
        ((TextView) findViewById(R.id.userName)).setText("@" + UserName);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter must be set before setupWithViewPager, which builds one tab per page from
        // getPageTitle.
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        getFromAPI();
    }

    /** The five pages, each given the user; the counts come with the header. */
    private void setupViewPager(ViewPager viewPager) {
        // Each page gets the user before it is added, so it knows whose data to load when its view
        // is made.
        PublicUserPosts posts = new PublicUserPosts();
        posts.setUser(UserName);
        PublicUserLikedPosts likes = new PublicUserLikedPosts();
        likes.setUser(UserName);
        PublicDiscussion discussion = new PublicDiscussion();
        discussion.setUser(UserName);
        UserFollowers followers = new UserFollowers();
        followers.setUser(UserName);
        UserFollowing following = new UserFollowing();
        following.setUser(UserName);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // A title holds the count and the label on two lines. The "0" stays until updateProfile
        // replaces it, or for good if the request fails.
        adapter.addFrag(posts, "0\nPosts");
        adapter.addFrag(likes, "0\nLiked");
        adapter.addFrag(discussion, "0\nDiscussion");
        adapter.addFrag(followers, "0\nFollowers");
        adapter.addFrag(following, "0\nFollowing");
        // A limit of 5 covers the four pages besides the visible one, so all five pages stay
        // created and are not rebuilt on swipes.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(adapter);
    }

    private void getFromAPI() {
        // The user name goes into the path as it is.
        String url = "http://api.example/api/1.1/user/YOUR_API_KEY/" + UserName + "/";
        HttpUtil.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request is only logged, so the header keeps its name, its "0" counts
                // and no picture.
                Log.e(TAG, "Try Again");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp thread, and the views are touched only inside
                // runOnUiThread.
                final String myResponse = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProfile(myResponse);
                    }
                });
            }
        });
    }

    /** [{"result":"1","user":{...}}]; an unknown user (result "0") leaves the profile empty. */
    private void updateProfile(String result) {
        try {
            // Only the first element of the array is read.
            JSONObject postValue = new JSONArray(result).optJSONObject(0);
            if (!postValue.getString("result").matches("1")) return;
            JSONObject user = postValue.getJSONObject("user");
            displayName.setText(user.getString("first_name"));
            // A missing bio comes as null and keeps the view hidden
            if (!user.getString("bio").matches("null")) {
                userBio.setVisibility(View.VISIBLE);
                userBio.setText(user.getString("bio"));
            }
            // The image is resized to PROFILE_PIC_SIZE square, shows the placeholder while
            // loading, and gets rounded corners (radius 20, margin 10).
            Glide.with(this).load(user.getString("profile_pic"))
                    .override(PROFILE_PIC_SIZE, PROFILE_PIC_SIZE)
                    .placeholder(R.drawable.ic_action_home)
                    .bitmapTransform(new RoundedCornersTransformation(this, 20, 10))
                    .into(user_picture);
            // Tab indexes follow the addFrag order in setupViewPager. For example, posts "12"
            // gives the title "12\nPosts".
            tabLayout.getTabAt(0).setText(user.getString("posts") + "\nPosts");
            tabLayout.getTabAt(1).setText(user.getString("likes") + "\nLiked");
            tabLayout.getTabAt(2).setText(user.getString("discussion") + "\nDiscussion");
            tabLayout.getTabAt(3).setText(user.getString("followers") + "\nFollowers");
            tabLayout.getTabAt(4).setText(user.getString("following") + "\nFollowing");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error:" + e.getMessage());
        }
    }
}
