/*
 * Shows one of two screens, chosen by whether a user is logged in: a sign-in prompt that opens
 * LoginActivity, or the logged-in user's profile. The profile view fills in picture, display name,
 * @username and bio from UserProfile, then builds a ViewPager of five child fragments whose tab
 * titles carry counts. updateTabs rewrites those titles on each resume so the counts stay current
 * after other screens change them. A popup menu offers edit profile, logout, the store listing and
 * the terms page; logout wipes the local tables and two settings before signing out and asking
 * MainActivity to redraw its pager.
 */
package com.tortavel.makeupcontouring.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.tortavel.makeupcontouring.BrowserActivity;
import com.tortavel.makeupcontouring.Config;
import com.tortavel.makeupcontouring.EditProfileActivity;
import com.tortavel.makeupcontouring.LoginActivity;
import com.tortavel.makeupcontouring.MainActivity;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.adapter.TrendingTagAdapter;
import com.tortavel.makeupcontouring.adapter.ViewPagerAdapter;
import com.tortavel.makeupcontouring.models.TagItem;
import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import okhttp3.OkHttpClient;

public class Profile extends Fragment implements View.OnClickListener {
    GoogleApiAvailability google_api_availability;
    SignInButton signIn_btn;
    GoogleApiClient google_api_client;
    OkHttpClient client = new OkHttpClient();
    private ProgressDialog progress_dialog;
    private String TAG = "Profile";
    private LinearLayout infobox;
    private ImageView user_picture;

    /**
     * Width and height, in pixels, that Glide resizes the profile picture to before the
     * rounded-corner transform, so 120 gives a 120x120 image.
     */
    private int PROFILE_PIC_SIZE = 120;
    private UserProfile loggedinuser;
    private boolean ControlVisible = true;
    private ImageButton moreOptions;

    private Config config;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView follower;
    private String followerText = "";

    private LinearLayout usertabs;
    private int request_code;
    private ConnectionResult connection_result;
    private boolean is_intent_inprogress;
    private boolean is_signInBtn_clicked;

    private static final int SIGN_IN_CODE = 0;
    private ViewGroup ContainerPrivate;
    private TrendingTagAdapter adapter;
    private RecyclerView mRecyclerView;
    private List<TagItem> feedsList;
    private ArrayList<HashMap<String, String>> rssItemList;
    private int posts;
    private int Likes;
    private ProgressBar progressBar;
    private DatabaseHandler dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;

        ContainerPrivate = container;
        config = new Config(getActivity());
        // Built from the application context, so the profile object does not hold on to the
        // activity; the same instance later feeds the tab counts and the sign-out.
        loggedinuser =  new UserProfile(getActivity().getApplicationContext());
        dbHelper=new DatabaseHandler(getActivity().getApplicationContext());

        Log.e(TAG, "User Logged in :" + loggedinuser.isLoggedin());
        // The choice is made only when the view is created, so after a login or logout the
        // fragment must be rebuilt to switch layouts.
        if (!loggedinuser.isLoggedin()) {
            rootView = inflater.inflate(R.layout.fragment_profile_not_login, container, false);
            // The fragment itself is the listener; onClick below handles only this button's id.
            rootView.findViewById(R.id.sign_in_button).setOnClickListener(this);
            ((MainActivity) getActivity()).hideAddButton();

        } else {

            rootView = inflater.inflate(R.layout.fragment_profile, container, false);
            ((MainActivity) getActivity()).showAddButton();
            // user_picture must be assigned before setProfilePic, which loads straight into this
            // view.
            user_picture = (ImageView) rootView.findViewById(R.id.imageuser);
            setProfilePic(loggedinuser.getUserProfilePic());
            TextView userName = (TextView) rootView.findViewById(R.id.displayName);
            userName.setText(loggedinuser.getDisplayname());
            TextView userEmail = (TextView) rootView.findViewById(R.id.userName);
            userEmail.setText("@" + loggedinuser.getUsername());
            TextView userBio = (TextView) rootView.findViewById(R.id.bio);
            // The bio view stays in its layout's default state unless the about text is something
            // other than the exact string "null", which is how an empty bio arrives here.
            if (!loggedinuser.getAboutyou().matches("null")) {
                userBio.setVisibility(View.VISIBLE);
                userBio.setText(loggedinuser.getAboutyou());
            }
            viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
            // The adapter has to be set before setupWithViewPager, because the tabs take their
            // titles from the adapter's pages.
            setupViewPager(viewPager);

            usertabs = (LinearLayout) rootView.findViewById(R.id.usertabs);

            tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);

