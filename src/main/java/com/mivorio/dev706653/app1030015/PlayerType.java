package com.mivorio.dev706653.app1030015;

/**
 * How the sections play audio. Stored by name in the preferences read by
 * PodcastPreferences.getPlayerType.
 */
public enum PlayerType {
	STREAM
}
