/*
 * Plain data holder for six string properties: ColorA, ColorB, ImgA, ImgB, LinkUrl and Title, each
 * with a getter and setter. The fields are package-private, so same-package code can also read
 * them directly, and no value is checked or converted.
 */
package com.example.hhddsc_kuguo;

public class button {
	String ColorA;
	String ColorB;
	String ImgA;
	String ImgB;
	String LinkUrl;
	String Title;
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
	}
	public String getColorA() {
		return ColorA;
	}
	public void setColorA(String colorA) {
		ColorA = colorA;
	}
	public String getColorB() {
		return ColorB;
	}
	public void setColorB(String colorB) {
		ColorB = colorB;
	}
	public String getImgA() {
		return ImgA;
	}
	public void setImgA(String imgA) {
		ImgA = imgA;
	}
	public String getImgB() {
		return ImgB;
	}
	public void setImgB(String imgB) {
		ImgB = imgB;
	}
	public String getLinkUrl() {
		return LinkUrl;
	}
	public void setLinkUrl(String linkUrl) {
		LinkUrl = linkUrl;
	}
}
