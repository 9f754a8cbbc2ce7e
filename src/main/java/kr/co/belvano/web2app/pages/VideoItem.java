/*
 * Carries one search result from the parser to the list adapter: the video id returned on
 * selection, and the title, thumbnail URL and publish date shown in each row.
 */
package kr.co.belvano.web2app.pages;

public class VideoItem {

	String videoId;
	String title;
	String thumbnailUrl;
	/**
	 * Holds only the first ten characters of the API timestamp, as set by the parser.
	 */
	String publishedDate;

	public VideoItem(String aVideoId, String aTitle, String aThumbnailUrl, String aPublishedDate) {
		this.videoId = aVideoId;
		this.title = aTitle;
		this.thumbnailUrl = aThumbnailUrl;
		this.publishedDate = aPublishedDate;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getPublishedDate() {
		return publishedDate;
	}

	public void setPublishedDate(String publishedDate) {
		this.publishedDate = publishedDate;
	}
}
