/*
 * Holds one media item's store record (row id, file path, content Uri, MIME type, taken and
 * modified times, orientation, size and video or image kind) plus an int of flags and a free-text
 * note. Instances can travel in a Parcel: writeToParcel flattens the fields, and CREATOR rebuilds
 * them through the private Parcel constructor, which must read them back in the same order. The
 * Uri is written as its string form and the kind as its enum name.
 */
package com.module.similarphoto.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaStoreData implements Parcelable {

    public long dateTaken;
    private long rowId;
    private String filePath;
    private Uri uri;
    private String mimeType;
    private long dateModified;
    private long size;
    private int orientation;
    private MediaType type;
    private int flags;
    private String note;

    public MediaStoreData() {

    }

    /**
     * Argument order differs from field order: dateTaken comes before dateModified, and
     * orientation before size. Swapped longs or ints still compile, so callers must follow the
     * parameter list. Flags start at 0 and the note starts as an empty string.
     */
    public MediaStoreData(long rowId, String filePath, Uri uri, String mimeType, long dateTaken, long dateModified,
                           int orientation, long size, MediaType type) {
        this.rowId = rowId;
        this.filePath = filePath;
        this.uri = uri;
        this.dateModified = dateModified;
        this.mimeType = mimeType;
        this.orientation = orientation;
        this.type = type;
        this.dateTaken = dateTaken;
        this.size = size;
        this.flags = 0;
        this.note = "";
    }

    /**
     * Reads mirror writeToParcel one to one: long, string, string, string, long, long, int, long,
     * string, int, string. Adding or moving a field on one side alone shifts every later read.
     */
    private MediaStoreData(Parcel in) {
        rowId = in.readLong();
        filePath = in.readString();
        uri = Uri.parse(in.readString());
        mimeType = in.readString();
        dateTaken = in.readLong();
        dateModified = in.readLong();
        orientation = in.readInt();
        size = in.readLong();
        // valueOf throws IllegalArgumentException if the written name matches no MediaType
        // constant.
        type = MediaType.valueOf(in.readString());
        flags = in.readInt();
        note = in.readString();
    }

    public static final Creator<MediaStoreData> CREATOR = new Creator<MediaStoreData>() {
        @Override
        public MediaStoreData createFromParcel(Parcel in) {
            return new MediaStoreData(in);
        }

        @Override
        public MediaStoreData[] newArray(int size) {
            return new MediaStoreData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeString(filePath);
        dest.writeString(uri.toString());
        dest.writeString(mimeType);
        dest.writeLong(dateTaken);
        dest.writeLong(dateModified);
        dest.writeInt(orientation);
        dest.writeLong(size);
        dest.writeString(type.name());
        // Writes the field, not this method's flags parameter, which carries the Parcelable write
        // flags.
        dest.writeInt(this.flags);
        dest.writeString(note);
    }

    @Override
    public String toString() {
        return "[MEDIASTOREDATA] ROWID =" + rowId +
                ", URI =" + uri +
                ", MIMETYPE ='" + mimeType + '\'' +
                ", DATEMODIFIED =" + dateModified +
                ", ORIENTATION =" + orientation +
                ", TYPE=" + type +
                ", DATETAKEN =" + dateTaken +
                '}';
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getSize() {
        return size;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Parcels carry the constant's name, so data written under a renamed constant can no longer be
     * read back.
     */
    public enum MediaType {
        VIDEO,
        IMAGE
    }
}
