package com.tortavel.makeupcontouring.models;

/**
 * One comment on a post, with its author, counts and an optional parent comment for replies.
 */
public class CommentItem {

	private String username, userpic, firstname, userId;
	private String Comment;
	/**
	 * Boxed Numbers start as null, so reading a count before it is set and unboxing it throws.
	 */
	private Number likeCount, replyCount, parentId, postId;
	private String CommentId, CommentImage, postat;
	/**
	 * Holds "2" until setIsLiked is called; getIsLiked returns that default for unset items.
	 */
	private String isLiked = "2";
	/**
	 * @return the status
	 */

	public String status() {
		return "\n" + CommentId + "\n" + Comment + "\n" + CommentImage + "\n"
				+ postat + "\n" + username + "\n" + userpic + "\n" + likeCount
				+ "\n" + replyCount;
	}

	/**
	 * @return the comment
	 */
	public String getComment() {
		return Comment;
	}

	/**
	 * @param comment
	 *            the comment to set
	 */
	public void setComment(String comment) {
		Comment = comment.replace("\\", "");
	}

	/**
	 * @return the postat
	 */
	public String getPostat() {
		return postat;
	}

	/**
	 * @param postat
	 *            the postat to set
	 */
	public void setPostat(String postat) {
		this.postat = postat;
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
	 * @return the likeCount
	 */
	public Number getLikeCount() {
		return likeCount;
	}

	/**
	 * @param likeCount
	 *            the likeCount to set
	 */
	public void setLikeCount(Number likeCount) {
		this.likeCount = likeCount;
	}

	/**
	 * @return the replyCount
	 */
	public Number getReplyCount() {
		return replyCount;
	}

	/**
	 * @param replyCount
	 *            the replyCount to set
	 */
	public void setReplyCount(Number replyCount) {
		this.replyCount = replyCount;
	}

	/**
	 * @return the commentId
	 */
	public String getCommentId() {
		return CommentId;
	}

	/**
	 * @param commentId
	 *            the commentId to set
	 */
	public void setCommentId(String commentId) {
		this.CommentId = commentId;
	}

	/**
	 * @return the commentImage
	 */
	public String getCommentImage() {
		return CommentImage;
	}

	/**
	 * @param commentImage
	 *            the commentImage to set
	 */
	public void setCommentImage(String commentImage) {
		this.CommentImage = commentImage;
	}

	/**
	 * @return the parentId
	 */
	public Number getParentId() {
		return parentId;
	}

	/**
	 * @param parentId
	 *            the parentId to set
	 */
	public void setParentId(Number parentId) {
		this.parentId = parentId;
	}

	/**
	 * @return the postId
	 */
	public Number getPostId() {
		return postId;
	}

	/**
	 * @param postId
	 *            the postId to set
	 */
	public void setPostId(Number postId) {
		this.postId = postId;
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
	 * @return the isLiked
	 */
	public String getIsLiked() {
		return isLiked;
	}

	/**
	 * @param isLiked
	 *            the isLiked to set
	 */
	public void setIsLiked(String isLiked) {
		this.isLiked = isLiked;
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
}
