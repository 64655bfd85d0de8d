/*
 * Stores a file's path, name, type, size and extra text as string values in one map, converting
 * size and type to and from numbers in their accessors, and keeps an optional bitmap in a separate
 * field. Instances travel through a Parcel: writeToParcel writes path, name, type, size and extra
 * in that order, and the Parcel constructor reads them back in the same order via the setters. The
 * bitmap is not written, so a copy rebuilt from a Parcel has none.
 */
package com.dalteria.common.selector;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class FileInfo implements Parcelable {
    public static final String F_FILEPATH = "filePath";
    public static final String F_NAME = "name";
    public static final String F_FILETYPE = "fileType";
    public static final String F_EXTRA = "extra";//额外信息
    public static final String F_SIZE = "size";

    /**
     * 文件类型
     */
    public static final int TYPE_FILE = 0;
    public static final int TYPE_APK = 1;
    public static final int TYPE_IMG = 2;
    public static final int TYPE_MP3 = 3;
    public static final int TYPE_MP4 = 4;
    /**
     * 文件拓展名
     */
    public static final String EXTEND_APK = ".apk";
    public static final String EXTEND_IMG = ".img";
    public static final String EXTEND_PNG = ".png";
    public static final String EXTEND_JPG = ".jpg";
    public static final String EXTEND_JPEG = ".jpeg";
    public static final String EXTEND_MP3 = ".mp3";
    public static final String EXTEND_MP4 = ".mp4";
    /**
     * Held only in memory; writeToParcel and the Parcel constructor skip it.
     */
    private Bitmap bitmap;


    protected Map<String, String> attributeMap;

    public FileInfo() {
        // Gives an empty path, size 0 and type TYPE_FILE; name and extra stay unset.
        this("",0);
    }

    public FileInfo(Parcel source) {
        attributeMap = new HashMap<>();
        // Must read in exactly the order writeToParcel writes, or fields shift into the wrong
        // keys.
        setFilePath(source.readString());
        setName(source.readString());
        setFileType(source.readInt());
        setSize(source.readLong());
        setExtra(source.readString());
    }

    public FileInfo(Map<String, String> data) {
        attributeMap = new HashMap<>();
        // The caller's map becomes the backing store, so setter calls and getAttributeMap share it
        // with the caller.
        attributeMap = data;
    }

    public FileInfo(String path, long size) {
        attributeMap = new HashMap<>();
        setFilePath(path);
        setSize(size);
        setFileType(TYPE_FILE);
    }


    public long getSize() {
        // Parses the stored string, e.g. "2048" gives 2048; throws NumberFormatException when the
        // size entry is missing or not numeric.
        return Long.valueOf(attributeMap.get(F_SIZE));
    }

    public void setSize(long size) {
        attributeMap.put(F_SIZE, String.valueOf(size));
    }

    public String getFilePath() {
        return attributeMap.get(F_FILEPATH);
    }

    public void setFilePath(String filePath) {
        attributeMap.put(F_FILEPATH, filePath);
    }

    public int getFileType() {
        // Same parsing as getSize, so a map without a fileType entry makes this throw.
        return Integer.valueOf(attributeMap.get(F_FILETYPE));
    }

    public void setFileType(int fileType) {
        attributeMap.put(F_FILETYPE, String.valueOf(fileType));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap icon) {
        this.bitmap = icon;
    }

    public String getExtra() {
        return attributeMap.get(F_EXTRA);
    }

    public void setExtra(String tag) {
        attributeMap.put(F_EXTRA, tag);
    }

    public String getName() {
        return attributeMap.get(F_NAME);
    }

    public void setName(String name) {
        attributeMap.put(F_NAME, name);
    }

    public Map<String, String> getAttributeMap() {
        return attributeMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getFilePath());
        dest.writeString(getName());
        dest.writeInt(getFileType());
        dest.writeLong(getSize());
        dest.writeString(getExtra());
    }

    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel source) {
            return new FileInfo(source);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
}
