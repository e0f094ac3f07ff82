/*
 * Gathers a blog post's fields through setters, cleaning text as it arrives, and queues the post
 * locally through saveOffline. The setters should run first, because saveOffline reads each value
 * back through its getter. It then joins the tags into one hashtag string, inserts a single row
 * into the pendingposts table, and sets the newdata flag in Config.
 */
package com.tortavel.makeupcontouring.models;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.tortavel.makeupcontouring.Config;
import com.tortavel.makeupcontouring.utilities.DatabaseHandler;

import java.util.ArrayList;

public class AddBlog {
	private String title, description, url, image, localImg;
	private int blogType;
	/**
	 * Grows by one entry per setTags call; nothing in this class removes entries.
	 */
	private ArrayList<String> tags = new ArrayList<String>();
	private String TAG = "AddBlog";
	private Config config;
	private DatabaseHandler dbHelper;

	public AddBlog(Context _cnt) {
		dbHelper = new DatabaseHandler(_cnt);
		config = new Config(_cnt.getApplicationContext());
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// Trims, then removes every backslash, so " it\'s " is stored as "it's"; a null argument
		// throws in trim.
		this.title = title.trim().replace("\\", "");
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description.trim().replace("\\", "");
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public void setTags(String tags) {
		// Appends rather than replaces, so three calls leave three tags.
		this.tags.add(tags.trim());
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image.trim();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url.trim();
	}

	/**
	 * @return the localImg
	 */
	public String getLocalImg() {
		return localImg;
	}

	/**
	 * @param localImg
	 *            the localImg to set
	 */
	public void setLocalImg(String localImg) {
		this.localImg = localImg;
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
		postmap.put("source_img", this.getLocalImg());
		postmap.put("title", this.getTitle());
		postmap.put("description", this.getDescription());
		postmap.put("urlsource", this.getUrl());
		postmap.put("blog_type", this.getBlogType());
		Log.e(TAG, postmap.toString());
		dbHelper.insert("pendingposts", postmap);
		// Set only after the insert call returns, so the flag follows the queued row.
		config.setLocal("newdata", "true");
	}

	/**
	 * Tags that are empty after trimming are skipped, so ["lips", "", "eyes"] yields
	 * "#lips,#eyes,", and an empty list yields "".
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
}
