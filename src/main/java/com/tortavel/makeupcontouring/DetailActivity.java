package com.tortavel.makeupcontouring;

import android.support.v4.view.PagerAdapter;

import com.tortavel.makeupcontouring.adapter.DetailAdapter;
import com.tortavel.makeupcontouring.models.FeedItem;

import java.util.List;

/**
 * A post opened from a list: FlipsActivity's pager over the posts of the same mode, opening at
 * itemID, with DetailAdapter's pages.
 */
public class DetailActivity extends FlipsActivity {

    @Override
    protected PagerAdapter pagerAdapter(List<FeedItem> items) {
        // Only the page adapter differs from FlipsActivity. A new adapter is made over the list it
        // is handed.
        return new DetailAdapter(DetailActivity.this, items);
    }
}
