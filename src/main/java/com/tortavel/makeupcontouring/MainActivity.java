package com.tortavel.makeupcontouring;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tortavel.makeupcontouring.adapter.ViewPagerAdapter;
import com.tortavel.makeupcontouring.fragment.Conversation;
import com.tortavel.makeupcontouring.fragment.Explore;
import com.tortavel.makeupcontouring.fragment.MainFragment;
import com.tortavel.makeupcontouring.fragment.Notifications;
import com.tortavel.makeupcontouring.fragment.Profile;

import java.util.List;

/**
 * The launcher: five pages (home, explore, notifications, conversations, profile) behind a bottom
 * tab bar, the unread mark on the notifications tab and the add button.
 */
public class MainActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View addButton;
    /**
     * Kept so the count can be put on the tab again after the tabs are rebuilt.
     */
    private String unread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pages make their HTTP calls synchronously on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        Config config = new Config(this);
        // The feeds send the device id in their URLs and as the analytics client id.
        if (config.getLocal("device") == null) {
            // ANDROID_ID is read once; later starts reuse the stored value.
            config.setLocal("device", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        setContentView(R.layout.activity_main);
        viewPager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.bottomTabs);
        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AddPostActivity.class));
            }
        });
        // Extra "profile": opened after a sign-in or a profile edit, on the profile page.
        drawViewPager(getIntent().hasExtra("profile") ? 4 : 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The pages read feed, fresh and updated from the activity's intent when their views are
        // made, so they are made again.
        setIntent(intent);
        // An intent without extras keeps the current pages, though setIntent has already replaced
        // the intent.
        if (intent.getExtras() != null) {
            drawViewPager(intent.hasExtra("profile") ? 4 : 0);
        }
    }

    /**
     * Builds the pages anew (their layouts depend on the login state) and shows page N.
     */
    public void drawViewPager(int page) {
        if (viewPager.getAdapter() != null) {
            viewPager.setAdapter(null);
            // Old pages are dropped, else the pager would take them up again by their tags.
            List<Fragment> old = getSupportFragmentManager().getFragments();
            if (old != null) {
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                for (Fragment f : old) {
                    // Only fragments in the pager container are removed; other fragments of the
                    // activity stay.
                    if (f != null && f.getId() == R.id.pager) t.remove(f);
                }
                // commitNow finishes the removal before the new adapter adds its pages.
                // AllowingStateLoss keeps it from throwing after the state is saved.
                t.commitNowAllowingStateLoss();
            }
        }
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new MainFragment(), "Home");
        adapter.addFrag(new Explore(), "Explore");
        adapter.addFrag(new Notifications(), "Notifications");
        adapter.addFrag(new Conversation(), "Messages");
        adapter.addFrag(new Profile(), "Profile");
        // The current page plus 4 on either side keeps all five pages alive.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager makes the tabs again from the page titles and loses the count, so it
        // is set once more.
        setUnread(unread);
        // false: jump without the scroll animation.
        viewPager.setCurrentItem(page, false);
    }

    /**
     * Shows the unread count on the notifications tab; null hides it.
     */
    public void setUnread(String unread) {
        this.unread = unread;
        // Index 2 is Notifications, by the addFrag order; before the tabs exist it is null and
        // nothing is shown.
        TabLayout.Tab tab = tabLayout.getTabAt(2);
        if (tab != null) {
            tab.setText(unread == null ? "Notifications" : "Notifications (" + unread + ")");
        }
    }

    public void showAddButton() {
        addButton.setVisibility(View.VISIBLE);
    }

    public void hideAddButton() {
        addButton.setVisibility(View.GONE);
    }
}
