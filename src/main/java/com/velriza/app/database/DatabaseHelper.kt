/*
 * Defines the app's local SQLite schema of eleven tables through an SQLiteOpenHelper subclass. The
 * companion object holds table and column name constants so other code can build queries against
 * the same strings used in the CREATE statements. Each instance-level CREATE string is run in
 * onCreate when the database file is first made. onUpgrade drops every table and calls onCreate
 * again, so any version bump erases all locally stored rows. The two accessor properties open the
 * connection on demand, and the first access is what triggers onCreate or onUpgrade.
 */
package com.velriza.app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The null argument is the cursor factory, so queries return the platform's default cursors.
 */
class DatabaseHelper(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    companion object {
        const val DATABASE_NAME = "EducationApp"

        /**
         * Raising this value makes existing installs run onUpgrade on their next open; for
         * example, a stored version of 14 gives onUpgrade(db, 14, 15), which wipes all tables.
         * Lowering it below the stored version throws, because onDowngrade keeps the base class
         * behaviour.
         */
        private const val DATABASE_VERSION = 15

        // Table Names
        const val TABLE_BOARDS = "boards"
        const val TABLE_COURSES = "courses"
        const val TABLE_SUBJECTS = "subjects"
        const val TABLE_CHAPTERS = "chapters"
        const val TABLE_LESSONS = "lessons"
        const val TABLE_UNITS = "units"
        const val TABLE_BOOKMARKS = "bookmarks"
        const val TABLE_NOTIFICATIONS = "notifications"
        const val TABLE_CONTENT_VIEW="content_view"
        const val TABLE_SHOPPING_CART="shopping_cart"
        const val TABLE_UNIT_VIEWS="unit_view"


        // Common column names
        const val KEY_ID = "id"
        /**
         * Every table except unit_view carries these two columns alongside KEY_ID.
         */
        const val DELETED = "deleted"
        const val DATETIME_ADDED = "datetime_added"


        // Board table
        const val TB_NAME = "name"
        const val TB_PIC_URL = "pic_url"


        // Course table
        const val TC_NAME = "name"
        const val TC_PIC_URL = "pic_url"
        const val TC_DESCRIPTION = "description"
        const val TC_PURCHASED = "purchased"
        const val TC_PRICE = "price"
        const val TC_BOARD_ID = "board_id"
        const val TC_IS_DEMO = "is_demo"
        const val TC_POS = "pos"
        /**
         * Stored as an INTEGER column in the courses table, the same as the subject expiry column.
         */
        const val TC_EXPIRY_TIME_STAMP = "expiry_timestamp"

        // Subject
        const val TS_NAME = "name"
        const val TS_PIC_URL = "pic_url"
        const val TS_COURSE_ID = "course_id"
        const val TS_PURCHASED = "purchased"
        const val TS_PRICE = "price"
        const val TS_POS = "pos"
        const val TS_EXPIRY_TIME_STAMP = "expiry_timestamp"

        // Chapter
        const val TCH_NAME = "name"
        const val TCH_PIC_URL = "pic_url"
        const val TCH_SUBJECT_ID = "subject_id"
        const val TCH_LANGUAGE_ID = "language_id"

        // Lesson
        const val TL_NAME = "name"
        const val TL_PIC_URL = "pic_url"
        const val TL_CHAPTER_ID = "chapter_id"

        // Unit
        const val TU_NAME = "name"
        const val TU_PIC_URL = "pic_url"
        const val TU_CONTENT_ID = "content_id"
        const val TU_LESSON_ID = "lesson_id"
        const val TU_TITLE = "title"
        const val TU_CONTENT_FOLDER_NAME = "content_folder_name"
        const val TU_ORIGINAL_FOLDER_NAME = "original_folder_name"
        const val TU_NO_OF_SLIDES = "no_of_slides"
        const val TU_MINS = "mins"
        const val TU_IS_DESKTOP_MODE = "is_desktop_mode"

        // Bookmark
        const val TB_CONTENT_NAME = "content_name"
        const val TB_CONTENT_ID = "content_id"
        const val TB_UNIT_NAME = "unit_name"
        const val TB_CONTENT_FOLDER_NAME = "content_folder_name"
        const val TB_ORIGINAL_FOLDER_NAME = "original_folder_name"
        const val TB_NO_OF_SLIDES = "no_of_slides"
        const val TB_IS_DESKTOP_MODE = "is_desktop_mode"

        // Notification
        const val TN_HEADING = "heading"
        const val TN_DESCRIPTION = "description"
        /**
         * The constant is named for an image path but maps to the column string "pic_url", the
         * same string the other tables use for their picture column.
         */
        const val TN_IMG_PATH = "pic_url"
        const val TN_URL = "url"
        const val TN_CONTENT_ID = "content_id"


        // Content View
        const val TCV_STUDENT_ID = "student_id"
        const val TCV_COURSE_ID = "course_id"
        const val TCV_CONTENT_ID = "content_id"
        const val TCV_SUBJECT_ID = "subject_id"
        const val TCV_UNIT_ID = "unit_id"
        const val TCV_SLIDE_NO = "slide_no"


        // Shopping Cart
        const val TSC_STUDENT_ID="student_id"
        const val TSC_CONTENT_ID="content_id"
        const val TSC_COURSE_ID="course_id"
        const val TSC_SUBJECT_ID="subject_id"
        const val TSC_CONTENT_TYPE="content_type"
        const val TSC_CONTENT_NAME="content_name"
        const val TSC_COURSE_NAME="course_name"
        const val TSC_BOARD_NAME="board_name"
        const val TSC_CONTENT_PRICE="content_price"
        const val TSC_SUBSCRIPTION_PLAN_ID="subscription_plan_id"
        const val TSC_INCREMENTAL_DISCOUNT_ID="incremental_discount_id"
        const val TSC_SUBSCRIPTION_PLAN_NAME="subscription_plan_name"

        // Unit Views
        const val TUV_USER_ID="user_id"
        const val TUV_UNIT_ID="unit_id"
        const val TUV_TIME_SPENT="time_spent"
    }

    /**
     * Unlike every other table, unit_view has no DATETIME_ADDED or DELETED column. IF NOT EXISTS,
     * used in every statement, lets onCreate run without error even when a table already exists.
     */
    private val CREATE_TABLE_UNIT_VIEW =
        "CREATE TABLE IF NOT EXISTS $TABLE_UNIT_VIEWS($KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT,$TUV_UNIT_ID INTEGER,$TUV_USER_ID INTEGER,$TUV_TIME_SPENT INTEGER)"

    /**
     * Content price is kept as an INTEGER, so fractional prices are truncated by whatever code
     * writes this column. The plan and discount ids are stored as plain integers with no foreign
     * keys.
     */
    private val CREATE_TABLE_SHOPPING_CART =
        "CREATE TABLE IF NOT EXISTS $TABLE_SHOPPING_CART($KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT,$TSC_STUDENT_ID INTEGER,$TSC_CONTENT_ID INTEGER,$TSC_COURSE_ID INTEGER,$TSC_SUBJECT_ID INTEGER,$TSC_CONTENT_TYPE VARCHAR(10),$TSC_CONTENT_NAME VARCHAR(100),$TSC_COURSE_NAME VARCHAR(100),$TSC_BOARD_NAME VARCHAR(100),$TSC_CONTENT_PRICE INTEGER,$TSC_SUBSCRIPTION_PLAN_ID INTEGER,$TSC_INCREMENTAL_DISCOUNT_ID INTEGER,$TSC_SUBSCRIPTION_PLAN_NAME VARCHAR(100),$DATETIME_ADDED VARCHAR(200),$DELETED INTEGER)"

    private val CREATE_TABLE_CONTENT_VIEW =
        "CREATE TABLE IF NOT EXISTS $TABLE_CONTENT_VIEW($KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT,$TCV_STUDENT_ID INTEGER,$TCV_COURSE_ID INTEGER,$TCV_CONTENT_ID INTEGER,$TCV_SUBJECT_ID INTEGER,$TCV_UNIT_ID INTEGER,$TCV_SLIDE_NO INTEGER,$DATETIME_ADDED VARCHAR(200),$DELETED INTEGER)"

    private val CREATE_TABLE_BOARDS =
        "CREATE TABLE IF NOT EXISTS $TABLE_BOARDS($KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT,$TB_NAME VARCHAR(100),$TB_PIC_URL VARCHAR(1000),$DATETIME_ADDED VARCHAR(200),$DELETED INTEGER)"

    private val CREATE_TABLE_COURSES =
        "CREATE TABLE IF NOT EXISTS $TABLE_COURSES($KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT,$TC_NAME VARCHAR(100),$TC_PIC_URL VARCHAR(1000),$TC_DESCRIPTION VARCHAR(1000),$TC_PURCHASED INTEGER,$TC_PRICE INTEGER,$TC_BOARD_ID INTEGER,$TC_IS_DEMO INTEGER,$TC_POS INTEGER,$TC_EXPIRY_TIME_STAMP INTEGER,$DATETIME_ADDED VARCHAR(200),$DELETED INTEGER)"

    private val CREATE_TABLE_SUBJECTS =
        "CREATE TABLE IF NOT EXISTS $TABLE_SUBJECTS($KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT,$TS_NAME VARCHAR(100),$TS_PIC_URL VARCHAR(1000),$TS_COURSE_ID INTEGER,$TS_PURCHASED INTEGER,$TS_PRICE INTEGER,$TS_POS INTEGER,$TS_EXPIRY_TIME_STAMP INTEGER,$DATETIME_ADDED VARCHAR(200),$DELETED INTEGER)"

    private val CREATE_TABLE_CHAPTERS =
        "CREATE TABLE IF NOT EXISTS $TABLE_CHAPTERS($KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT,$TCH_NAME VARCHAR(100),$TCH_PIC_URL VARCHAR(1000),$TCH_SUBJECT_ID INTEGER,$TCH_LANGUAGE_ID INTEGER,$DATETIME_ADDED VARCHAR(200),$DELETED INTEGER)"

    /**
     * The picture column uses TS_PIC_URL rather than TL_PIC_URL. Both resolve to "pic_url", so the
     * resulting column is the same.
     */
    private val CREATE_TABLE_LESSONS =
        "CREATE TABLE IF NOT EXISTS $TABLE_LESSONS($KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT,$TL_NAME VARCHAR(100),$TS_PIC_URL VARCHAR(1000),$TL_CHAPTER_ID INTEGER,$DATETIME_ADDED VARCHAR(200),$DELETED INTEGER)"

    /**
     * The VARCHAR lengths here, such as 20 for DATETIME_ADDED against 200 in other tables, give
     * SQLite TEXT affinity but are not enforced as limits, so longer strings are still stored.
     */
    private val CREATE_TABLE_UNITS =
        "CREATE TABLE IF NOT EXISTS $TABLE_UNITS($KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT,$TU_LESSON_ID INTEGER,$TU_NAME VARCHAR(100),$TU_TITLE INTEGER,$TU_PIC_URL VARCHAR(1000),$TU_CONTENT_ID INTEGER,$TU_CONTENT_FOLDER_NAME VARCHAR(1000),$TU_ORIGINAL_FOLDER_NAME VARCHAR(1000),$TU_NO_OF_SLIDES INTEGER,$TU_MINS INTEGER,$TU_IS_DESKTOP_MODE INTEGER,$DATETIME_ADDED VARCHAR(20),$DELETED INTEGER)"

    private val CREATE_TABLE_BOOKMARKS =
        "CREATE TABLE IF NOT EXISTS $TABLE_BOOKMARKS($KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT,$TB_CONTENT_NAME VARCHAR(100),$TB_CONTENT_ID INTEGER,$TB_CONTENT_FOLDER_NAME VARCHAR(100),$TB_ORIGINAL_FOLDER_NAME VARCHAR(100),$TB_UNIT_NAME VARCHAR(100),$TB_NO_OF_SLIDES INTEGER,$TB_IS_DESKTOP_MODE INTEGER,$DATETIME_ADDED VARCHAR(20),$DELETED INTEGER)"

    private val CREATE_TABLE_NOTIFICATIONS =
        "CREATE TABLE IF NOT EXISTS $TABLE_NOTIFICATIONS($KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT,$TN_HEADING VARCHAR(100),$TN_DESCRIPTION VARCHAR(1000),$TN_IMG_PATH VARCHAR(1000),$TN_URL VARCHAR(1000),$TN_CONTENT_ID INTEGER,$DATETIME_ADDED VARCHAR(200),$DELETED INTEGER)"

    /**
     * The framework calls this only when the database file has no schema yet, and onUpgrade also
     * calls it directly. No table declares a foreign key, so the order of these statements is
     * free.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_TABLE_COURSES)
        db.execSQL(CREATE_TABLE_BOARDS)
        db.execSQL(CREATE_TABLE_SUBJECTS)
        db.execSQL(CREATE_TABLE_CHAPTERS)
        db.execSQL(CREATE_TABLE_LESSONS)
        db.execSQL(CREATE_TABLE_UNITS)
        db.execSQL(CREATE_TABLE_BOOKMARKS)
        db.execSQL(CREATE_TABLE_NOTIFICATIONS)
        db.execSQL(CREATE_TABLE_CONTENT_VIEW)
        db.execSQL(CREATE_TABLE_SHOPPING_CART)
        db.execSQL(CREATE_TABLE_UNIT_VIEW)
    }
    /**
     * Deleting the table's row from SQLITE_SEQUENCE makes the next AUTOINCREMENT insert pick one
     * more than the largest id still in the table. If the table is empty, ids restart at 1. The
     * name is passed as a bound argument, and a table with no sequence row yet is simply left
     * unchanged.
     */
    fun resetAutoIncrement(
        tableName: String,
    ) {
        writableDatabaseInstance.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = ?", arrayOf<Any>(tableName))
    }


    /**
     * Each read goes through the helper, which reuses the already open connection. The first
     * access creates or upgrades the schema, so it can be slow.
     */
    val writableDatabaseInstance: SQLiteDatabase get() = writableDatabase

    /**
     * The helper normally returns the same writable connection here, and falls back to read-only
     * only if the database cannot be opened for writing.
     */
    val readableDatabaseInstance: SQLiteDatabase get() = readableDatabase

    /**
     * Both version arguments are ignored: whatever the old version, all eleven tables are dropped
     * and rebuilt empty. IF EXISTS keeps a table that is missing from an older schema from failing
     * the upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Drop existing tables
        db.execSQL("DROP TABLE IF EXISTS $TABLE_BOARDS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_COURSES")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_SUBJECTS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_CHAPTERS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_LESSONS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_UNITS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_BOOKMARKS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NOTIFICATIONS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_CONTENT_VIEW")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_SHOPPING_CART")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_UNIT_VIEWS")

        // Recreate tables with the updated schema
        onCreate(db)
    }
}
