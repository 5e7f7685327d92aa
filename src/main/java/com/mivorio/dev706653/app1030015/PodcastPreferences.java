package com.mivorio.dev706653.app1030015;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player preferences the sections read in onStart.
 */
public class PodcastPreferences {
	private static final String KEY_PLAYER_TYPE = "player_type";

	/**
	 * The player type stored by name in the default preferences; STREAM until one is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
