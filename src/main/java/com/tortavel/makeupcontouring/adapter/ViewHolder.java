package com.tortavel.makeupcontouring.adapter;

import android.widget.ProgressBar;

import com.tortavel.makeupcontouring.utilities.TouchImageView;

/**
 * Holder for list item views.
 */
class ViewHolder {
    /**
     * Image view for one list item.
     */
    TouchImageView imageView;
    ProgressBar progressBar;
}
