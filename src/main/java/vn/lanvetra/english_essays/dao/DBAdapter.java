/*
 * Stores categories, units and lessons in a local SQLite database and maps rows to and from
 * CategoryVO, UnitVO and LessonVO. open must run before any other method, since it creates the
 * helper and the writable database that every query, insert and update uses through mDB; close
 * releases the helper. Units point to a category through cate_id, and lessons point to a unit
 * through unit_id. Lesson status changes feed a unit's per_complete through updateCompleteLesson.
 */
package vn.lanvetra.english_essays.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBAdapter {

    /**
     * All three tables name their key column _id, so the category, unit and lesson id constants
     * share one value.
     */
    public static final String KEY_CATE_ID = "_id";
    public static final String KEY_CATE_TITLE = "title";
    public static final String KEY_CATE_STATUS = "status";
    public static final String KEY_CATE_ORDERING = "ordering";

    public static final String KEY_UNIT_ID = "_id";
    public static final String KEY_UNIT_TITLE = "title";
    public static final String KEY_UNIT_CATE_ID = "cate_id";
    public static final String KEY_UNIT_ORDERING = "ordering";
    /**
     * Unit completion as a float fraction of the unit's lessons, written by insertUnit, updateUnit
     * and updateCompleteLesson.
     */
    public static final String KEY_UNIT_PER_COMP = "per_complete";

    public static final String KEY_LESSON_ID = "_id";
    public static final String KEY_LESSON_UNIT_ID = "unit_id";
    public static final String KEY_LESSON_TITLE = "title";
    public static final String KEY_LESSON_AUDIO = "audio";
    public static final String KEY_LESSON_STORY = "story";
    public static final String KEY_LESSON_STATUS = "status";
    public static final String KEY_LESSON_ORDERING = "ordering";

    private static final String DATABASE_NAME = "DBEnglishReading";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CATEGORY = "categories";
    private static final String TABLE_UNIT = "units";
    private static final String TABLE_LESSON = "lessons";

    private DatabaseHelper mDbHelper;
    /**
     * Set by open and shared by every read and write below; it stays open until close.
     */
    private SQLiteDatabase mDB;
    private final Context mContext;

    public DBAdapter(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * Without this call mDB stays null and every query throws NullPointerException. On the first
     * open, getWritableDatabase creates the database file, and DatabaseHelper.onCreate builds the
     * tables.
     */
    public DBAdapter open() {
        mDbHelper = new DatabaseHelper(mContext, DATABASE_NAME, null,
                DATABASE_VERSION);
        mDB = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closing the helper closes the database it opened. Before open has run, mDbHelper is null and
     * nothing happens.
     */
    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet, and creates all three tables in
            // one pass.
            db.execSQL(TABLE_CATEGORY_CREATE);
            db.execSQL(TABLE_UNIT_CREATE);
            db.execSQL(TABLE_LESSON_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the category table is dropped. onCreate then recreates it, while IF NOT EXISTS
            // leaves the unit and lesson tables with their rows.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY);
            onCreate(db);
        }
    }

    /**
     * Column order in these statements need not match the inserts, since ContentValues and the
     * cursor reads both go by column name.
     */
    private static final String TABLE_CATEGORY_CREATE =
            String.format(
                    "CREATE TABLE IF NOT EXISTS %s (%s integer primary key, %s text DEFAULT '', %s integer, %s integer)",
                    TABLE_CATEGORY,
                    KEY_CATE_ID,
                    KEY_CATE_TITLE,
                    KEY_CATE_ORDERING,
                    KEY_CATE_STATUS);

    private static final String TABLE_UNIT_CREATE =
            String.format(
                    "CREATE TABLE IF NOT EXISTS %s (%s integer primary key, %s text DEFAULT '', %s integer, %s integer, %s float)",
                    TABLE_UNIT,
                    KEY_UNIT_ID,
                    KEY_UNIT_TITLE,
                    KEY_UNIT_CATE_ID,
                    KEY_UNIT_ORDERING,
                    KEY_UNIT_PER_COMP);

    /**
     * Lesson story and audio are text columns, and status holds a LessonStatus value.
     */
    private static final String TABLE_LESSON_CREATE =
            String.format(
                    "CREATE TABLE IF NOT EXISTS %s (%s integer primary key, %s integer, %s text, %s text, %s text, %s integer, %s integer)",
                    TABLE_LESSON,
                    KEY_LESSON_ID,
                    KEY_LESSON_UNIT_ID,
                    KEY_LESSON_TITLE,
                    KEY_LESSON_STORY,
                    KEY_LESSON_AUDIO,
                    KEY_LESSON_ORDERING,
                    KEY_LESSON_STATUS);

    /**
     * Writes the caller's id as the primary key. SQLiteDatabase.insert returns the new row id, or
     * -1 when the insert fails, for example on an id that already exists.
     */
    public long insertCategory(CategoryVO cate) {
        ContentValues inititalValues = new ContentValues();
        inititalValues.put(KEY_CATE_ID, cate.id);
        inititalValues.put(KEY_CATE_TITLE, cate.title);
        inititalValues.put(KEY_CATE_STATUS, cate.status);
        inititalValues.put(KEY_CATE_ORDERING, cate.ordering);
        return mDB.insert(TABLE_CATEGORY, null, inititalValues);
    }

    public long insertUnit(UnitVO unit) {
        ContentValues inititalValues = new ContentValues();
        inititalValues.put(KEY_UNIT_ID, unit.id);
        inititalValues.put(KEY_UNIT_CATE_ID, unit.cate_id);
        inititalValues.put(KEY_UNIT_TITLE, unit.title);
        inititalValues.put(KEY_UNIT_ORDERING, unit.ordering);
        inititalValues.put(KEY_UNIT_PER_COMP, unit.per_comp);
        return mDB.insert(TABLE_UNIT, null, inititalValues);
    }

    public long insertLesson(LessonVO lesson) {
        ContentValues inititalValues = new ContentValues();
        inititalValues.put(KEY_LESSON_ID, lesson.id);
        inititalValues.put(KEY_LESSON_UNIT_ID, lesson.unit_id);
        inititalValues.put(KEY_LESSON_TITLE, lesson.title);
        inititalValues.put(KEY_LESSON_STORY, lesson.story);
        inititalValues.put(KEY_LESSON_AUDIO, lesson.audio);
        inititalValues.put(KEY_LESSON_ORDERING, lesson.ordering);
        inititalValues.put(KEY_LESSON_STATUS, lesson.status);
        return mDB.insert(TABLE_LESSON, null, inititalValues);
    }

    /**
     * Returns only categories whose status is 1, sorted by ordering ascending. An empty table
     * gives an empty list, not null.
     */
    public List<CategoryVO> getCategories() {
        List<CategoryVO> cates = new ArrayList<CategoryVO>();
        Cursor cursor = mDB.query(TABLE_CATEGORY, null,
                KEY_CATE_STATUS + "=1", null, null, null,
                KEY_CATE_ORDERING + " ASC");
        while (cursor.moveToNext()) {
            CategoryVO cate = new CategoryVO();
            cate.id = cursor.getInt(cursor.getColumnIndex(KEY_CATE_ID));
            cate.title = cursor.getString(cursor.getColumnIndex(KEY_CATE_TITLE));
            cate.status = cursor.getInt(cursor.getColumnIndex(KEY_CATE_STATUS));
            cate.ordering = cursor.getInt(cursor.getColumnIndex(KEY_CATE_ORDERING));
            cates.add(cate);
        }
        cursor.close();
        return cates;
    }

    /**
     * Counts rows with the same status=1 filter as getCategories, so the number matches that
     * list's size.
     */
    public int getNumOfCategories() {
        Cursor cursor = mDB.query(TABLE_CATEGORY, null,
                KEY_CATE_STATUS + "=1", null, null, null,
                null);
        int num = cursor.getCount();
        cursor.close();
        return num;
    }

    /**
     * cate_id is concatenated into the WHERE clause as an int, and rows come back sorted by
     * ordering.
     */
    public List<UnitVO> getUnits(int cate_id) {
        List<UnitVO> units = new ArrayList<UnitVO>();
        Cursor cursor = mDB.query(TABLE_UNIT, null,
                KEY_UNIT_CATE_ID + "=" + cate_id, null, null, null,
                KEY_UNIT_ORDERING + " ASC");
        while (cursor.moveToNext()) {
            UnitVO unit = new UnitVO();
            unit.id = cursor.getInt(cursor.getColumnIndex(KEY_UNIT_ID));
            unit.cate_id = cursor.getInt(cursor.getColumnIndex(KEY_UNIT_CATE_ID));
            unit.title = cursor.getString(cursor.getColumnIndex(KEY_UNIT_TITLE));
            unit.ordering = cursor.getInt(cursor.getColumnIndex(KEY_UNIT_ORDERING));
            unit.per_comp = cursor.getFloat(cursor.getColumnIndex(KEY_UNIT_PER_COMP));
            units.add(unit);
        }
        cursor.close();
        return units;
    }


    // Favorite lessons of all units in the given category
    public List<LessonVO> getLessonsByCate(int cate_id) {
        // Bound in order to the two ? placeholders: the category id goes to the subquery, then
        // FAVORITE goes to the status test.
        String[] whereArgs = {String.valueOf(cate_id), String.valueOf(LessonStatus.FAVORITE)};
        // The subquery lists the ids of units whose cate_id matches. IN keeps lessons belonging to
        // those units, and the second condition also requires the FAVORITE status.
        String whereSelection = KEY_LESSON_UNIT_ID + " IN (SELECT "
                + KEY_UNIT_ID + " FROM " + TABLE_UNIT + " WHERE " + KEY_UNIT_CATE_ID
                + " = ?) AND " + KEY_LESSON_STATUS + " = ? ";
        Cursor cursor = mDB.query(TABLE_LESSON, null
                , whereSelection, whereArgs
                , null, null, KEY_LESSON_ORDERING + " ASC");
        List<LessonVO> lessons = new ArrayList<LessonVO>();
        // story and ordering are not read here, so these objects keep null and 0 for them.
        while (cursor.moveToNext()) {
            LessonVO lesson = new LessonVO();
            lesson.id = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_ID));
            lesson.unit_id = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_UNIT_ID));
            lesson.title = cursor.getString(cursor.getColumnIndex(KEY_LESSON_TITLE));
            lesson.status = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_STATUS));
            lesson.audio = cursor.getString(cursor.getColumnIndex(KEY_LESSON_AUDIO));
            lessons.add(lesson);
        }
        cursor.close();
        return lessons;
    }

    public List<LessonVO> getLessons(int unit_id) {
        Cursor cursor = mDB.query(TABLE_LESSON,
                null, KEY_LESSON_UNIT_ID + "=" + unit_id, null,
                null, null, KEY_LESSON_ORDERING + " ASC");
        List<LessonVO> lessons = new ArrayList<LessonVO>();
        // Like getLessonsByCate, this skips story and ordering; getLesson is the method that fills
        // every field.
        while (cursor.moveToNext()) {
            LessonVO lesson = new LessonVO();
            lesson.id = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_ID));
            lesson.unit_id = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_UNIT_ID));
            lesson.title = cursor.getString(cursor.getColumnIndex(KEY_LESSON_TITLE));
            lesson.audio = cursor.getString(cursor.getColumnIndex(KEY_LESSON_AUDIO));
            lesson.status = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_STATUS));
            lessons.add(lesson);
        }
        cursor.close();
        return lessons;
    }

    /**
     * Returns null when no lesson has this id. Because the id is the primary key, at most one row
     * can match.
     */
    public LessonVO getLesson(int lesson_id) {
        Cursor cursor = mDB.query(TABLE_LESSON,
                null, KEY_LESSON_ID + "=" + lesson_id, null,
                null, null, null);
        LessonVO lesson = null;
        if (cursor.moveToFirst()) {
            lesson = new LessonVO();
            lesson.id = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_ID));
            lesson.unit_id = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_UNIT_ID));
            lesson.title = cursor.getString(cursor.getColumnIndex(KEY_LESSON_TITLE));
            lesson.story = cursor.getString(cursor.getColumnIndex(KEY_LESSON_STORY));
            lesson.audio = cursor.getString(cursor.getColumnIndex(KEY_LESSON_AUDIO));
            lesson.status = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_STATUS));
            lesson.ordering = cursor.getInt(cursor.getColumnIndex(KEY_LESSON_ORDERING));
        }
        cursor.close();
        return lesson;
    }

    /**
     * Writes only status and ignores the other fields of the passed lesson. The id is quoted, but
     * the integer affinity of _id still makes it match. The return value is the number of rows
     * changed, 0 for an unknown id.
     */
    public int updateLesson(LessonVO lesson) {
        ContentValues inititalValues = new ContentValues();
        inititalValues.put(KEY_LESSON_STATUS, lesson.status);
        return mDB.update(TABLE_LESSON, inititalValues,
                KEY_LESSON_ID + "='" + lesson.id + "'", null);
    }

    /**
     * Writes only per_complete from the passed unit, matching the row by id the same way
     * updateLesson does.
     */
    public int updateUnit(UnitVO unit) {
        ContentValues inititalValues = new ContentValues();
        inititalValues.put(KEY_UNIT_PER_COMP, unit.per_comp);
        return mDB.update(TABLE_UNIT, inititalValues, KEY_UNIT_ID + "='" + unit.id + "'", null);
    }

    // Stores the share of started lessons of a unit as its completion
    public int updateCompleteLesson(int unit_id, int total) {
        // Counts the unit's lessons whose status is anything but UN_START, so READ and FAVORITE
        // both count as started.
        String[] whereArgs = {String.valueOf(unit_id), String.valueOf(LessonStatus.UN_START)};
        Cursor cursor = mDB.query(TABLE_LESSON, null, KEY_LESSON_UNIT_ID
                + "= ? AND " + KEY_LESSON_STATUS + " != ? ",
                whereArgs, null, null, null);
        int num = cursor.getCount();
        // total comes from the caller and is not checked against the table. For example, 3 started
        // of 10 gives 0.3, while total 0 gives NaN or Infinity under float division rather than an
        // exception.
        float per_comp = (float) num / (float) total;
        cursor.close();
        ContentValues inititalValues = new ContentValues();
        inititalValues.put(KEY_UNIT_PER_COMP, per_comp);
        // Returns the number of unit rows updated, which is 0 when no unit has unit_id.
        return mDB.update(TABLE_UNIT, inititalValues, KEY_UNIT_ID + "='" + unit_id + "'", null);
    }
}
