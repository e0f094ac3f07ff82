/*
 * Hosts three post lists as swipeable tabs and picks the starting tab from the launching
 * activity's intent. onCreateView builds the pager through setupViewPager and links the tab strip
 * to it. It then reads the intent extras, and the tab positions it selects come from the order in
 * which setupViewPager adds the pages. The page fragments are children of this fragment, so they
 * live in its child fragment manager.
 */
package com.tortavel.makeupcontouring.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tortavel.makeupcontouring.Config;
import com.tortavel.makeupcontouring.R;
import com.tortavel.makeupcontouring.adapter.ViewPagerAdapter;
import com.tortavel.makeupcontouring.models.UserProfile;

import java.text.SimpleDateFormat;

public class MainFragment extends Fragment {
    private String TAG = "MainActivity";
    private UserProfile loggedinuser;
    private Button moreLikes;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Config config;
    private SimpleDateFormat SDFormat ;
    private SimpleDateFormat SDFormatOut;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        config = new Config(getActivity());
        loggedinuser = new UserProfile(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        // With only three pages, a limit of 3 keeps every page alive while the user switches tabs,
        // so none is torn down and rebuilt.
        viewPager.setOffscreenPageLimit(3);
        SDFormat  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        SDFormatOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // Runs after setupViewPager has set the adapter, so the tab strip has the pages to build
        // its tabs from.
        tabLayout.setupWithViewPager(viewPager);
        Intent i = this.getActivity().getIntent();
        // An extra counts only when its string is exactly "true"; position 0 is the feed page,
        // added first in setupViewPager.
        if(i.hasExtra("feed") && i.getStringExtra("feed").matches("true")){
            Log.e(TAG,"Mark Feed Selected");
            viewPager.setCurrentItem(0,true);
        }
        // Checked after the feed extra, so when both extras are "true" the Fresh page at position
        // 2 is the one left selected.
        if(i.hasExtra("fresh") && i.getStringExtra("fresh").matches("true")){
            Log.e(TAG,"Mark Fresh Selected");
            viewPager.setCurrentItem(2,true);
        }
        return rootView;
    }

    /**
     * The order of addFrag calls fixes the tab positions: My Feed 0, Featured 1, Fresh 2.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFrag(new FeedPosts(), "My Feed");
        adapter.addFrag(new FeaturedPosts(), "Featured");
        adapter.addFrag(new FreshPosts(), "Fresh");
        viewPager.setAdapter(adapter);
    }

}
