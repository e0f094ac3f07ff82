package com.tortavel.makeupcontouring.models;

/**
 * One notification row read from the noti table, filled through setters.
 */
public class NotificationItem {

	/**
	 * Every field is a String that stays null until its setter runs; no setter checks, trims or
	 * converts what it stores.
	 */
	private String id;
	private String postId;
	private String comment;
	private String user_name;
	private String user_pic;
	private String author;
	/**
	 * time is stored exactly as given and never parsed here, so any sorting or formatting of it is
	 * left to the caller.
	 */
	private String time;
	private String postImage;
	private String link;
	/**
	 * read is text rather than a boolean, so a check of it has to compare strings.
	 */
	private String read;
	/**
	 * noti_type is free text too; this class enforces no set of allowed values.
	 */
	private String noti_type;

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
	 * @return the postId
	 */
	public String getPostId() {
		return postId;
	}

	/**
	 * @param postId
	 *            the postId to set
	 */
	public void setPostId(String postId) {
		this.postId = postId;
	}

	/**
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * @param comment
	 *            the comment to set
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * @return the user_name
	 */
	public String getUser_name() {
		return user_name;
	}

	/**
	 * @param user_name
	 *            the user_name to set
	 */
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	/**
	 * @return the user_pic
	 */
	public String getUser_pic() {
		return user_pic;
	}

	/**
	 * @param user_pic
	 *            the user_pic to set
	 */
	public void setUser_pic(String user_pic) {
		this.user_pic = user_pic;
	}

	/**
	 * @return the author
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * @param author
	 *            the author to set
	 */
	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * @return the time
	 */
	public String getTime() {
		return time;
	}

	/**
	 * @param time
	 *            the time to set
	 */
	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * @return the postImage
	 */
	public String getPostImage() {
		return postImage;
	}

	/**
	 * @param postImage
	 *            the postImage to set
	 */
	public void setPostImage(String postImage) {
		this.postImage = postImage;
	}

	/**
	 * @return the link
	 */
	public String getLink() {
		return link;
	}

	/**
	 * @param link
	 *            the link to set
	 */
	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * @return the read
	 */
	public String getRead() {
		return read;
	}

	/**
	 * @param read
	 *            the read to set
	 */
	public void setRead(String read) {
		this.read = read;
	}

	/**
	 * @return the noti_type
	 */
	public String getNoti_type() {
		return noti_type;
	}

	/**
	 * @param noti_type
	 *            the noti_type to set
	 */
	public void setNoti_type(String noti_type) {
		this.noti_type = noti_type;
	}
}
