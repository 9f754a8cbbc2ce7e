// Stand-in for the Facebook SDK's ShareOpenGraphContent: an Open Graph action and the property shown in the preview.
package com.facebook.share.model;

/**
 * Pairs an action with its preview property name; toString gives the text ShareDialog logs.
 */
public final class ShareOpenGraphContent {
	private final String previewPropertyName;
	private final ShareOpenGraphAction action;

	private ShareOpenGraphContent(String previewPropertyName, ShareOpenGraphAction action) {
		this.previewPropertyName = previewPropertyName;
		this.action = action;
	}

	@Override
	public String toString() {
		return "preview " + previewPropertyName + ": " + action;
	}

	public static final class Builder {
		private String previewPropertyName;
		private ShareOpenGraphAction action;

		public Builder setPreviewPropertyName(String previewPropertyName) {
			this.previewPropertyName = previewPropertyName;
			return this;
		}

		public Builder setAction(ShareOpenGraphAction action) {
			this.action = action;
			return this;
		}

		public ShareOpenGraphContent build() {
			return new ShareOpenGraphContent(previewPropertyName, action);
		}
	}
}
