package com.tortavel.makeupcontouring.models;

/**
 * One chat message with its sender details, filled through setters.
 */
public class ChatItem {

	private String username, userpic, firstname, userId, ChatId, postat;
	private String Message;
	private Number ConversationId;
	private String MessageImage;
	/**
	 * A new item counts as not sent by the current user until setSelf is called.
	 */
	private Boolean self = false;
	private String isLiked = "2";
	/**
	 * @return the status
	 */

	public String status() {
		return "\n" + ChatId + "\n" + Message + "\n" + MessageImage + "\n"
				+ postat + "\n" + username + "\n" + userpic + "\n"
				+ ConversationId + "\n";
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
	 * @return the userpic
	 */
	public String getUserpic() {
		return userpic;
	}

	/**
	 * @param userpic
	 *            the userpic to set
	 */
	public void setUserpic(String userpic) {
		this.userpic = userpic;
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
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		Message = message.replace("\\", "");
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return Message;
	}

	/**
	 * @param messageImage
	 *            the messageImage to set
	 */
	public void setMessageImage(String messageImage) {
		this.MessageImage = messageImage;
	}

	/**
	 * @return the messageImage
	 */
	public String getMessageImage() {
		return MessageImage;
	}

	/**
	 * @param chatId
	 *            the chatId to set
	 */
	public void setChatId(String chatId) {
		this.ChatId = chatId;
	}

	/**
	 * @return the ChatId
	 */
	public String getChatId() {
		return ChatId;
	}

	/**
	 * @param conversationid
	 *            the conversationId to set
	 */
	public void setConversationId(Number conversationid) {
		this.ConversationId = conversationid;
	}

	/**
	 * @return the ConversationId
	 */
	public Number getConversationId() {
		return ConversationId;
	}

	/**
	 * @param postat
	 *            the postat to set
	 */
	public void setPostat(String postat) {
		this.postat = postat;
	}

	/**
	 * @return the postat
	 */
	public String getPostat() {
		return postat;
	}

	/**
	 * @return the self
	 */
	public Boolean getSelf() {
		return self;
	}

	/**
	 * @param self
	 *            the self to set
	 */
	public void setSelf(Boolean self) {
		this.self = self;
	}
}
