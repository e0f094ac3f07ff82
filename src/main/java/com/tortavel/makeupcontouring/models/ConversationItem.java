package com.tortavel.makeupcontouring.models;

/**
 * One conversation of the chat list with its last message and unread count.
 */
public class ConversationItem {

	/**
	 * A plain holder: every field is kept as the text given, blocked and read included, and is
	 * null until its setter runs.
	 */
	private String conversationId;
	private String comment;
	private String user_name;
	private String user_pic;
	private String time;
	private String blocked;
	private String read;

	/**
	 * @return the conversationId
	 */
	public String getConversationId() {
		return conversationId;
	}

	/**
	 * @param conversationId
	 *            the conversationId to set
	 */
	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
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
	 * @return the blocked
	 */
	public String getBlocked() {
		return blocked;
	}

	/**
	 * @param blocked
	 *            the blocked to set
	 */
	public void setBlocked(String blocked) {
		this.blocked = blocked;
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
}