            moreOptions = (ImageButton) rootView.findViewById(R.id.moreOptions);
            moreOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v){
                    showPopup(v);
                }
            });

            user_picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v){
                        Intent i = new Intent(getActivity(), EditProfileActivity.class);
                        // Unlike the menu's edit entry, a tap on the picture sends the extra "dp"
                        // set to the string "true".
                        i.putExtra("dp","true");
                        getActivity().startActivity(i);
                }
            });

        }
        return rootView;
    }

    /**
     * Tab positions follow the addFrag order in setupViewPager: 0 posts, 1 liked, 2 discussion, 3
     * followers, 4 following.
     */
    public void updateTabs()
    {

        // tabLayout is null when the sign-in layout was shown, since it is only assigned in the
        // logged-in branch.
        if(tabLayout!=null && tabLayout.getTabCount()>1) {

            // Each title is a count and a label on two lines, so 12 posts shows as "12" above
            // "Posts".
            tabLayout.getTabAt(0).setText(loggedinuser.getPosts() + "\nPosts");
            tabLayout.getTabAt(1).setText(loggedinuser.getLikes() + "\nLiked");
            tabLayout.getTabAt(2).setText(loggedinuser.getDiscussion() + "\nDiscussion");
            tabLayout.getTabAt(3).setText(loggedinuser.getFollowed() + "\nFollowers");
            tabLayout.getTabAt(4).setText(loggedinuser.getFollowing() + "\nFollowing");
        }

    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on each resume, so counts changed in another activity show up when the user comes
        // back.
        updateTabs();
        Log.e(TAG, "Profile Resume Called");
    }

    /**
     * Builds the five profile pages for the logged-in user; only the followers and following pages
     * are given the username, and the followers page also gets this fragment as its parent.
     */
    private void setupViewPager(ViewPager viewPager) {
        UserFollowing publicUserFollowing = new UserFollowing();
        publicUserFollowing.setUser(loggedinuser.getUsername());
        UserFollowers publicUserFollowers = new UserFollowers();
        publicUserFollowers.setParent(this);
        publicUserFollowers.setUser(loggedinuser.getUsername());

        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        adapter.addFrag(new UserPosts(), loggedinuser.getPosts() + "\nPosts");
        adapter.addFrag(new MyLikedPosts(), loggedinuser.getLikes() + "\nLiked");
        adapter.addFrag(new MyDiscussion(), loggedinuser.getDiscussion() + "\nDiscussion");
        adapter.addFrag(publicUserFollowers, loggedinuser.getFollowed() + "\nFollowers");
        adapter.addFrag(publicUserFollowing, loggedinuser.getFollowing() + "\nFollowing");

        // With five pages and a limit of five on each side, every page stays alive once built
        // instead of being recreated on swipe.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(adapter);

    }

    private void setProfilePic(String profile_pic) {
            // The placeholder shows until the image loads; the transform rounds corners with
            // radius 20 and a margin of 10.
            Glide.with(this).load(profile_pic)
                    .override(PROFILE_PIC_SIZE, PROFILE_PIC_SIZE)
                    .placeholder(R.drawable.ic_action_home)
                    .bitmapTransform(new RoundedCornersTransformation(getActivity(), 20, 10))
                    .into(user_picture);
        Log.e(TAG, "" + profile_pic);

    }

    /**
     * Builds the options menu anchored to the tapped button and dispatches each entry by item id.
     */
    private void showPopup(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflate = popup.getMenuInflater();
        inflate.inflate(R.menu.popup_menu, popup.getMenu());
         popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

             @Override
             public boolean onMenuItemClick(MenuItem item) {
                 switch (item.getItemId()) {
                     case R.id.edit_profile:
                         Log.e(TAG, "Edit Profile");
                         Intent i = new Intent(getActivity(), EditProfileActivity.class);
                         getActivity().startActivity(i);
                         break;
                     case R.id.logout:
                         Log.e(TAG, "Got Logout");
                         // Logout first empties the local tables that hold the old user's likes,
                         // follows, followed tags, notifications, conversations and chats.
                         dbHelper.query("delete from likes");
                         dbHelper.query("delete from follow");
                         dbHelper.query("delete from followtag");
                         dbHelper.query("delete from notification");
                         dbHelper.query("delete from conversation");
                         dbHelper.query("delete from chat");
                         // The "findInterest" and "followingTagUpdate" settings are cleared so the
                         // next user starts without them.
                         config.setLocal("findInterest",null);
                         config.setLocal("followingTagUpdate",null);
                         // Signout runs after the local data is cleared, then MainActivity is
                         // asked to redraw its pager with the argument 4.
                         loggedinuser.Signout();
                         ((MainActivity) getActivity()).drawViewPager(4);
                         break;
                     case R.id.chkUpdate:
                         // The market scheme opens this app's own store listing, built from the
                         // running package name.
                         Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                                 Uri.parse("market://details?id=" + getActivity().getPackageName()));
                         // With no app able to handle the market link, the exception is only
                         // printed and the menu closes normally.
                         try {
                        startActivity(rateIntent);
                         } catch (ActivityNotFoundException e) {
                             e.printStackTrace();
                         }
                         break;
                     case R.id.aboutus:
                         // Opens the terms page inside BrowserActivity, passing url, an id of "0"
                         // and the title to show.
                         Intent ii = new Intent(getActivity(), BrowserActivity.class);
                         ii.putExtra("url", "http://www.studio-site.example/dev/terms.html");
                         ii.putExtra("id", "0");
                         ii.putExtra("title", "Terms of Service");
                         getActivity().startActivity(ii);
                         break;


                 }
                 // Returning false reports the click as not consumed, after the chosen action has
                 // already run.
                 return false;
             }
         });

        popup.show();
    }

    @Override
    public void onClick(View v) {

        // Only the sign-in button is routed here; any other id does nothing.
        switch (v.getId()) {
            case R.id.sign_in_button:
                Intent i = new Intent(getActivity(), LoginActivity.class);
                getActivity().startActivity(i);
        }
    }
}
