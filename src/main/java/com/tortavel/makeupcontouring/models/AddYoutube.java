/*
 * Gathers a video post's fields through setters and queues the post locally through saveOffline,
 * following the same path as the blog model. saveOffline reads each value back through its getter
 * and joins the tags into a hashtag string. It then inserts one row into the pendingposts table,
 * placing the video id in the source_img column, and finally sets the newdata flag in Config.
 */
package com.tortavel.makeupcontouring.models;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.tortavel.makeupcontouring.Config;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;

import java.util.ArrayList;

public class AddYoutube {
	private String title, description, url, videoId;
	private int blogType;
	private ArrayList<String> tags = new ArrayList<String>();
	private String TAG = "AddYoutube";
	private Config config;

	private DatabaseHandler dbHelper;

	public AddYoutube(Context _cnt) {
		dbHelper = new DatabaseHandler(_cnt);
		config = new Config(_cnt.getApplicationContext());
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		// Trims, then strips every backslash, so " a\b " becomes "ab"; a null title throws in
		// trim.
		this.title = title.trim().replace("\\", "");
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description.trim().replace("\\", "");
	}

	/**
	 * @return the tags
	 */
	public ArrayList<String> getTags() {
		return tags;
	}

	/**
	 * @param tags
	 *            the tags to set
	 */
	public void setTags(String tags) {
		// Each call adds one tag, so the list keeps every tag passed in, including duplicates.
		this.tags.add(tags.trim());
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url.trim();
	}

	public int getBlogType() {
		return blogType;
	}

	public void setBlogType(int blogType) {
		this.blogType = blogType;
	}

	public void saveOffline() {
		Log.e(TAG, "Save Offline");
		ContentValues postmap = new ContentValues();
		postmap.put("keywords", keywordToHashTag(this.getTags()));
		// The video id fills the column that the blog model uses for its local image path.
		postmap.put("source_img", this.getVideoId());
		postmap.put("title", this.getTitle());
		postmap.put("description", this.getDescription());
		postmap.put("urlsource", this.getUrl());
		postmap.put("blog_type", this.getBlogType());
		Log.e(TAG, postmap.toString());
		dbHelper.insert("pendingposts", postmap);
		// Raised after the row is inserted; it is set again on every save.
		config.setLocal("newdata", "true");
	}

	/**
	 * Example: tags ["tips", " "] become ["tips", ""] after trimming, and the blank entry is
	 * skipped, giving "#tips,".
	 */
	private String keywordToHashTag(ArrayList<String> _keywords) {
		String finalString = "";
		for (String key : _keywords) {
			if (!key.isEmpty()) {
				finalString += "#" + key + ",";
			}
		}
		finalString.replaceAll("\\s+$", "");

		return finalString;
	}

	/**
	 * @return the videoId
	 */
	public String getVideoId() {
		return videoId;
	}

	/**
	 * @param videoId
	 *            the videoId to set
	 */
	public void setVideoId(String videoId) {
		// Stored as given, without the trim applied to the url and text fields.
		this.videoId = videoId;
	}
}
