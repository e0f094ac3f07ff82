package com.tortavel.makeupcontouring.models;

import android.content.Context;

import com.tortavel.makeupcontouring.Config;

/**
 * Profile facade over Config. Each field holds the storage key, not the value, so every getter and
 * setter goes to Config.
 */
public class UserProfile {

	/**
	 * These strings are the keys under which values are saved. Renaming one makes previously
	 * stored values unreachable.
	 */
	private String userid = "USERID";
	private String username = "USERNAME";
	private String displayname = "DISPLAYNAME";
	private String dob = "USERDOB";
	private String email = "USEREMAIL";
	private String gender = "USERGENDER";
	private String country = "USERCOUNTRY";
	private String city = "USERCITY";
	private String aboutyou = "USERABOUTYOU";
	private String interest = "USERINTEREST";
	private String usertoken = "USERTOKEN";
	private String userProfilePic = "PROFILEPIC";
	private String Type = "USERLOGINTYPE";
	private String following = "USERFOLLOWING";
	private String followed = "USERFOLLOED";
	private String likes = "USERLIKES";
	private String posts = "USERPOSTS";
	private String discussion = "USERDISCUSSION";

	private boolean isLoggedin = false;

	private Config config;

	public UserProfile(Context _c) {
		config = new Config(_c);
	}

	/**
	 * @return the following
	 */
	public String getFollowing() {
		return config.getLocal(following);
	}

	/**
	 * @param following
	 *            the following to set
	 */
	public void setFollowing(int following) {
		config.setLocal(this.following, following + "");
	}

	/**
	 * @return the followed
	 */
	public String getFollowed() {
		return config.getLocal(followed);
	}

	/**
	 * @param followed
	 *            the followed to set
	 */
	public void setFollowed(int followed) {
		config.setLocal(this.followed, followed + "");
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return config.getLocal(username);
	}

	/**
	 * @param _username
	 *            the username to set
	 */
	public void setUsername(String _username) {
		// Writes under the key held in the field. The parameter carries a different name so the
		// field is not shadowed.
		config.setLocal(username, _username);
	}

	/**
	 * @return the displayname
	 */
	public String getDisplayname() {
		return config.getLocal(displayname);
	}

	/**
	 * @param displayname
	 *            the displayname to set
	 */
	public void setDisplayname(String displayname) {
		config.setLocal(this.displayname, displayname);
	}

	/**
	 * @return the dob
	 */
	public String getDob() {
		return config.getLocal(dob);
	}

	/**
	 * @param dob
	 *            the dob to set
	 */
	public void setDob(String dob) {
		config.setLocal(this.dob, dob);
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return config.getLocal(email);
	}

	/**
	 * @param email
	 *            the email to set
	 */
	public void setEmail(String email) {
		config.setLocal(this.email, email);
	}

	/**
	 * @return the gender
	 */
	public String getGender() {
		return config.getLocal(gender);
	}

	/**
	 * @param gender
	 *            the gender to set
	 */
	public void setGender(String gender) {
		config.setLocal(this.gender, gender);
	}

	/**
	 * @return the country
	 */
	public String getCountry() {
		return config.getLocal(country);
	}

	/**
	 * @param country
	 *            the country to set
	 */
	public void setCountry(String country) {
		config.setLocal(this.country, country);
	}

	/**
	 * @return the userid
	 */
	public String getUserid() {
		return config.getLocal(userid);
	}

	/**
	 * @param userid
	 *            the userid to set
	 */
	public void setUserid(String userid) {
		config.setLocal(this.userid, userid);
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return config.getLocal(city);
	}

	/**
	 * @param city
	 *            the city to set
	 */
	public void setCity(String city) {
		config.setLocal(this.city, city);
	}

	/**
	 * @return the aboutyou
	 */
	public String getAboutyou() {
		return config.getLocal(aboutyou);
	}

	/**
	 * @param aboutyou
	 *            the aboutyou to set
	 */
	public void setAboutyou(String aboutyou) {
		config.setLocal(this.aboutyou, aboutyou);
	}

	/**
	 * @return the interest
	 */
	public String getInterest() {
		return config.getLocal(interest);
	}

	/**
	 * @param interest
	 *            the interest to set
	 */
	public void setInterest(String interest) {
		config.setLocal(this.interest, interest);
	}

	/**
	 * @return the isLoggedin
	 */
	public boolean isLoggedin() {
		if (config.getLocal(usertoken) == null
				|| config.getLocal(usertoken).isEmpty()
				|| config.getLocal(usertoken).length() != 32) {
			return false;
		} else {

			return true;
		}
	}

	/**
	 * @return the usertoken
	 */
	public String getUsertoken() {
		return config.getLocal(usertoken);
	}

	/**
	 * @param usertoken
	 *            the usertoken to set
	 */
	public void setUsertoken(String usertoken) {
		config.setLocal(this.usertoken, usertoken);
	}

	/**
	 * @return the userProfilePic
	 */
	public String getUserProfilePic() {
		return config.getLocal(userProfilePic);
	}

	/**
	 * @param userProfilePic
	 *            the userProfilePic to set
	 */
	public void setUserProfilePic(String userProfilePic) {
		config.setLocal(this.userProfilePic, userProfilePic);
	}

	/**
	 * Clears the token, email, username, display name and birth date, and resets likes and posts
	 * to "0". Other stored fields stay, so the next user sees them until they are overwritten.
	 */
	public void Signout() {
		// Clearing the token first makes isLoggedin false for any later reader.
		setUsertoken(null);
		setEmail(null);
		setUsername(null);
		setDisplayname(null);
		setDob(null);
		setLikes("0");
		setPosts("0");

	}

	/**
	 * @return the type
	 */
	public String getType() {
		return config.getLocal(Type);
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		config.setLocal(Type, type);
	}

	/**
	 * @return the likes
	 */
	public String getLikes() {
		return config.getLocal(likes);
	}

	/**
	 * @param likes
	 *            the likes to set
	 */
	public void setLikes(String likes) {
		config.setLocal(this.likes, likes);
	}

	/**
	 * @return the posts
	 */
	public String getPosts() {
		return config.getLocal(posts);
	}

	/**
	 * @param posts
	 *            the posts to set
	 */
	public void setPosts(String posts) {
		config.setLocal(this.posts, posts);
	}

	/**
	 * @return the discussion
	 */
	public String getDiscussion() {
		return config.getLocal(discussion);
	}

	/**
	 * @param discussion
	 *            the discussion to set
	 */
	public void setDiscussion(String discussion) {
		config.setLocal(this.discussion, discussion);
	}
}
