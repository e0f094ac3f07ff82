/*
 * Hosts a two-tab pager whose "Tags" and "People" pages are the TrendingTags and People fragments,
 * with a TabLayout bound to the pager. The pages are added through the child fragment manager so
 * they belong to this fragment. On each resume the tab titles are written again.
 */
package com.tortavel.makeupcontouring.fragment;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.tortavel.makeupcontouring.Config;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.adapter.TrendingTagAdapter;
import com.tortavel.makeupcontouring.adapter.ViewPagerAdapter;
import com.tortavel.makeupcontouring.models.TagItem;
import com.tortavel.makeupcontouring.models.UserProfile;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;

public class Explore extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    OkHttpClient client = new OkHttpClient();
    private ViewGroup ContainerPrivate ;
    private TrendingTagAdapter adapter;
    private TextView follower;
    private String followerText="";
    private ProgressBar progressBar;
    private LinearLayout infobox,usertabs;
    private ArrayList<HashMap<String, String>> rssItemList;
    private List<TagItem> feedsList;
    private ImageButton moreOptions;
    private ConnectionResult connection_result;
    GoogleApiAvailability google_api_availability;
     GoogleApiClient google_api_client;
    private boolean is_intent_inprogress;
    private boolean is_signInBtn_clicked;
    private int request_code,posts,Likes;
    private static final int SIGN_IN_CODE=0;
    private ProgressDialog progress_dialog;
    private DatabaseHandler dbHelper;
    private UserProfile loggedinuser;
    private Config config;
    private RecyclerView mRecyclerView;
    private ImageView user_picture;
    SignInButton signIn_btn;
    private String TAG = "Profile";
    private int PROFILE_PIC_SIZE = 120;
    private boolean ControlVisible=true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps the parent container passed in by the fragment manager.
        ContainerPrivate=container;
        config = new Config(getActivity());
        loggedinuser= new UserProfile(getActivity().getApplicationContext());
        dbHelper = new DatabaseHandler(getActivity().getApplicationContext());
        Log.e(TAG,"User Logged in :"+loggedinuser.isLoggedin());

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        // This runs after setupViewPager's call with 1, so the limit that takes effect is 2.
        viewPager.setOffscreenPageLimit(2);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

            // setElevation exists only from API 21, so older devices keep the default shadow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tabLayout.setElevation(0);
            }
            // Tabs are created from the pager adapter's page titles.
            tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }
    /**
     * Does nothing until the layout exists and has at least two tabs. The first two titles are
     * then reset to "Tags" and "People".
     */
    public void updateTabs(){
        if (tabLayout!=null && tabLayout.getTabCount()>1)
            {  tabLayout.getTabAt(0).setText("Tags"); tabLayout.getTabAt(1).setText("People"); }

    }
    @Override
    public void onResume() {
        super.onResume();
        updateTabs();
        Log.e(TAG,"Profile Resume Called");
    }
    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFrag(new TrendingTags(),"Tags");
        adapter.addFrag(new People(),"People");
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
    }

}
