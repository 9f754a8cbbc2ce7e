// Stand-in for the Facebook SDK's ShareOpenGraphAction: an action type and the objects it acts on.
package com.facebook.share.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An action type and named objects, copied at build; toString prints both for ShareDialog's log.
 */
public final class ShareOpenGraphAction {
	private final String actionType;
	private final Map<String, ShareOpenGraphObject> objects;

	private ShareOpenGraphAction(String actionType, Map<String, ShareOpenGraphObject> objects) {
		this.actionType = actionType;
		this.objects = objects;
	}

	@Override
	public String toString() {
		return actionType + " " + objects;
	}

	public static final class Builder {
		private String actionType;
		private final Map<String, ShareOpenGraphObject> objects = new LinkedHashMap<String, ShareOpenGraphObject>();

		public Builder setActionType(String actionType) {
			this.actionType = actionType;
			return this;
		}

		public Builder putObject(String key, ShareOpenGraphObject value) {
			objects.put(key, value);
			return this;
		}

		public ShareOpenGraphAction build() {
			return new ShareOpenGraphAction(actionType, new LinkedHashMap<String, ShareOpenGraphObject>(objects));
		}
	}
}
