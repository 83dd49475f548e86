/*
 * Holds the immutable metadata of one playable item (type, id, url, title, start position,
 * duration, download id) and carries it through an Android Parcel. Identity is the pair type and
 * id: equals, hashCode, getKey, getPath and isSameItem read only those two fields, so items that
 * differ only in url, title or positions compare equal. No method mutates an instance; the with
 * and reset methods return copies with one field replaced. The Parcel constructor and
 * writeToParcel must read and write the seven fields in the same order.
 */
package com.dradavan.app.streamer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A Parcelable object with all the metadata required to play a media item.
 */
public class StreamItem implements Parcelable {
    private final String type;
    private final String id;
    private final String url;
    private final String title;
    private final long startPosition;
    private final long duration;
    private final long downloadId;

    /**
     * Rebuilds items through the private Parcel constructor, as the Parcelable contract requires.
     */
    public static final Parcelable.Creator<StreamItem> CREATOR = new Creator<StreamItem>() {
        @Override
        public StreamItem createFromParcel(Parcel source) {
            return new StreamItem(source);
        }

        @Override
        public StreamItem[] newArray(int size) {
            return new StreamItem[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side silently
     * swaps values between fields of the same type.
     */
    private StreamItem(Parcel parcel) {
        type = parcel.readString();
        id = parcel.readString();
        url = parcel.readString();
        title = parcel.readString();
        startPosition = parcel.readLong();
        duration = parcel.readLong();
        downloadId = parcel.readLong();
    }

    /**
     * Sets duration to -1; the seven-argument constructor or withDuration can supply a real value.
     */
    public StreamItem(String type, String id, String url, String title, long startPosition, long downloadId) {
        this.type = type;
        this.id = id;
        this.url = url;
        this.title = title;
        this.startPosition = startPosition;
        duration = -1;
        this.downloadId = downloadId;
    }

    /**
     * The argument order puts downloadId before duration, unlike the field order, so these two
     * longs are easy to swap at call sites.
     */
    public StreamItem(String type, String id, String url, String title, long startPosition, long downloadId, long duration) {
        this.type = type;
        this.id = id;
        this.url = url;
        this.title = title;
        this.startPosition = startPosition;
        this.duration = duration;
        this.downloadId = downloadId;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public long getDuration() {
        return duration;
    }

    public String getType() {
        return type;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public String getId() {
        return id;
    }

    /**
     * Builds "type/id", so type "episode" and id "42" give "episode/42". The builder is sized to
     * exactly that length, so type and id must be non-null because their lengths are read.
     */
    public String getKey() {
        return new StringBuilder(type.length() + id.length() + 1)
                .append(type).append('/').append(id).toString();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(type);
        parcel.writeString(id);
        parcel.writeString(url);
        parcel.writeString(title);
        parcel.writeLong(startPosition);
        parcel.writeLong(duration);
        parcel.writeLong(downloadId);
    }


    /**
     * Compares only id and type and treats two nulls as equal. The exact class match means an
     * instance of a subclass never equals a StreamItem.
     */
    @Override
    public boolean equals(Object obj) {
        //noinspection SimplifiableIfStatement
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        StreamItem other = (StreamItem) obj;
        if (this.id == null) {
            if (other.id != null) return false;
        } else if (!this.id.equals(other.id)) return false;
        if (this.type == null) {
            if (other.type != null) return false;
        } else if (!this.type.equals(other.type)) return false;
        return true;
    }

    /**
     * Hashes the same fields that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }


    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Produces the same text as getKey, but null fields become "null" instead of failing.
     */
    public String getPath() {
        return this.type + "/" + this.id;
    }

    /**
     * Unlike equals, this returns false when the other item's type or id is null, even if this
     * item's fields are null too.
     */
    public boolean isSameItem(StreamItem obj) {
        return obj != null && obj.type != null && obj.id != null &&
                obj.type.equals(this.type) && obj.id.equals(this.id);
    }

    /**
     * Copies every field and replaces only duration; the receiver is unchanged.
     */
    public StreamItem withDuration(long duration) {
        return new StreamItem(this.type, this.id, this.url, this.title, this.startPosition, this.downloadId, duration);
    }

    public StreamItem withStartPosition(long startPosition) {
        return new StreamItem(this.type, this.id, this.url, this.title, startPosition, this.downloadId, this.duration);
    }

    /**
     * Behaves like withStartPosition(0).
     */
    public StreamItem resetStartPosition() {
        return new StreamItem(this.type, this.id, this.url, this.title, 0, this.downloadId, this.duration);
    }

    @Override
    public String toString() {
        return "NowPlaying{" +
                "type='" + type + '\'' +
                ", id='" + id + '\'' +
                ", url='" + url + '\'' +
                ", title='" + title + '\'' +
                ", startPosition=" + startPosition +
                ", duration=" + duration +
                ", downloadId=" + downloadId +
                '}';
    }
}
