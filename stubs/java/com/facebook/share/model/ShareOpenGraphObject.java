// Stand-in for the Facebook SDK's ShareOpenGraphObject: the properties of an Open Graph object.
package com.facebook.share.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Properties kept in put order, copied at build; toString prints them as a map.
 */
public final class ShareOpenGraphObject {
	private final Map<String, Object> properties;

	private ShareOpenGraphObject(Map<String, Object> properties) {
		this.properties = properties;
	}

	@Override
	public String toString() {
		return properties.toString();
	}

	public static final class Builder {
		private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

		public Builder putString(String key, String value) {
			properties.put(key, value);
			return this;
		}

		public Builder putPhoto(String key, SharePhoto value) {
			properties.put(key, value);
			return this;
		}

		public ShareOpenGraphObject build() {
			return new ShareOpenGraphObject(new LinkedHashMap<String, Object>(properties));
		}
	}
}
