/*
 * Holds a playlist track as plain mutable fields, and parcels it between the screens and
 * AudioService. Two items count as the same track when their uri and title agree, not by identity,
 * which is how the service decides whether a PLAY resumes a paused track.
 */
package com.zenvinia.quranpage30;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: an asset file, a remote file, a live stream or a podcast feed. */
public class AudioItem implements Parcelable {

	/** The source kind, from the _types array strings asset, remote, live and podcast. */
	public enum SourceType {
		ASSET, REMOTE, LIVE, PODCAST;

		/**
		 * Only LIVE counts; PODCAST and REMOTE items are not live streams.
		 */
		public boolean isLiveStream() {
			return this == LIVE;
		}
	}

	public String title;
	public String description;
	/** Asset path relative to the playlist folder, or the URL. */
	public String uri;
	public String artist;
	public String album;
	public String year;
	public SourceType type;

	AudioItem(String uri, String title, String description, SourceType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		// Every field is null, type included, so isAsset, isCacheable and hasShareableUri all
		// return false for it.
		return new AudioItem(null, null, null, null);
	}

	public boolean isAsset() {
		return type == SourceType.ASSET;
	}

	/** A remote file that is not a live stream. */
	public boolean isCacheable() {
		return type == SourceType.REMOTE;
	}

	public boolean hasShareableUri() {
		// An item whose type is null but whose uri is set still counts, because only ASSET is
		// excluded.
		return !isAsset() && !TextUtils.isEmpty(uri);
	}

	/** Same track: same uri and title. */
	public boolean matches(AudioItem other) {
		// TextUtils.equals treats two nulls as equal, so two empty() items match each other.
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls are the same, but a null and a non-null never are, whichever side holds the
		// null.
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here must stay exactly the read order in createFromParcel. The type goes
		// out as its enum name, or as null.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type == null ? null : type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			String type = in.readString();
			// valueOf throws IllegalArgumentException for a name that is not a SourceType
			// constant, so a parcel written with a since-renamed constant cannot be read.
			AudioItem item = new AudioItem(uri, title, description, type == null ? null : SourceType.valueOf(type));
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
