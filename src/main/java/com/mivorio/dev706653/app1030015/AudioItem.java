package com.mivorio.dev706653.app1030015;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: a live stream, an audio file over HTTP, or an audio file among the
 * app's assets (its uri then names the file inside the playlist's folder). Parcelable, so it can
 * travel in intents and saved instance state.
 */
public class AudioItem implements Parcelable {
	/** Where the audio comes from; the section's track type decides it. */
	public enum Source {
		LIVE, FILE, ASSET;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public Source source = Source.FILE;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** An item with no uri, which is the same track as no other item. */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, Source.FILE);
	}

	/** A stream or a file over HTTP, whose uri can be shared; an asset has no such uri. */
	public boolean isStream() {
		return source != Source.ASSET;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** Only a file over HTTP can be downloaded to the cache. */
	public boolean isDownloadable() {
		return source == Source.FILE;
	}

	/** The same track: same uri, title and source. */
	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri)
				&& (title == null ? other.title == null : title.equals(other.title))
				&& source == other.source;
	}

	public static boolean sameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
