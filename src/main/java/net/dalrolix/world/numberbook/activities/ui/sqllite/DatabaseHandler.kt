/*
 * Stores app data in one local SQLite database with five tables: blocked contacts, searched
 * contacts, call history, a per-number cache and saved posts. The list readers run SELECT * on a
 * table and build models by column position, and the count getters run the same query and read the
 * cursor's row count. Add and delete methods write through ContentValues or a WHERE on
 * phone_number or id. Most single-row writes close the connection afterwards, and the next
 * writableDatabase or readableDatabase call opens it again. A schema change is handled by dropping
 * and recreating every table.
 */
package net.dalrolix.world.numberbook.activities.ui.sqllite

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLiteOpenHelper opens DATABASE_NAME on the first readableDatabase or writableDatabase call,
 * running onCreate for a new file or onUpgrade when the stored version is lower than
 * DATABASE_VERSION.
 */
class DatabaseHandler(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    var allContacts: List<UserModel>? = null
        private set
    var allContactsSearched: List<UserModel>? = null
        private set

    /**
     * Reads every row of the blocked table in insertion order, and returns an empty list when the
     * table has no rows.
     */
    fun getall(): ArrayList<UserModel> {
        val contactList = ArrayList<UserModel>()
        val selectQuery = "SELECT  * FROM $TABLE_BLOCKED"
        val db = this.writableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getString(0).toInt()
                val name = cursor.getString(1)
                val time = cursor.getString(2)
                // Column indices follow the CREATE order id(0), name(1), time(2), code(3),
                // cname(4), phone_number(5), so the phone is read from 5 and not from 3;
                // reordering the schema would silently swap fields.
                val num = cursor.getString(5)
                val code = cursor.getString(3)
                val cname = cursor.getString(4)
                val contact =
                    UserModel(name, num, time, code, cname)
                contactList.add(contact)
            } while (cursor.moveToNext())
        }
        return contactList
    }

    /**
     * Same column layout and mapping as getall, applied to the searched table.
     */
    fun getallContactsSearched(): ArrayList<UserModel> {
        val contactList = ArrayList<UserModel>()
        val selectQuery = "SELECT  * FROM $SEARCHED_CONTACTS"
        val db = this.writableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getString(0).toInt()
                val name = cursor.getString(1)
                val time = cursor.getString(2)
                val num = cursor.getString(5)
                val code = cursor.getString(3)
                val cname = cursor.getString(4)
                val contact =
                    UserModel(name, num, time, code, cname)
                contactList.add(contact)
            } while (cursor.moveToNext())
        }
        return contactList
    }

    /**
     * The call history schema puts type at index 2, which moves time, code, cname and phone_number
     * to 3, 4, 5 and 6.
     */
    fun getallCallHistory(): ArrayList<CallHistoryModel> {
        val contactList = ArrayList<CallHistoryModel>()
        val selectQuery = "SELECT  * FROM $TABLE_CALL_HISTORY"
        val db = this.writableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getString(0).toInt()
                val name = cursor.getString(1)
                val type = cursor.getString(2)
                val time = cursor.getString(3)
                val num = cursor.getString(6)
                val code = cursor.getString(4)
                val cname = cursor.getString(5)
                val contact = CallHistoryModel(
                    name, num, type,
                    time, code, cname
                )
                contactList.add(contact)
            } while (cursor.moveToNext())
        }
        return contactList
    }

    /**
     * Cache rows are id(0), data(1), type(2), phone_number(3); the id is not read.
     */
    fun getallCashe(): ArrayList<CasheModel> {
        val contactList = ArrayList<CasheModel>()
        val selectQuery = "SELECT  * FROM $TABLE_CACHE"
        val db = this.writableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val type = cursor.getString(2)
                val data = cursor.getString(1)
                val num = cursor.getString(3)
                val contact = CasheModel(num, data, type)
                contactList.add(contact)
            } while (cursor.moveToNext())
        }
        return contactList
    }

    /**
     * Counts rows by fetching every row and reading the cursor's size, so the cost grows with the
     * table. The three getters below use the same pattern on their own tables.
     */
    val contactsCount: Int
        get() {
            val countQuery = "SELECT  * FROM $TABLE_BLOCKED"
            val db = this.readableDatabase
            val cursor = db.rawQuery(countQuery, null)
            val count = cursor.count
            cursor.close()
            return count
        }
    val searchedCount: Int
        get() {
            val countQuery = "SELECT  * FROM $SEARCHED_CONTACTS"
            val db = this.readableDatabase
            val cursor = db.rawQuery(countQuery, null)
            val count = cursor.count
            cursor.close()
            return count
        }
    val callHistoryCount: Int
        get() {
            val countQuery = "SELECT  * FROM $TABLE_CALL_HISTORY"
            val db = this.readableDatabase
            val cursor = db.rawQuery(countQuery, null)
            val count = cursor.count
            cursor.close()
            return count
        }
    val cachedCount: Int
        get() {
            val countQuery = "SELECT  * FROM $TABLE_CACHE"
            val db = this.readableDatabase
            val cursor = db.rawQuery(countQuery, null)
            val count = cursor.count
            cursor.close()
            return count
        }

    /**
     * Builds all five tables on first open. Each table except saved_posts has an INTEGER PRIMARY
     * KEY id, which SQLite fills in itself when an insert leaves it out, as every add method here
     * does.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val CREATE_CONTACTS_TABLE = ("CREATE TABLE " + TABLE_BLOCKED + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_NAME + " TEXT," + KEY_TIME + " TEXT," + KEY_CODE + " TEXT," + KEY_CNAME + " TEXT," + KEY_PH_NO + " TEXT)")
        val CREATE_SEARCHED_TABLE =
            ("CREATE TABLE " + SEARCHED_CONTACTS + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                    + KEY_NAME + " TEXT," + KEY_TIME + " TEXT," + KEY_CODE + " TEXT," + KEY_CNAME + " TEXT," + KEY_PH_NO + " TEXT)")
        val CREATE_CALL_HISTORY_TABLE =
            ("CREATE TABLE " + TABLE_CALL_HISTORY + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                    + KEY_NAME + " TEXT," + KEY_TYPE + " TEXT," + KEY_TIME + " TEXT," + KEY_CODE + " TEXT," + KEY_CNAME + " TEXT," + KEY_PH_NO + " TEXT)")
        val CREATE_CACHE_TABLE = ("CREATE TABLE " + TABLE_CACHE + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_DATA + " TEXT," + KEY_TYPE + " TEXT," + KEY_PH_NO + " TEXT)")
        // Here id is plain TEXT with no key constraint, so the same post id can be stored more
        // than once.
        val CREATE_POSTS_TABLE = ("CREATE TABLE " + TABLE_SAVED_POSTS + "(" + KEY_ID + " TEXT,"
                + KEY_POST + " TEXT)")
        db.execSQL(CREATE_CONTACTS_TABLE)
        db.execSQL(CREATE_SEARCHED_TABLE)
        db.execSQL(CREATE_CALL_HISTORY_TABLE)
        db.execSQL(CREATE_CACHE_TABLE)
        db.execSQL(CREATE_POSTS_TABLE)
    }

    /**
     * Every table is dropped and rebuilt, so an upgrade from any older version discards all stored
     * contacts, history, cache and posts.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_BLOCKED")
        db.execSQL("DROP TABLE IF EXISTS $SEARCHED_CONTACTS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_CALL_HISTORY")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_CACHE")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_SAVED_POSTS")
        onCreate(db)
    }

    /**
     * Removes every saved_posts row whose id matches, including duplicates left by repeated
     * addPost calls.
     */
    fun deletePost(id: String) {
        val db = this.writableDatabase
        db.delete(TABLE_SAVED_POSTS, "$KEY_ID = ?", arrayOf(id))
        db.close()
    }

    /**
     * Inserts without checking for an existing row, so saving the same post twice yields two rows.
     */
    internal fun addPost(savedPostsModel: SavedPostsModel) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_ID, savedPostsModel.id)
        values.put(KEY_POST, savedPostsModel.poststringJSON)
        db.insert(TABLE_SAVED_POSTS, null, values)
        db.close()
    }

    /**
     * Returns posts as stored, id from column 0 and the post text from column 1, in insertion
     * order.
     */
    fun getallSavedPosts(): ArrayList<SavedPostsModel> {
        val postList = ArrayList<SavedPostsModel>()
        val selectQuery = "SELECT  * FROM $TABLE_SAVED_POSTS"
        val db = this.writableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getString(0)
                val postStringJSon = cursor.getString(1)
                val post = SavedPostsModel(id, postStringJSon)
                postList.add(post)
            } while (cursor.moveToNext())
        }
        return postList
    }

    /**
     * No check for an existing number is made, so adding the same contact twice creates two
     * blocked rows with different ids.
     */
    internal fun addContact(contact: UserModel) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_NAME, contact.name)
        values.put(KEY_PH_NO, contact.phoneNumber)
        values.put(KEY_TIME, contact.time)
        values.put(KEY_CNAME, contact.cname)
        values.put(KEY_CODE, contact.code)
        db.insert(TABLE_BLOCKED, null, values)
        db.close()
    }

    /**
     * Fills the same five columns as addContact but targets the searched table.
     */
    internal fun addSearched(contact: UserModel) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_NAME, contact.name)
        values.put(KEY_PH_NO, contact.phoneNumber)
        values.put(KEY_TIME, contact.time)
        values.put(KEY_CNAME, contact.cname)
        values.put(KEY_CODE, contact.code)
        db.insert(SEARCHED_CONTACTS, null, values)
        db.close()
    }

    /**
     * Unlike the contact tables, call history also stores the type column.
     */
    internal fun addToCallHistory(contact: CallHistoryModel) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_NAME, contact.name)
        values.put(KEY_PH_NO, contact.phoneNumber)
        values.put(KEY_TYPE, contact.type)
        values.put(KEY_TIME, contact.time)
        values.put(KEY_CNAME, contact.cname)
        values.put(KEY_CODE, contact.code)
        db.insert(TABLE_CALL_HISTORY, null, values)
        db.close()
    }

    /**
     * The cache row keeps the number, its type and the stored text in data; repeated calls for one
     * number add more rows, and getCashed returns the first one the query yields.
     */
    internal fun addTocache(contact: CasheModel) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_PH_NO, contact.phoneNumber)
        values.put(KEY_TYPE, contact.type)
        values.put(KEY_DATA, contact.stringJSON)
        db.insert(TABLE_CACHE, null, values)
        db.close()
    }

    internal fun getCashed(num: String): CasheModel {
        val db = this.readableDatabase
        // Returns the first row for num. With no matching row, it returns num with no data and no
        // type.
        val cursor = db.query(
            TABLE_CACHE,
            arrayOf(KEY_ID, KEY_DATA, KEY_TYPE, KEY_PH_NO),
            "$KEY_PH_NO=?",
            arrayOf(num),
            null, null, null, null
        )
        // A null cursor and an empty result both take this branch.
        if (cursor?.moveToFirst() != true) return CasheModel(num, null, null)
        // Indices follow the projection passed to query, id(0), data(1), type(2), phone_number(3),
        // not the table layout.
        val number = cursor.getString(3)
        val data = cursor.getString(1)
        val type = cursor.getString(2)
        return CasheModel(number, data, type)
    }

    /**
     * Rewrites only name and phone_number on every searched row that has this phone number,
     * leaving time, code and cname untouched, and returns how many rows changed.
     */
    fun updateSearched(contact: UserModel): Int {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_NAME, contact.name)
        values.put(KEY_PH_NO, contact.phoneNumber)
        return db.update(
            SEARCHED_CONTACTS, values, "$KEY_PH_NO = ?",
            arrayOf(contact.phoneNumber.toString())
        )
    }

    /**
     * Matches by phone number, so all blocked rows sharing the number are removed at once.
     */
    fun deleteContact(contact: UserModel) {
        val db = this.writableDatabase
        db.delete(
            TABLE_BLOCKED, "$KEY_PH_NO = ?",
            arrayOf(contact.phoneNumber.toString())
        )
        db.close()
    }

    fun deleteSearched(contact: UserModel) {
        val db = this.writableDatabase
        db.delete(
            SEARCHED_CONTACTS, "$KEY_PH_NO = ?",
            arrayOf(contact.phoneNumber.toString())
        )
        db.close()
    }

    /**
     * Deletes the whole history for a number, not a single call entry.
     */
    fun deleteCallHistory(contact: CallHistoryModel) {
        val db = this.writableDatabase
        db.delete(
            TABLE_CALL_HISTORY, "$KEY_PH_NO = ?",
            arrayOf(contact.phoneNumber.toString())
        )
        db.close()
    }

    /**
     * A null WHERE clause deletes all rows; this method and the two below leave the connection
     * open.
     */
    fun deleteAllSearchLog() {
        val db = this.writableDatabase
        db.delete(SEARCHED_CONTACTS, null, null)
    }

    fun deleteAllCallLog() {
        val db = this.writableDatabase
        db.delete(TABLE_CALL_HISTORY, null, null)
    }

    fun deleteAllCash() {
        val db = this.writableDatabase
        db.delete(TABLE_CACHE, null, null)
    }

    /**
     * Table and column names used by every SQL statement above; changing any of them changes the
     * schema that onCreate builds and that the queries expect.
     */
    companion object {
        private const val DATABASE_VERSION = 5
        private const val DATABASE_NAME = "contactsManager"
        private const val TABLE_BLOCKED = "blocked"
        private const val KEY_ID = "id"
        private const val KEY_NAME = "name"
        private const val KEY_PH_NO = "phone_number"
        private const val KEY_TIME = "time"
        private const val KEY_CODE = "code"
        private const val KEY_CNAME = "cname"
        private const val SEARCHED_CONTACTS = "searched"
        /**
         * TABLE_CALL_HISTORY and KEY_TYPE are public mutable vars, and KEY_TYPE names a column in
         * both the call history and cache tables, so reassigning it affects both.
         */
        var TABLE_CALL_HISTORY = "callhistory"
        var KEY_TYPE = "type"
        private const val TABLE_CACHE = "cache"
        private const val KEY_DATA = "data"
        private var TABLE_SAVED_POSTS = "saved_posts"
        private const val KEY_POST = "post"
    }
}
