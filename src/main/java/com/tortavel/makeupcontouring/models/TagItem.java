package com.tortavel.makeupcontouring.models;

/**
 * One tag of the trending tags list with up to four of its post images.
 */
public class TagItem {

	/**
	 * Each image slot is set on its own and a slot not set stays null, so a tag with fewer images
	 * has null in the later slots.
	 */
	private String tag;
	private String image1;
	private String image2;
	private String image3;
	private String image4;

	/**
	 * @return the tag
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * @param tag
	 *            the tag to set
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * @return the image1
	 */
	public String getImage1() {
		return image1;
	}

	/**
	 * @param image1
	 *            the image1 to set
	 */
	public void setImage1(String image1) {
		this.image1 = image1;
	}

	/**
	 * @return the image2
	 */
	public String getImage2() {
		return image2;
	}

	/**
	 * @param image2
	 *            the image2 to set
	 */
	public void setImage2(String image2) {
		this.image2 = image2;
	}

	/**
	 * @return the image3
	 */
	public String getImage3() {
		return image3;
	}

	/**
	 * @param image3
	 *            the image3 to set
	 */
	public void setImage3(String image3) {
		this.image3 = image3;
	}

	/**
	 * @return the image4
	 */
	public String getImage4() {
		return image4;
	}

	/**
	 * @param image4
	 *            the image4 to set
	 */
	public void setImage4(String image4) {
		this.image4 = image4;
	}
}
