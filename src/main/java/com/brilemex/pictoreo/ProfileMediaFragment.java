/*
 * Tailors the media grid to one user: a user stream in two columns, ordered newest first, with
 * empty text that depends on whether the profile is the viewer's own. setUserId clears the grid
 * and refreshes the empty text when the id changes.
 */
package com.brilemex.pictoreo;

import com.brilemex.pictoreo.model.Session;
import com.brilemex.pictoreo.model.Users;

public class ProfileMediaFragment extends MediaGridFragment {
	@SuppressWarnings("hiding")
	private static final String TAG = "ProfileMediaFragment";

	private static final int COLUMN_COUNT = 2;

	private int mUserId;

	@Override
	public String tag() {
		return TAG;
	}

	public void setUserId(int userId) {
		// Setting the same id does nothing, so repeated calls leave the grid intact.
		if (mUserId != userId) {
			mUserId = userId;
			clear();
			updateEmptyText();
		}
	}

	@Override
	public com.brilemex.pictoreo.proto.Network.StreamType getStreamType() {
		return com.brilemex.pictoreo.proto.Network.StreamType.USER;
	}

	@Override
	public String getMediaSelectionOrder() {
		return "creation_time DESC";
	}

	@Override
	public CharSequence getEmptyText() {
		// On the own profile, the Session flag chooses between a "pending" message and the plain
		// empty message.
		if (Users.isSelf(mUserId)) {
			return Session.sHasCreatedMedia ? getString(R.string.profile_self_media_pending)
					: getString(R.string.profile_self_empty_media);
		}
		return getString(R.string.profile_other_empty_media);
	}

	@Override
	public int getViewResourceId() {
		return R.layout.profile_media_fragment;
	}

	@Override
	public int getColumnCount() {
		return COLUMN_COUNT;
	}

	@Override
	public Integer getUserId() {
		return Integer.valueOf(mUserId);
	}
}
