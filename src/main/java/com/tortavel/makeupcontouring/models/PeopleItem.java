package com.tortavel.makeupcontouring.models;

/**
 * One user in a people list, with whether the signed-in user follows them.
 */
public class PeopleItem {

	/**
	 * The String fields stay null until set, and their setters store values unchecked.
	 */
	private String id;
	private String firstname;
	private String username;
	private String profile_img;
	/**
	 * A primitive, so an item whose follow state is never set reads as not followed; unlike the
	 * String fields it is never null.
	 */
	private boolean followed;
	/**
	 * Nothing sets posts or followers, so they stay null (a null post count hides the field).
	 */
	private String posts;
	private String followers;

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the firstname
	 */
	public String getFirstname() {
		return firstname;
	}

	/**
	 * @param firstname
	 *            the firstname to set
	 */
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username
	 *            the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the profile_img
	 */
	public String getProfile_img() {
		return profile_img;
	}

	/**
	 * @param profile_img
	 *            the profile_img to set
	 */
	public void setProfile_img(String profile_img) {
		this.profile_img = profile_img;
	}

	/**
	 * @return the followed
	 */
	public boolean getFollowed() {
		return followed;
	}

	/**
	 * @param followed
	 *            the followed to set
	 */
	public void setFollowed(boolean followed) {
		this.followed = followed;
	}

	/**
	 * @return the posts
	 */
	public String getPosts() {
		return posts;
	}

	/**
	 * @return the followers
	 */
	public String getFollowers() {
		return followers;
	}
}
