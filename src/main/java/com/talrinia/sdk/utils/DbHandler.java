/*
 * Stores emotion records and their multicontent entries in a local SQLite database through
 * Android's SQLiteOpenHelper, keeping one writable handle in the db field that the query and write
 * methods share. Rows are written from model getters into ContentValues and read back with SELECT
 * * and fixed column positions in parseCursor and parseCursorMulti, so the column order in
 * onCreate and those positions must change together. Most lookups load a whole table and filter it
 * in Java rather than in SQL, and the add methods run such a lookup first to skip duplicates. When
 * the schema version rises, onUpgrade reads every row, recreates both tables and reinserts the
 * rows through the same add methods.
 */
package com.talrinia.sdk.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.ImageEmotion;
import com.talrinia.sdk.models.Multicontent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class DbHandler extends SQLiteOpenHelper {
    /**
     * Log tag passed to every ELog call in this class except a few that log under the literal
     * "DbHandler".
     */
    public static final String tag = "com.cb.emotions";
    /**
     * Shared handle for all queries and writes; it is set in the constructor, and onUpgrade sets
     * it earlier because it runs before the constructor's assignment finishes.
     */
    SQLiteDatabase db = null;
    /**
     * Holds the emotion rows that onUpgrade reads before dropping the tables, so they can be
     * reinserted afterwards.
     */
    ArrayList<EmotionLocal> emotions = new ArrayList<EmotionLocal>();
    // Database Version
    private static final int DATABASE_VERSION = 18;

    // Database Name
    private static final String DATABASE_NAME = "emotions_db";

    // Emotion Table Name
    private static final String TABLE_EMOTION = "emotions";

    // Emotion Table Columns names
    private static final String KEY_ID = "_id";
    /**
     * Each constant names a column of the emotions table. parseCursor reads by position, so this
     * list's order in the CREATE statement fixes the cursor indexes 0 to 19.
     */
    private static final String KEY_PERMALINK = "permalink";
    private static final String KEY_LOCAL_VIDEO_PATH = "vid_local_path";
    private static final String KEY_SERVER_VIDEO_PATH = "vid_server_path";
    private static final String KEY_CREATED_AT = "created_at";
    private static final String KEY_RECOGNITION_PATH_FILE = "img_recognition_file";
    private static final String KEY_FINISHED_DOWNLOADING = "download_finish";
    private static final String KEY_TIMES_RECOGNIZED = "img_recognitions_count";
    private static final String KEY_IS_MULTICONTENT  = "multicontent";
    private static final String KEY_MULTI_CODE  = "multicontent_code";
    private static final String KEY_SERVER_IMAGE_URL  = "img_server_url";
    private static final String KEY_LOCAL_IMAGE_URL  = "img_local_url";
    private static final String KEY_LOCAL_IMAGE_DOWNLOADED  = "img_local_downloaded";
    /**
     * Stored as 0 or 1 integers like the other flag columns here; addEmotion and updateEmotion
     * fill them from getDownloadingVideo and getDownloadingImg.
     */
    private static final String KEY_VID_UPLOAD_BLOCK = "vid_upload_block";
    private static final String KEY_IMG_UPLOAD_BLOCK = "img_upload_block";
    private static final String KEY_IMG_LAST_SEEN = "last_seen";
    private static final String KEY_IS_MULTIVIDEO = "multivideo";
    private static final String KEY_TIME_LEFT = "time_left";
    private static final String KEY_VIEWED = "viewed";
    private static final String KEY_PRINT_ORDER_ID= "print_order_id";

    // Multicontent Table Columns names
    private static final String TABLE_MULTICONTENTS = "multicontents";
    /**
     * These names repeat some emotion column names, but they belong to the separate multicontents
     * table. There time_left and viewed have no default and last_seen is plain TEXT, unlike the
     * emotions table.
     */
    private static final String MULTI_KEY_ID = "_id";
    private static final String MULTI_KEY_PERMALINK = "permalink";
    private static final String MULTI_KEY_LOCAL_VIDEO_PATH = "vid_local_path";
    private static final String MULTI_KEY_SERVER_VIDEO_PATH = "vid_server_path";
    private static final String MULTI_KEY_CREATED_AT = "created_at";
    private static final String MULTI_KEY_FINISHED_DOWNLOADING = "download_finish";
    private static final String MULTI_KEY_PRIVATE_CODE = "private_code";
    private static final String MULTI_KEY_CONFIGURATION_CODE = "config_code";
    private static final String MULTI_KEY_IMAGE_SERVER_URL  = "image_url";
    private static final String MULTI_KEY_IMAGE_LOCAL_URL  = "image_url_local";
    private static final String MULTI_KEY_VID_PERMALINK = "vid_permalink";
    private static final String MULTI_KEY_TIME_LEFT = "time_left";
    private static final String MULTI_KEY_VIEWED = "viewed";
    private static final String MULTI_KEY_LAST_SEEN = "last_seen";
    private static final String MULTI_KEY_PRINT_ORDER_ID= "print_order_id";

    /**
     * Calling getWritableDatabase here opens or creates the file at once, and SQLiteOpenHelper
     * runs onCreate or onUpgrade synchronously inside that call, so constructing this object does
     * disk work on the calling thread.
     */
    public DbHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        db = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are dropped before being created, because onUpgrade also calls this method
        // and a plain CREATE TABLE would fail on an existing table.
        try{
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_EMOTION);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MULTICONTENTS);
            // _id is INTEGER PRIMARY KEY, so SQLite fills it with the rowid when an insert leaves
            // it out. created_at and last_seen default to CURRENT_TIMESTAMP, which is text in the
            // form yyyy-MM-dd HH:mm:ss, the pattern deleteOldEmotion parses.
            String CREATE_EMOTIONS_TABLE = "CREATE TABLE " + TABLE_EMOTION + "("
                    + KEY_ID + " INTEGER PRIMARY KEY," + KEY_PERMALINK + " TEXT,"
                    + KEY_LOCAL_VIDEO_PATH + " TEXT," + KEY_SERVER_VIDEO_PATH + " TEXT,"
                    + KEY_CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP," + KEY_RECOGNITION_PATH_FILE
                    + " TEXT," + KEY_FINISHED_DOWNLOADING + " INTEGER DEFAULT 0," + KEY_TIMES_RECOGNIZED
                    + " INTEGER DEFAULT 0, " + KEY_IS_MULTICONTENT + " INTEGER DEFAULT 0, " + KEY_MULTI_CODE
                    + " TEXT," +  KEY_SERVER_IMAGE_URL + " TEXT," +  KEY_LOCAL_IMAGE_URL + " TEXT, " + KEY_LOCAL_IMAGE_DOWNLOADED
                    + " INTEGER DEFAULT 0," + KEY_VID_UPLOAD_BLOCK + " INTEGER DEFAULT 0," + KEY_IMG_UPLOAD_BLOCK
                    + " INTEGER DEFAULT 0," + KEY_IMG_LAST_SEEN + " DATETIME DEFAULT CURRENT_TIMESTAMP," + KEY_IS_MULTIVIDEO + " INTEGER DEFAULT 0," + KEY_TIME_LEFT
                    + " INTEGER DEFAULT 0," + KEY_VIEWED + " INTEGER DEFAULT 0," + KEY_PRINT_ORDER_ID + " TEXT" + ")";

            // Unlike the emotions table, time_left and viewed have no default, so an insert that
            // omits them stores NULL, which cursor.getInt reads back as 0.
            String CREATE_MULTICONTENTS_TABLE = "CREATE TABLE " + TABLE_MULTICONTENTS + "("
                    + MULTI_KEY_ID + " INTEGER PRIMARY KEY," + MULTI_KEY_PERMALINK + " TEXT,"
                    + MULTI_KEY_LOCAL_VIDEO_PATH + " TEXT," + MULTI_KEY_SERVER_VIDEO_PATH + " TEXT,"
                    + MULTI_KEY_CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP," + MULTI_KEY_FINISHED_DOWNLOADING
                    + " INTEGER DEFAULT 0," + MULTI_KEY_PRIVATE_CODE + " TEXT," + MULTI_KEY_CONFIGURATION_CODE + " TEXT, "
                    + MULTI_KEY_IMAGE_SERVER_URL + " TEXT," + MULTI_KEY_IMAGE_LOCAL_URL + " TEXT," + MULTI_KEY_VID_PERMALINK + " TEXT,"
                    + MULTI_KEY_TIME_LEFT + " INTEGER," + MULTI_KEY_VIEWED + " INTEGER," + MULTI_KEY_LAST_SEEN + " TEXT,"
                    + MULTI_KEY_PRINT_ORDER_ID + " TEXT" + ")";

            db.execSQL(CREATE_EMOTIONS_TABLE);
            ELog.d(tag, "CREATED emotions Table");

            db.execSQL(CREATE_MULTICONTENTS_TABLE);
            ELog.d(tag, "CREATED multicontent Table");

        }catch(Exception e){
            // Any failure is only logged, so the helper still reports the database as created even
            // if a table is missing, and later queries on that table throw.
            ELog.d(tag, "Something went wrong creating DB");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onUpgrade runs inside getWritableDatabase before the constructor assigns db, so the
        // field must point at this database before getAllEmotions and addEmotion use it.
        this.db = db;
        ArrayList<Multicontent> multicontents = new ArrayList<Multicontent>();
        // parseCursor reads by position, so the old table's columns must line up with the current
        // indexes. If reading throws, the empty catch leaves both lists as they were and the
        // upgrade drops the tables anyway.
        try{
            ELog.d(tag, "Trying to save emotions: ");
            emotions = getAllEmotions();
            multicontents = getAllMulticontents();
            ELog.d(tag, "Number of saved EmotionLocals: " + emotions.size());
        }catch(Exception e){
        }
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EMOTION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MULTICONTENTS);
        // Create tables again
        onCreate(db);
        if (emotions.size() > 0) {
            for(EmotionLocal d : emotions){
                // Reinsertion goes through addEmotion, so new _id values are assigned in list
                // order and a second row with the same permalink is skipped as a duplicate.
                addEmotion(d);
            }
        }
        if(multicontents.size() > 0){
            for(Multicontent m : multicontents){
                // addMulticontent does not write created_at, so each copied multicontent is
                // stamped with the time of this upgrade, and rows sharing a vid permalink are
                // collapsed to the first.
                addMulticontent(m);
            }
        }
    }
	/*
	 * Database Operations
	 */
    public void addEmotion(EmotionLocal emotion) {
        // Duplicate check by permalink: findEmotion loads and scans the whole table, so each
        // insert costs a full read.
        EmotionLocal emLocal = findEmotion(emotion.getPermalink());
        if(emLocal != null){
            ELog.d(tag, "Trying to add emotion. It already exists.");
        }else{
            try{
                // _id is left out so SQLite assigns it. created_at is written explicitly, so a
                // null getCreated_at stores NULL and the column default is not used.
                ContentValues values = new ContentValues();
                values.put(KEY_PERMALINK, emotion.getPermalink());
                values.put(KEY_LOCAL_VIDEO_PATH, emotion.getVid_path_local());
                values.put(KEY_SERVER_VIDEO_PATH, emotion.getVid_path_server());
                values.put(KEY_CREATED_AT, emotion.getCreated_at());
                values.put(KEY_RECOGNITION_PATH_FILE, emotion.getLocal_recognition_file_path());
                values.put(KEY_FINISHED_DOWNLOADING, emotion.getVideoDownloaded());
                values.put(KEY_TIMES_RECOGNIZED, emotion.getNumRecognitions());
                values.put(KEY_IS_MULTICONTENT, emotion.getIsMulticontent());
                values.put(KEY_MULTI_CODE, emotion.getMulticontentCode());
                values.put(KEY_SERVER_IMAGE_URL, emotion.getImg_path_server());
                values.put(KEY_LOCAL_IMAGE_URL, emotion.getImg_path_local());
                values.put(KEY_LOCAL_IMAGE_DOWNLOADED, emotion.getImageDownloaded());
                values.put(KEY_IMG_UPLOAD_BLOCK, emotion.getDownloadingImg());
                values.put(KEY_VID_UPLOAD_BLOCK, emotion.getDownloadingVideo());
                values.put(KEY_IMG_LAST_SEEN, emotion.getLast_seen_at());
                values.put(KEY_IS_MULTIVIDEO, emotion.getIsMultivideo());
                values.put(KEY_TIME_LEFT, emotion.getTimeLeft());
                values.put(KEY_VIEWED, emotion.getViewed());
                values.put(KEY_PRINT_ORDER_ID, emotion.getPrint_order_id());
                // insert returns -1 on a constraint failure rather than throwing, so the success
                // message below is logged either way.
                db.insert(TABLE_EMOTION, null, values);
                ELog.d(tag, "Emotion added succesfully to local DB");
            }catch(Exception e){
                // Only exceptions raised while building the values or inserting land here; the
                // emotion is silently not stored.
                ELog.d(tag, "Error creating object emotion.");
            }
        }
    }

    public ArrayList<EmotionLocal> getAllEmotions() {
        String selectQuery = "SELECT  * FROM " + TABLE_EMOTION;
        Cursor cursor = db.rawQuery(selectQuery, null);
        return parseCursor(cursor);
    }

    public void removeAllEmotions(Activity activity){
        //remove files
        ArrayList<EmotionLocal> allEmotions = getAllEmotions();
        for (int  i = 0; i < allEmotions.size(); i++){
            EmotionLocal emotion = allEmotions.get(i);
            emotion.removeFiles(activity);
        }
        //remove db
        ArrayList<Multicontent> multis = getAllMulticontents();
        for (Multicontent m : multis) {
            // Every multicontent row is deleted by its _id, one delete per row.
            deleteMulticontent(m);
        }
        //we dont delete Emotions only multis
    }

    public ArrayList<EmotionLocal> getCleanEmotions(){
        ArrayList<EmotionLocal> minusEmotions = new ArrayList<EmotionLocal>();
        ArrayList<EmotionLocal> emotions = getAllEmotions();
        for(EmotionLocal em : emotions){
            // Keeps an emotion only when its local image path holds real text: null, empty and the
            // four-letter text "null" are all left out.
            if(em.getImg_path_local() != null && !em.getImg_path_local().equals("") && !em.getImg_path_local().equals("null")){
                minusEmotions.add(em);
            }
        }
        return minusEmotions;
    }

    public ArrayList<EmotionLocal> getEmotionsByPrintID(String print_order_id) {
        String selectQuery = "SELECT  * FROM " + TABLE_EMOTION + " WHERE " + KEY_PRINT_ORDER_ID + " LIKE ?";
        // The argument is wrapped in % so any print_order_id containing it matches. For example
        // "42" matches "42", "A42" and "420". SQLite LIKE also ignores ASCII case.
        Cursor cursor = db.rawQuery(selectQuery, new String[] { "%" + print_order_id + "%" });
        return parseCursor(cursor);
    }

    public ArrayList<EmotionLocal> getAllNonMultiEmotions() {
        ArrayList<EmotionLocal> emotionsCleared = new ArrayList<EmotionLocal>();
        // Starts from getCleanEmotions, so only emotions with a local image path are considered.
        ArrayList<EmotionLocal> emotions = getCleanEmotions();
        for (EmotionLocal em : emotions) {
            if(em.getIsMultivideo() == 1)
                ELog.d(tag, "found multivideo: "+em.getPermalink());
            if(em.getIsMulticontent() == 1)
                ELog.d(tag, "found multicontent: "+em.getPermalink());
            //Skip multicontents unless they are multivideos
            if(em.getIsMulticontent() == 0 || em.getIsMultivideo() == 1){
                emotionsCleared.add(em);
            }
        }
        return emotionsCleared;
    }

    public void deleteEmotionLocal(EmotionLocal emotion){
        // Deletes only the database row by _id; files on disk are left, unlike deleteOldEmotion,
        // which removes them first.
        db.delete(TABLE_EMOTION, KEY_ID + " = ?",new String[] { String.valueOf(emotion.get_id()) });
    }

    public void deleteMulticontent(Multicontent multi){
        db.delete(TABLE_MULTICONTENTS, MULTI_KEY_ID + " = ?",new String[] { String.valueOf(multi.get_id()) });
    }

    public void updateEmotion(EmotionLocal emotion){
        // Every column except _id and created_at is overwritten, so fields not set on the model
        // are written back as null or 0.
        ContentValues args = new ContentValues();
        args.put(KEY_PERMALINK, emotion.getPermalink());
        args.put(KEY_LOCAL_VIDEO_PATH, emotion.getVid_path_local());
        args.put(KEY_SERVER_VIDEO_PATH, emotion.getVid_path_server());
        args.put(KEY_RECOGNITION_PATH_FILE, emotion.getLocal_recognition_file_path());
        args.put(KEY_FINISHED_DOWNLOADING, emotion.getVideoDownloaded());
        args.put(KEY_TIMES_RECOGNIZED, emotion.getNumRecognitions());
        args.put(KEY_IS_MULTICONTENT, emotion.getIsMulticontent());
        args.put(KEY_MULTI_CODE, emotion.getMulticontentCode());
        args.put(KEY_SERVER_IMAGE_URL, emotion.getImg_path_server());
        args.put(KEY_LOCAL_IMAGE_URL, emotion.getImg_path_local());
        args.put(KEY_LOCAL_IMAGE_DOWNLOADED, emotion.getImageDownloaded());
        args.put(KEY_IMG_UPLOAD_BLOCK, emotion.getDownloadingImg());
        args.put(KEY_VID_UPLOAD_BLOCK, emotion.getDownloadingVideo());
        args.put(KEY_IMG_LAST_SEEN, emotion.getLast_seen_at());
        args.put(KEY_IS_MULTIVIDEO, emotion.getIsMultivideo());
        args.put(KEY_TIME_LEFT, emotion.getTimeLeft());
        args.put(KEY_VIEWED, emotion.getViewed());
        args.put(KEY_PRINT_ORDER_ID, emotion.getPrint_order_id());

        // The row is chosen by the model's _id, so the object must come from a read method that
        // filled it; an _id no row has updates nothing.
        db.update(TABLE_EMOTION, args, "_id="+emotion.get_id(), null);
    }

    public EmotionLocal findEmotion(String permalink){
        ArrayList<EmotionLocal> emotions = getAllEmotions();
        for(EmotionLocal em : emotions){
            // parseCursor fills the permalink with String.valueOf, so a NULL column reads as the
            // text "null" and this equals call never sees null. The first row with a matching
            // permalink wins.
            if(em.getPermalink().equals(permalink)){
                return em;
            }
        }
        return null;
    }

    private ArrayList<EmotionLocal> parseCursor(Cursor cursor){
        ArrayList<EmotionLocal> dreamList = new ArrayList<EmotionLocal>();
        // moveToFirst returns false on an empty result, so an empty table gives an empty list and
        // the cursor is still closed below.
        if (cursor.moveToFirst()) {
            do {
                EmotionLocal emotion = new EmotionLocal();
                // _id is read as a string and parsed, so a non-numeric value would throw
                // NumberFormatException out of every read method.
                emotion.set_id(Integer.parseInt(cursor.getString(0)));
                // Only the permalink and local video path go through String.valueOf, turning a
                // NULL column into the text "null"; the other text fields stay null.
                emotion.setPermalink(String.valueOf(cursor.getString(1)));
                emotion.setVid_path_local(String.valueOf(cursor.getString(2)));
                emotion.setVid_path_server(cursor.getString(3));
                emotion.setCreated_at(cursor.getString(4));
                emotion.setLocal_recognition_file_path(cursor.getString(5));
                emotion.setVideoDownloaded(cursor.getInt(6));
                emotion.setNumRecognitions(cursor.getInt(7));
                emotion.setIsMulticontent(cursor.getInt(8));
                //is multicontent can be also treated as true/false
                emotion.setMulticontentCode(cursor.getString(9));
                emotion.setImg_path_server(cursor.getString(10));
                emotion.setImg_path_local(cursor.getString(11));
                emotion.setImageDownloaded(cursor.getInt(12));
                // Index 13 is vid_upload_block and 14 is img_upload_block, matching the order in
                // the CREATE statement, so this pairs each column with the same setter that
                // addEmotion reads from.
                emotion.setDownloadingVideo(cursor.getInt(13));
                emotion.setDownloadingImg(cursor.getInt(14));
                emotion.setLast_seen_at(cursor.getString(15));
                emotion.setIsMultivideo(cursor.getInt(16));
                emotion.setTimeLeft(cursor.getInt(17));
                emotion.setViewed(cursor.getInt(18));
                emotion.setPrint_order_id(cursor.getString(19));
                dreamList.add(emotion);
            } while (cursor.moveToNext());
        }
        // The cursor is closed here, so the callers that pass one in never close it themselves.
        cursor.close();
        return dreamList;
    }

    public void deleteOldEmotion(Activity activity){
        ArrayList<EmotionLocal> emotions = getAllEmotions();
        // The pattern matches the text SQLite's CURRENT_TIMESTAMP writes, so default last_seen
        // values parse. Locale.ENGLISH keeps the digits stable whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        EmotionLocal emLocal = null;
        for(EmotionLocal em : emotions){
            // Keeps the emotion with the earliest last_seen. The first row is the starting
            // candidate, and a later row replaces it only when strictly earlier, so ties keep the
            // row read first.
            if(emLocal == null){
                emLocal = em;
            }else{
                try{
                    Date date = dateFormat.parse(em.getLast_seen_at());
                    if(date.before(dateFormat.parse(emLocal.getLast_seen_at()))){
                        emLocal = em;
                    }
                }catch(Exception e){
                    ELog.d(tag, "Exception parsing date");
                }
            }
        }
        // Files are removed before the row, so the file paths are still known when they are
        // deleted.
        emLocal.removeFiles(activity);
        deleteEmotionLocal(emLocal);
    }

    //multicontents

    public ArrayList<Multicontent> getAllMulticontentsClean(){
        // Rows come back sorted by Multicontent.getByCreatedAt, and the filtered list keeps that
        // order.
        ArrayList<Multicontent> multis = getAllMulticontents();
        ArrayList<Multicontent> multicontentsClean = new ArrayList<Multicontent>();
        for(Multicontent mul : multis){
            ELog.d(tag, mul.to_s());
            EmotionLocal emLocal = findEmotion(mul.getPermalink());
            // A multicontent counts as clean only when it has a non-empty local image URL and its
            // permalink matches an emotion row whose multivideo flag is 0.
            if(mul.getImageLocalUrl()==null || mul.getImageLocalUrl().equals("") || emLocal == null || emLocal.getIsMultivideo() != 0){
                //NOT CLEAN
            }else{
                multicontentsClean.add(mul);
            }
        }
        return multicontentsClean;
    }

    public ArrayList<Multicontent> getMyCreatedEmotions(Activity activity) {
        // The user's emotions are read as one string, and the check below only tests whether the
        // vid permalink occurs anywhere inside it as a substring.
        SharedPreferences sp = UtilMethods.getSharedPreferences(activity);
        String userEmotions = sp.getString(UtilMethods.KEY_USER_EMOTIONS, "");
        ArrayList<Multicontent> multis = getAllMulticontents();
        ArrayList<Multicontent> multicontentsClean = new ArrayList<Multicontent>();
        String pic_server_url;
        for(Multicontent mul : multis){
            ELog.d(tag, mul.to_s());
            EmotionLocal emLocal = findEmotion(mul.getPermalink());
            // Besides the substring match, the multicontent needs a matching emotion that is not a
            // multivideo and an empty print_order_id; a null print_order_id would throw here.
            if(userEmotions.contains(mul.getVidPermalink()) && emLocal != null && emLocal.getIsMultivideo() == 0 && mul.getPrint_order_id().equals("")){
                pic_server_url = mul.getImage_server_url();
                if(pic_server_url != null && !pic_server_url.equals("")){
                    // Both a non-empty server image URL and a non-empty private code are needed
                    // before the entry is returned.
                    if(!(mul.getCode().equals(""))){
                        multicontentsClean.add(mul);
                    }
                }
            }else{
                ELog.d("DbHandler", "not ready");
            }
        }

        ELog.d(tag, "Num of emotions created: "+ multicontentsClean.size());
        return multicontentsClean;
    }


    public ArrayList<Multicontent> getAllMulticontents() {
        String selectQuery = "SELECT  * FROM " + TABLE_MULTICONTENTS;
        Cursor cursor = db.rawQuery(selectQuery, null);
        ArrayList<Multicontent> multicontents = parseCursorMulti(cursor);
        // The order comes from the Multicontent.getByCreatedAt comparator, so callers that return
        // the first match get the first in that order.
        Collections.sort(multicontents, Multicontent.getByCreatedAt());
        return multicontents;
    }

    public ArrayList<Multicontent> getAllMulticontents(String permalink){
        ArrayList<Multicontent> multicontents = getAllMulticontents();
        ArrayList<Multicontent> multicontentsMatched = new ArrayList<Multicontent>();
        if(multicontents.size() > 0){
            for(Multicontent multi : multicontents){
                // Exact, case-sensitive permalink match; the result keeps the sort order of
                // getAllMulticontents.
                if(multi.getPermalink().equals(permalink)){
                    multicontentsMatched.add(multi);
                }
            }
        }
        return multicontentsMatched;
    }

    private ArrayList<Multicontent> parseCursorMulti(Cursor cursor){
        ArrayList<Multicontent> multicontents = new ArrayList<Multicontent>();
        // Positions follow the multicontents CREATE statement: private_code is index 6,
        // config_code 7 and the vid permalink 10.
        if (cursor.moveToFirst()) {
            do {
                Multicontent multicontent = new Multicontent();
                // Same positional rules as parseCursor: _id is parsed from text, and only the
                // permalink and local video path turn a NULL column into "null".
                multicontent.set_id(Integer.parseInt(cursor.getString(0)));
                multicontent.setPermalink(String.valueOf(cursor.getString(1)));
                multicontent.setVid_path_local(String.valueOf(cursor.getString(2)));
                multicontent.setVid_path_server(cursor.getString(3));
                multicontent.setCreated_at(cursor.getString(4));
                multicontent.setVideoDownloaded(cursor.getInt(5));
                multicontent.setCode(cursor.getString(6));
                multicontent.setConfigurationCode(cursor.getString(7));
                multicontent.setImageServerUrl(cursor.getString(8));
                multicontent.setImageLocalUrl(cursor.getString(9));
                multicontent.setVidPermalink(cursor.getString(10));
                multicontent.setTimeLeft(cursor.getInt(11));
                multicontent.setViewed(cursor.getInt(12));
                multicontent.setLast_seen_at(cursor.getString(13));
                multicontent.setPrint_order_id(cursor.getString(14));
                multicontents.add(multicontent);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return multicontents;
    }

    public Multicontent findMulticontent(String code, String permalink_search){
        ArrayList<Multicontent> multicontents = getAllMulticontents();
        for(Multicontent multi : multicontents){
            // Returns the first row, in created_at order, that matches any of three tests:
            // permalink and private code both equal, which is skipped when permalink_search is
            // null; config code equal to code; or vid permalink equal to code.
            if((permalink_search != null && multi.getPermalink().equals(permalink_search) && multi.getCode().equals(code))
                || (multi.getConfigurationCode() != null && multi.getConfigurationCode().equals(code))
                || multi.getVidPermalink().equals(code)){
                return multi;
            }
        }
        return null;
    }

    public Multicontent findMulticontentbyPermaVid(String vidPerma){
        ArrayList<Multicontent> multicontents = getAllMulticontents();
        for(Multicontent multi : multicontents){
            // A null vidPerma matches nothing, so the method returns null without comparing.
            if(vidPerma != null && multi.getVidPermalink().equals(vidPerma)){
                return multi;
            }
        }
        return null;
    }

    public ArrayList<Multicontent> findMulticontentsByPrinterID(String print_order_id){
        String selectQuery = "SELECT  * FROM " + TABLE_MULTICONTENTS + " WHERE " + MULTI_KEY_PRINT_ORDER_ID + " LIKE ?";
        // No % is added, so the argument must match the whole print_order_id apart from ASCII
        // case, unless it contains % or _, which LIKE treats as wildcards. A null argument becomes
        // the text "null".
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(print_order_id) });
        ArrayList<Multicontent> multicontents = parseCursorMulti(cursor);
        Collections.sort(multicontents, Multicontent.getByCreatedAt());
        return multicontents;
    }

    public void addMulticontent(Multicontent multi){
        // Duplicates are detected by vid permalink alone, so two entries with the same permalink
        // but different vid permalinks are both stored.
        Multicontent curr_m = findMulticontentbyPermaVid(multi.getVidPermalink());
        if(curr_m != null){
            ELog.d(tag, "Trying to add multicontent. It already exists.");
        }else{
            // _id and created_at are not written, so SQLite assigns the id and the column default
            // stamps the insert time.
            ContentValues values = new ContentValues();
            values.put(MULTI_KEY_PERMALINK, multi.getPermalink());
            values.put(MULTI_KEY_PRIVATE_CODE, multi.getCode());
            values.put(MULTI_KEY_LOCAL_VIDEO_PATH, multi.getVid_path_local());
            values.put(MULTI_KEY_SERVER_VIDEO_PATH, multi.getVid_path_server());
            values.put(MULTI_KEY_FINISHED_DOWNLOADING, multi.getVideoDownloaded());
            values.put(MULTI_KEY_CONFIGURATION_CODE, multi.getConfigurationCode());
            values.put(MULTI_KEY_IMAGE_SERVER_URL, multi.getImageServerUrl());
            values.put(MULTI_KEY_IMAGE_LOCAL_URL, multi.getImageLocalUrl());
            values.put(MULTI_KEY_VID_PERMALINK, multi.getVidPermalink());
            values.put(MULTI_KEY_TIME_LEFT, multi.getTimeLeft());
            values.put(MULTI_KEY_VIEWED, multi.getViewed());
            values.put(MULTI_KEY_LAST_SEEN, multi.getLast_seen_at());
            values.put(MULTI_KEY_PRINT_ORDER_ID, multi.getPrint_order_id());
            db.insert(TABLE_MULTICONTENTS, null, values);
            ELog.d(tag, "Multicontent added succesfully to local DB");
        }
    }

    /**
     * Writes every column except _id and created_at, keyed by the model's _id.
     */
    public void updateMulticontent(Multicontent multicontent){
        ContentValues args = new ContentValues();
        args.put(MULTI_KEY_PERMALINK, multicontent.getPermalink());
        args.put(MULTI_KEY_LOCAL_VIDEO_PATH, multicontent.getVid_path_local());
        args.put(MULTI_KEY_SERVER_VIDEO_PATH, multicontent.getVid_path_server());
        args.put(MULTI_KEY_FINISHED_DOWNLOADING, multicontent.getVideoDownloaded());
        args.put(MULTI_KEY_PRIVATE_CODE, multicontent.getCode());
        args.put(MULTI_KEY_CONFIGURATION_CODE, multicontent.getConfigurationCode());
        args.put(MULTI_KEY_IMAGE_SERVER_URL, multicontent.getImageServerUrl());
        args.put(MULTI_KEY_IMAGE_LOCAL_URL, multicontent.getImageLocalUrl());
        args.put(MULTI_KEY_VID_PERMALINK, multicontent.getVidPermalink());
        args.put(MULTI_KEY_TIME_LEFT, multicontent.getTimeLeft());
        args.put(MULTI_KEY_VIEWED, multicontent.getViewed());
        args.put(MULTI_KEY_LAST_SEEN, multicontent.getLast_seen_at());
        args.put(MULTI_KEY_PRINT_ORDER_ID, multicontent.getPrint_order_id());
        // The WHERE clause joins the integer id into the text, so no argument array is needed.
        db.update(TABLE_MULTICONTENTS, args, "_id="+multicontent.get_id(), null);
        ELog.d(tag, "Multicontent updated: "+multicontent.getPermalink());
    }

    /**
     * With a vid_code, both the private code and the permalink must match. With null, the
     * permalink argument is compared against the vid permalink instead.
     */
    public Multicontent getMulticontent(String vid_code, String permalink){
        ArrayList<Multicontent> multis = getAllMulticontents();
        for(Multicontent multi : multis){
            if(vid_code != null) {
                if (multi.getCode().equals(vid_code) && multi.getPermalink().equals(permalink)) {
                    return multi;
                }
            }else{
                if (multi.getVidPermalink().equals(permalink)){
                    return multi;
                }
            }
        }
        return null;
    }

    public ArrayList<ImageEmotion> getAllViewed(Activity activity){
        ArrayList<ImageEmotion> multiViewed = new ArrayList<ImageEmotion>();
        Multicontent single_m;
        String pic_server_url;
        EmotionLocal single_em;
        for(Multicontent m : getAllMulticontents()){
            ELog.d("DbHandler", "Multicontent: "+m.getPermalink() + "(viewed: "+m.getViewed()+") : lastseen: "+m.getLast_seen_at());
            // A multicontent counts as viewed only when viewed is 1, its private code is non-empty
            // and it has a non-empty server image URL.
            if(m.getViewed() == 1 && m.getCode().length()>0){
                single_m = m;
                pic_server_url = single_m.getImageServerUrl();
                if(pic_server_url != null && !pic_server_url.equals("")){
                    multiViewed.add(m);
                }
            }
        }
        // Emotion rows are added after all multicontents, and only those that are not multicontent
        // entries, so one item is not listed twice through both tables.
        for(EmotionLocal m : getAllEmotions()){
            if(m.getViewed() == 1 && m.getIsMulticontent() == 0){
                single_em = m;
                pic_server_url = single_em.getImg_path_server();
                // Both the server image URL and the permalink must be non-empty. A permalink from
                // parseCursor is never null but can be the text "null", which passes.
                if(pic_server_url != null && !pic_server_url.equals("")){
                    if(single_em.getPermalink() != null && !single_em.getPermalink().equals("")){
                        multiViewed.add(m);
                    }
                }
            }
        }
        return multiViewed;
    }

    public static boolean isThereConnection(Activity activity){
        // Delegates to UtilMethods and uses no database state, so it can be called without an
        // instance.
        return UtilMethods.checkInternetConnection(activity);
    }
}
