package com.tortavel.makeupcontouring.models;

/**
 * One post of a feed (or an ad slot when ad is true), filled through setters.
 */
public class FeedItem {

	private String postId;
	private String userid;
	private String title;
	private String postDescription;
	private String source;
	private String thumbnail;
	private String firstname;
	private String username;
	private String userpic;
	/**
	 * int, so 0 when never set.
	 */
	private int blog_type;
	/**
	 * Counts start at 0, so items whose count is never set still show "0".
	 */
	private Integer likeCount = 0;
	private Integer commentCount = 0;
	/**
	 * Null until set. From TagActivity a post without tags has [""] here, one empty string.
	 */
	private String[] tags;
	/**
	 * Booleans start false: an item is a post, not an ad, and not liked unless set.
	 */
	private boolean ad;
	private boolean liked;
	private boolean action;
	/**
	 * post_at and featured_at are kept as given, with no parsing; both are null until set.
	 */
	private String post_at;
	private String featured_at;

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
	 * @param userid
	 *            the userid to set
	 */
	public void setUserid(String userid) {
		this.userid = userid;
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
		this.title = title;
	}

	/**
	 * @return the postDescription
	 */
	public String getPostDescription() {
		return postDescription;
	}

	/**
	 * @param postDescription
	 *            the postDescription to set
	 */
	public void setPostDescription(String postDescription) {
		this.postDescription = postDescription;
	}

	/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param source
	 *            the source to set
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * @return the thumbnail
	 */
	public String getThumbnail() {
		return thumbnail;
	}

	/**
	 * @param thumbnail
	 *            the thumbnail to set
	 */
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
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
	 * @return the blog_type
	 */
	public int getBlog_type() {
		return blog_type;
	}

	/**
	 * @param blog_type
	 *            the blog_type to set
	 */
	public void setBlog_type(int blog_type) {
		this.blog_type = blog_type;
	}

	/**
	 * @return the likeCount
	 */
	public Integer getLikeCount() {
		return likeCount;
	}

	/**
	 * @param likeCount
	 *            the likeCount to set
	 */
	public void setLikeCount(Integer likeCount) {
		// Integer, so passing null replaces the default 0 with null.
		this.likeCount = likeCount;
	}

	/**
	 * @return the commentCount
	 */
	public Integer getCommentCount() {
		return commentCount;
	}

	/**
	 * @param commentCount
	 *            the commentCount to set
	 */
	public void setCommentCount(Integer commentCount) {
		// Integer, so passing null replaces the default 0 with null.
		this.commentCount = commentCount;
	}

	/**
	 * @return the tags
	 */
	public String[] getTags() {
		return tags;
	}

	/**
	 * @param tags
	 *            the tags to set
	 */
	public void setTags(String[] tags) {
		this.tags = tags;
	}

	/**
	 * @return the ad
	 */
	public boolean getAd() {
		return ad;
	}

	/**
	 * @param ad
	 *            the ad to set
	 */
	public void setAd(boolean ad) {
		this.ad = ad;
	}

	/**
	 * @return the liked
	 */
	public boolean getLiked() {
		return liked;
	}

	/**
	 * @param liked
	 *            the liked to set
	 */
	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	/**
	 * @param action
	 *            the action to set
	 */
	public void setAction(boolean action) {
		this.action = action;
	}

	/**
	 * @return the post_at
	 */
	public String getPost_at() {
		return post_at;
	}

	/**
	 * @param post_at
	 *            the post_at to set
	 */
	public void setPost_at(String post_at) {
		this.post_at = post_at;
	}

	/**
	 * @return the featured_at
	 */
	public String getFeatured_at() {
		return featured_at;
	}

	/**
	 * @param featured_at
	 *            the featured_at to set
	 */
	public void setFeatured_at(String featured_at) {
		this.featured_at = featured_at;
	}
}
