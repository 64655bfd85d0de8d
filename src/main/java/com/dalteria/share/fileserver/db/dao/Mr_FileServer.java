/*
 * Represents one row of the Mr_FileServer SQLite table as a map of column name to string value
 * held by the Mr_Dao base, with typed getters and setters that convert longs, ints, Uris and
 * FileType to and from that text. The column-name constants serve both as map keys and as column
 * names in CREATE_TABLE_SQL and CREATE_INDEX_SQL, so a key added here must also be added to the
 * table definition to be stored.
 */
package com.dalteria.share.fileserver.db.dao;

import android.net.Uri;

import com.dalteria.myblechat.db.dao.FileType;
import com.dalteria.myblechat.db.dao.Mr_Dao;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Mr_FileServer extends Mr_Dao {
    public final static String AUTHOR = "author";
    public final static String THUMBNAIL = "thumbnail";
    public final static String FILE_LOCATION = "file_location";
    public final static String FILE_URI = "file_uri";
    public final static String BASE_DIR = "basedir";
    public final static String MD5 = "md5";
    public static final String REQ_TYPE = "req_type";
    public static final String FILE_TYPE = "file_type";

    public static String TABLE_NAME = "Mr_FileServer";
    /**
     * Every column is TEXT except the integer primary key. Numeric fields such as REQ_TYPE,
     * FILE_TYPE and FOLDER_SIZE default to 0, and the two time columns default to the SQLite
     * current timestamp, so a row inserted without them gets a value the numeric getters can
     * parse.
     */
    public static String CREATE_TABLE_SQL = new StringBuffer()
            .append(String.format("CREATE TABLE %s (", TABLE_NAME))
            .append(String.format("%s INTEGER PRIMARY KEY, ", ID))
            .append(String.format("%s TEXT, ", TITLE))
            .append(String.format("%s TEXT, ", AUTHOR))
            .append(String.format("%s TEXT, ", FILE_LOCATION))
            .append(String.format("%s TEXT, ", FILE_URI))
            .append(String.format("%s TEXT, ", THUMBNAIL))
            .append(String.format("%s TEXT, ", URL))
            .append(String.format("%s TEXT, ", BASE_DIR))
            .append(String.format("%s TEXT, ", MD5))
            .append(String.format("%s TEXT, ", TAGS))
            .append(String.format("%s TEXT DEFAULT 0, ", REQ_TYPE))
            .append(String.format("%s TEXT DEFAULT 0, ", FILE_TYPE))
            .append(String.format("%s TEXT DEFAULT 0, ", WEBSRC))
            .append(String.format("%s TEXT DEFAULT 0, ", FOLDER_SIZE))
            .append(String.format("%s TEXT DEFAULT 0, ", STATE))
            .append(String.format("%s TEXT DEFAULT 0, ", IS_HIDE))
            .append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP, ", UPDATETIME))
            .append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP)", TIMESTAMP))
            .toString();

    /**
     * URL is the leading column of this composite index, so SQLite can use it for lookups that
     * constrain URL, or URL then TITLE and so on in this column order.
     */
    public static String CREATE_INDEX_SQL=new StringBuffer()
            .append("CREATE INDEX ")
            .append(TABLE_NAME+"_INDEX ")
            .append("on ")
            .append(TABLE_NAME)
            .append(" (")
            .append(URL).append(",")
            .append(TITLE).append(",")
            .append(FOLDER_SIZE).append(",")
            .append(STATE).append(",")
            .append(UPDATETIME)
            .append(")")
            .toString();


    public Mr_FileServer(){
        super();
    }

    /**
     * The given map becomes the backing store as is, so later changes to it show through this
     * object and the reverse.
     */
    public Mr_FileServer(Map<String, String> attributeMap){
        this.attributeMap = attributeMap;
    }

    public void setWebSrc(String webSrc){ put(WEBSRC, webSrc);}

    public String getWebSrc(){return get(WEBSRC);}

    /**
     * A null Uri is stored as an empty string, which getFileUri turns back into null.
     */
    public void setFileUri(Uri fileUri){
        put(FILE_URI, fileUri==null? "":fileUri.toString());
    }

    public Uri getFileUri(){
        if(StringUtils.isEmpty(get(FILE_URI))){
            return null;
        }
        return Uri.parse(get(FILE_URI));
    }

    public String getThumbnail(){
        return get(THUMBNAIL);
    }

    public void setThumbnail(String thumbnailUrl){
        put(THUMBNAIL, thumbnailUrl);
    }

    public String getUrl(){
        return get(URL);
    }

    public void setUrl(String aUrl){
        put(URL, aUrl);
    }

    public long getFolderSize(){
        // A missing size falls back to "0"; any other non-numeric text makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(get(FOLDER_SIZE, "0"));
    }

    public void setFolderSize(long aFolderSize){
        put(FOLDER_SIZE, String.valueOf(aFolderSize));
    }

    public void setBaseDir(String baseDir){
        put(BASE_DIR, baseDir);
    }

    public String getBaseDir(){
        return get(BASE_DIR);
    }

    public void setAuthor(String author) {
        put(AUTHOR, author);
    }

    public String getAuthor(){
        return get(AUTHOR);
    }

    public void setFileMD5(String md5){
        put(MD5, md5);
    }

    public String getFileMD5(){
        return get(MD5);
    }

    public void setReqType(int reqType) {
        put(REQ_TYPE, String.valueOf(reqType));
    }

    /**
     * Unlike getFileType, this passes no fallback, so the stored text must parse as an integer or
     * Integer.valueOf throws NumberFormatException.
     */
    public int getReqType(){
        return Integer.valueOf(get(REQ_TYPE));
    }

    /**
     * Stores the enum's numeric type code rather than its name, so getFileType can map it back
     * through FileType.getState.
     */
    public void setFileType(FileType type) {
        put(FILE_TYPE, String.valueOf(type.type));
    }

    public void setFileType(int type) {
        put(FILE_TYPE, String.valueOf(type));
    }

    public FileType getFileType(){
        return FileType.getState(Integer.valueOf(get(FILE_TYPE, "0")));
    }

    public String getLocation(){
        return get(FILE_LOCATION);
    }

    public void setLocation(String loc){
        put(FILE_LOCATION, loc);
    }

}
