/*
 * Exposes the app's SQLite tables through content URIs under one authority, mapping each path to a
 * numeric code with a static UriMatcher built once when the class loads. query, insert, delete and
 * update each switch on that code to pick a table and, for "/#" paths, add an _id filter taken
 * from the second path segment; a code a method does not list throws IllegalArgumentException.
 * Every operation fetches its database from AppDatabaseHelper on each call, and successful writes
 * call notifyChange so that cursors tagged in query through setNotificationUri can refresh.
 * Deleting a conversation item first removes the media files of that thread's messages, then the
 * thread row.
 */
package com.sydanix.mobilehealth.data.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;

import java.io.File;

public class AppProvider extends ContentProvider {
	
	/**
	 * Used only for debug lines after successful inserts, deletes and updates.
	 */
	private static final Log logger = LogFactory.getLog(AppProvider.class);
	
	private static final String AUTHORITY = "com.sydanix.mobilehealth";
	
	/**
	 * An unregistered URI yields NO_MATCH (-1), which falls into each switch's default branch and
	 * throws.
	 */
	private static final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	/**
	 * The values only need to be distinct within this matcher; every switch below compares against
	 * these constants, not against the paths.
	 */
	private static final int URI_AREA = 1;
	private static final int URI_MEDICAL_ORG = 2;
	private static final int URI_MEDICAL_ORG_ITEM = 3;
	private static final int URI_CONVERSATION = 4;
	private static final int URI_CONVERSATION_ITEM = 5;
	private static final int URI_CONTACT = 6;
	private static final int URI_CONTACT_ITEM = 7;
	private static final int URI_MESSAGE = 8;
	private static final int URI_MESSAGE_ITEM = 9;
	private static final int URI_HOME_MODULE = 10;
	private static final int URI_DEPARTMENT = 12;
	private static final int URI_FOCUS_MEDICAL_ORG = 14;
	private static final int URI_FOCUS_MEDICAL_ORG_ITEM = 15;
	private static final int URI_FOCUS_DOCTOR = 16;
	private static final int URI_FOCUS_DOCTOR_ITEM = 17;
	private static final int URI_THREADS_ITEM = 19;
	private static final int URI_CITY = 20;
	private static final int URI_CITY_RECENT = 22;
	private static final int URI_CITY_RECENT_ITEM = 23;
	private static final int URI_QUES = 24;
	private static final int URI_QUES_ITEM = 25;
	private static final int URI_RELATION = 26;
	private static final int URI_RELATION_ITEM = 27;
	
	private static final int URI_ORG_CONVERSATION = 28;
	private static final int URI_ORG_CONVERSATION_ITEM = 29;
	
	static {
		// "#" matches a numeric segment, so ".../medical_org/42" gives URI_MEDICAL_ORG_ITEM with
		// "42" as path segment 1, while ".../medical_org/abc" gives NO_MATCH.
		mMatcher.addURI(AUTHORITY, "area", URI_AREA);
		mMatcher.addURI(AUTHORITY, "medical_org", URI_MEDICAL_ORG);
		mMatcher.addURI(AUTHORITY, "medical_org/#", URI_MEDICAL_ORG_ITEM);
		mMatcher.addURI(AUTHORITY, "focus_medical_org", URI_FOCUS_MEDICAL_ORG);
		mMatcher.addURI(AUTHORITY, "focus_medical_org/#", URI_FOCUS_MEDICAL_ORG_ITEM);
		mMatcher.addURI(AUTHORITY, "focus_doctor", URI_FOCUS_DOCTOR);
		mMatcher.addURI(AUTHORITY, "focus_doctor/#", URI_FOCUS_DOCTOR_ITEM);
		mMatcher.addURI(AUTHORITY, "conversation", URI_CONVERSATION);
		mMatcher.addURI(AUTHORITY, "conversation/#", URI_CONVERSATION_ITEM);
		mMatcher.addURI(AUTHORITY, "contact", URI_CONTACT);
		mMatcher.addURI(AUTHORITY, "contact/#", URI_CONTACT_ITEM);
		mMatcher.addURI(AUTHORITY, "message", URI_MESSAGE);
		mMatcher.addURI(AUTHORITY, "message/#", URI_MESSAGE_ITEM);
		mMatcher.addURI(AUTHORITY, "home_module", URI_HOME_MODULE);
		mMatcher.addURI(AUTHORITY, "department", URI_DEPARTMENT);
		// The threads table is registered only in its item form; row deletes for it go through the
		// conversation and org_conversation item paths instead.
		mMatcher.addURI(AUTHORITY, "threads/#", URI_THREADS_ITEM);
		mMatcher.addURI(AUTHORITY, "city", URI_CITY);
		mMatcher.addURI(AUTHORITY, "city_recent", URI_CITY_RECENT);
		mMatcher.addURI(AUTHORITY, "city_recent/#", URI_CITY_RECENT_ITEM);
		mMatcher.addURI(AUTHORITY, "ques", URI_QUES);
		mMatcher.addURI(AUTHORITY, "ques/#", URI_QUES_ITEM);
		mMatcher.addURI(AUTHORITY, "relation", URI_RELATION);
		mMatcher.addURI(AUTHORITY, "relation/#", URI_RELATION_ITEM);
		mMatcher.addURI(AUTHORITY, "org_conversation", URI_ORG_CONVERSATION);
		mMatcher.addURI(AUTHORITY, "org_conversation/#", URI_ORG_CONVERSATION_ITEM);
	}

	@Override
	public boolean onCreate() {
		// Opens nothing here; each operation obtains the database lazily through
		// AppDatabaseHelper.
		return false;
	}
	
	/**
	 * Wraps a caller's clause so it can be joined to an _id filter, e.g. "status=1" becomes " AND
	 * (status=1)" and null or "" becomes ""; the parentheses keep an OR in the caller's clause
	 * from escaping the _id test.
	 */
	private String parseSelection(String selection) {
		return !TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Reads use the readable database; the three write methods ask for the writable one.
		SQLiteDatabase db = AppDatabaseHelper.getInstance(getContext()).getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (mMatcher.match(uri)) {
        case URI_AREA:
            qb.setTables("area");
            break;
        case URI_MEDICAL_ORG:
        	qb.setTables("medical_org");
            break;
        case URI_MEDICAL_ORG_ITEM:
        	qb.setTables("medical_org");
        	// For ".../medical_org/7", getPathSegments() is ["medical_org", "7"], so this adds
        	// "_id=7"; the builder then ANDs it with any selection the caller passed.
        	qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
        case URI_FOCUS_MEDICAL_ORG:
        	qb.setTables("focus_medical_org");
        	break;
        case URI_FOCUS_MEDICAL_ORG_ITEM:
        	qb.setTables("focus_medical_org");
        	qb.appendWhere("_id=" + uri.getPathSegments().get(1));
        	break;
        case URI_FOCUS_DOCTOR:
        	qb.setTables("focus_doctor");
        	break;
        case URI_FOCUS_DOCTOR_ITEM:
        	qb.setTables("focus_doctor");
        	qb.appendWhere("_id=" + uri.getPathSegments().get(1));
        	break;
        case URI_CONVERSATION:
        	qb.setTables("conversation");
        	break;
        case URI_ORG_CONVERSATION:
        	qb.setTables("org_conversation");
        	break;		
        case URI_CONTACT:
        	qb.setTables("contact");
        	break;
        case URI_CONTACT_ITEM:
        	qb.setTables("contact");
        	// Here the id is written as a quoted literal ("_id='7'"), unlike the medical_org and
        	// focus cases, which write it bare.
        	qb.appendWhere("_id='" + uri.getPathSegments().get(1) + "'");
            break;
        case URI_MESSAGE:
        	qb.setTables("message");
        	break;
        case URI_MESSAGE_ITEM:
        	qb.setTables("message");
        	qb.appendWhere("_id='" + uri.getPathSegments().get(1) + "'");
            break;
        case URI_HOME_MODULE:
        	qb.setTables("home_module");
            break;
        case URI_DEPARTMENT:
        	qb.setTables("department");
            break;
        // Reading a single thread uses "threads/#", while deleting one uses the conversation and
        // org_conversation item paths, which both target the same threads table.
        case URI_THREADS_ITEM:
        	qb.setTables("threads");
        	qb.appendWhere("_id='" + uri.getPathSegments().get(1) + "'");
            break;
        case URI_CITY:
        	qb.setTables("city");
            break;
        case URI_CITY_RECENT:
        	qb.setTables("city_recent");
            break;
        case URI_QUES:
        	qb.setTables("questionnaire");
            break;
        case URI_QUES_ITEM:
        	qb.setTables("questionnaire");
        	qb.appendWhere("_id='" + uri.getPathSegments().get(1) + "'");
            break;
        case URI_RELATION:
        	qb.setTables("relation");
            break;
        case URI_RELATION_ITEM:
        	qb.setTables("relation");
        	qb.appendWhere("_id='" + uri.getPathSegments().get(1) + "'");
        	break;
        // Also reached by registered item codes this switch does not list, such as conversation/#,
        // org_conversation/#, city_recent/# and home_module variants.
        default:
        	throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The default order is "_id asc" when sortOrder is null or empty; the literal "NULL"
        // leaves orderBy null so SQLite returns rows in its own order; any other value is passed
        // through unchanged.
        String orderBy = null;
        if (TextUtils.isEmpty(sortOrder)) {
        	orderBy = "_id asc";
        } else {
            if (!"NULL".equals(sortOrder)) {
                orderBy = sortOrder;
            }
        }   
		// No GROUP BY or HAVING is applied; projection null selects every column.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        if (c != null) {
            // Tags the cursor with the request URI; the observer is registered for descendants, so
            // a later notifyChange on ".../medical_org/12" from insert also reaches a cursor
            // opened on ".../medical_org".
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (mMatcher.match(uri)) {
        case URI_AREA:
        case URI_MEDICAL_ORG:
        case URI_FOCUS_MEDICAL_ORG:
        case URI_FOCUS_DOCTOR:
        case URI_CONVERSATION:
        case URI_ORG_CONVERSATION:
        case URI_HOME_MODULE:
        case URI_DEPARTMENT:
        case URI_CITY:
        case URI_CITY_RECENT:
        case URI_QUES:
        case URI_RELATION:
        	return "vnd.android.cursor.dir/mms";
        case URI_MEDICAL_ORG_ITEM:
        case URI_FOCUS_MEDICAL_ORG_ITEM:
        case URI_FOCUS_DOCTOR_ITEM:
        case URI_CONVERSATION_ITEM:
        case URI_ORG_CONVERSATION_ITEM:
        case URI_CONTACT_ITEM:
        case URI_CITY_RECENT_ITEM:
        case URI_QUES_ITEM:
        case URI_RELATION_ITEM:
        	return "vnd.anroid.cursor.item/mms";
        }
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = AppDatabaseHelper.getInstance(getContext()).getWritableDatabase();
		long rowId;
		switch (mMatcher.match(uri)) {
        case URI_MEDICAL_ORG:
        	rowId = db.insert("medical_org", null, values);
            break;
        case URI_FOCUS_MEDICAL_ORG:
        	rowId = db.insert("focus_medical_org", null, values);
        	break;
        case URI_FOCUS_DOCTOR:
        	rowId = db.insert("focus_doctor", null, values);
        	break;
        case URI_CONTACT:
        	rowId = db.insert("contact", null, values);
            break;
        case URI_MESSAGE:
        	rowId = db.insert("message", null, values);
            break;
        case URI_HOME_MODULE: 
        	rowId = db.insert("home_module", null, values);
            break;
        case URI_DEPARTMENT:
        	rowId = db.insert("department", null, values);
            break;
        case URI_CITY_RECENT:
        	rowId = db.insert("city_recent", null, values);
            break;
        case URI_QUES:
        	rowId = db.insert("questionnaire", null, values);
            break;
        default:
        	throw new IllegalArgumentException("Unknown URI " + uri);
        }
		// SQLiteDatabase.insert returns -1 on failure, so this check turns a failed insert into an
		// SQLException instead of returning an id URI.
		if (rowId <= 0) {
			throw new SQLException("Fail to insert row into " + uri);
        }

		Uri insertedUri;
		// Lists the same codes as the first switch, so a URI that got this far always matches a
		// case; the result is built from the AppDatas base URIs plus the new row id, not from the
		// incoming URI.
		switch (mMatcher.match(uri)) {
        case URI_MEDICAL_ORG: 
        	insertedUri = ContentUris.withAppendedId(AppDatas.CONTENT_MEDICAL_ORG_URI, rowId);
            break;
        case URI_FOCUS_MEDICAL_ORG:
        	insertedUri = ContentUris.withAppendedId(AppDatas.CONTENT_FOCUS_MEDICAL_ORG_URI, rowId);
        	break;
        case URI_FOCUS_DOCTOR:
        	insertedUri = ContentUris.withAppendedId(AppDatas.CONTENT_FOCUS_DOCTOR_URI, rowId);
        	break;
        case URI_CONTACT: 
        	insertedUri = ContentUris.withAppendedId(AppDatas.CONTENT_CONTACT_URI, rowId);
            break;
        case URI_MESSAGE:
        	insertedUri = ContentUris.withAppendedId(AppDatas.CONTENT_MESSAGE_URI, rowId);
            break;
        case URI_HOME_MODULE:
        	insertedUri = ContentUris.withAppendedId(AppDatas.CONTENT_HOME_MODULE_URI, rowId);
            break;
        case URI_DEPARTMENT:
        	insertedUri = ContentUris.withAppendedId(AppDatas.CONTENT_DEPARTMENT_URI, rowId);
            break;
        case URI_CITY_RECENT:
        	insertedUri = ContentUris.withAppendedId(AppDatas.CONTENT_CITY_RECENT_URI, rowId);
            break;
        case URI_QUES:
        	insertedUri = ContentUris.withAppendedId(AppDatas.CONTENT_QUES_URI, rowId);
            break;
        default:
        	throw new IllegalArgumentException("Unknown URI " + uri);
        }
		// Notifies on the item URI; observers registered on the matching collection URI are
		// reached because they listen for descendants.
		getContext().getContentResolver().notifyChange(insertedUri, null);
		logger.debug("Insert record success uri:" + insertedUri);
		return insertedUri;
	}

	/**
	 * Collection URIs delete by the caller's selection alone, so a null selection removes every
	 * row of that table; item URIs restrict to one _id.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = AppDatabaseHelper.getInstance(getContext()).getWritableDatabase();
		int count;
		switch (mMatcher.match(uri)) {
        case URI_MEDICAL_ORG:
        	count = db.delete("medical_org", selection, selectionArgs);
            break;
        case URI_MEDICAL_ORG_ITEM:
        {
        	String rowId = uri.getPathSegments().get(1);
        	// The segment has already matched "#", so it holds only digits, but a value too large
        	// for a long still throws NumberFormatException here.
        	long id = Long.parseLong(rowId);
        	// With id 7 and selection "name=?", the clause becomes "_id=7 AND (name=?)", and
        	// selectionArgs bind only the caller's placeholders.
        	count = db.delete("medical_org", "_id=" + id + parseSelection(selection), selectionArgs);
            break;
        }
        case URI_FOCUS_MEDICAL_ORG:
        	count = db.delete("focus_medical_org", selection, selectionArgs);
        	break;
        case URI_FOCUS_MEDICAL_ORG_ITEM:
        {
        	String rowId = uri.getPathSegments().get(1);
        	long id = Long.parseLong(rowId);
        	count = db.delete("focus_medical_org", "_id=" + id + parseSelection(selection), selectionArgs);
        	break;
        }
        case URI_FOCUS_DOCTOR:
        	count = db.delete("focus_doctor", selection, selectionArgs);
        	break;
        case URI_FOCUS_DOCTOR_ITEM:
        {
        	String rowId = uri.getPathSegments().get(1);
        	long id = Long.parseLong(rowId);
        	count = db.delete("focus_doctor", "_id=" + id + parseSelection(selection), selectionArgs);
        	break;
        }
        case URI_CONVERSATION_ITEM:
        case URI_ORG_CONVERSATION_ITEM:
        {
        	String rowId = uri.getPathSegments().get(1);
        	long id = Long.parseLong(rowId);
        	// Must run before the threads row is removed; it reads message rows whose thread_id
        	// equals this id to find their files.
        	delMessageFile(db, id);
        	count = db.delete("threads", "_id=" + id + parseSelection(selection), selectionArgs);
            break;
        }
        case URI_HOME_MODULE: 
        	count = db.delete("home_module", selection, selectionArgs);
            break;
        case URI_DEPARTMENT:
        	count = db.delete("department", selection, selectionArgs);
            break;
        case URI_CITY_RECENT_ITEM:
        {
        	String rowId = uri.getPathSegments().get(1);
        	long id = Long.parseLong(rowId);
        	count = db.delete("city_recent", "_id=" + id + parseSelection(selection), selectionArgs);
        	break;
        }
        case URI_QUES:
        	count = db.delete("questionnaire", selection, selectionArgs);
            break;
        case URI_QUES_ITEM:
        	// These names are declared without a block, so they are visible to the rest of the
        	// switch body; the other item cases keep theirs inside braces to avoid clashes.
        	String rowId = uri.getPathSegments().get(1);
        	long id = Long.parseLong(rowId);
        	count = db.delete("questionnaire", "_id=" + id + parseSelection(selection), selectionArgs);
        	break;
        default:
        	throw new IllegalArgumentException("Unknown URI " + uri);
        }
		// A delete that removes nothing sends no notification and logs nothing; the caller still
		// gets 0.
		if(count > 0){
			getContext().getContentResolver().notifyChange(uri, null);
			logger.debug("Delete record success uri:" + uri + ",count:" + count);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = AppDatabaseHelper.getInstance(getContext()).getWritableDatabase();
		int count;
		// Set by both contact cases so that, after a successful change, observers of the message
		// URI are notified as well as those of the contact URI.
		boolean updateContact = false;
		switch (mMatcher.match(uri)) {
        case URI_MEDICAL_ORG:
        	count = db.update("medical_org", values, selection, selectionArgs);
            break;
        case URI_MEDICAL_ORG_ITEM:
        {
        	String rowId = uri.getPathSegments().get(1);
        	// Unlike delete, the id segment is inserted as text without parsing to a long, e.g.
        	// "_id=7 AND (read=0)".
        	count = db.update("medical_org", values, "_id=" + rowId + parseSelection(selection), selectionArgs);
            break;
        }
        case URI_FOCUS_MEDICAL_ORG:
        	count = db.update("focus_medical_org", values, selection, selectionArgs);
        	break;
        case URI_FOCUS_MEDICAL_ORG_ITEM:
        {
        	String rowId = uri.getPathSegments().get(1);
        	count = db.update("focus_medical_org", values, "_id=" + rowId + parseSelection(selection), selectionArgs);
        	break;
        }
        case URI_FOCUS_DOCTOR:
        	count = db.update("focus_doctor", values, selection, selectionArgs);
        	break;
        case URI_FOCUS_DOCTOR_ITEM:
        {
        	String rowId = uri.getPathSegments().get(1);
        	count = db.update("focus_doctor", values, "_id=" + rowId + parseSelection(selection), selectionArgs);
        	break;
        }
        case URI_CONTACT:
        	count = db.update("contact", values, selection, selectionArgs);
        	updateContact = true;
            break;
        case URI_CONTACT_ITEM:
        {
        	String rowId = uri.getPathSegments().get(1);
        	count = db.update("contact", values, "_id=" + rowId + parseSelection(selection), selectionArgs);
        	updateContact = true;
            break;
        }
        case URI_MESSAGE_ITEM:
        {
        	String rowId = uri.getPathSegments().get(1);
        	count = db.update("message", values, "_id=" + rowId + parseSelection(selection), selectionArgs);
            break;
        }
        case URI_HOME_MODULE:
        	count = db.update("home_module", values, selection, selectionArgs);
            break;
        case URI_DEPARTMENT:
        	count = db.update("department", values, selection, selectionArgs);
            break;
        case URI_THREADS_ITEM:
        {
        	String rowId = uri.getPathSegments().get(1);
        	// Threads rows are updated through "threads/#", the same path query uses for a single
        	// thread.
        	count = db.update("threads", values, "_id=" + rowId + parseSelection(selection), selectionArgs);
            break;
        }
        case URI_QUES:
        	count = db.update("questionnaire", values, selection, selectionArgs);
            break;
        case URI_QUES_ITEM:
        	String rowId = uri.getPathSegments().get(1);
        	count = db.update("questionnaire", values, "_id=" + rowId + parseSelection(selection), selectionArgs);
        	break;
        default:
        	throw new IllegalArgumentException("Unknown URI " + uri);
        }
		// Notifications are sent only when at least one row changed; an update that matches no
		// rows is silent.
		if(count > 0){
			getContext().getContentResolver().notifyChange(uri, null);
			logger.debug("Update record success uri:" + uri + ",count=" + count);
			if(updateContact){
				// Sent on the message collection URI, so any cursor opened on a message or message
				// item URI is told to refresh after a contact change.
				getContext().getContentResolver().notifyChange(AppDatas.CONTENT_MESSAGE_URI, null);
			}
		}
		return count;
	}

    // Removes the media files referenced by the messages of the given thread
    private void delMessageFile(SQLiteDatabase db, long threadId) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("message");
        
        String[] MSG_PROJECTION = new String[] {
			"media_file_path"
		};
		
        // Built from a long, so the clause holds only a number; no selection arguments are needed.
        String selection = "thread_id=" + threadId;
		Cursor c = qb.query(db, MSG_PROJECTION, selection, null, null, null, null);
		
		// Rows with a null or empty path are skipped, and so are paths whose file no longer
		// exists; deleting the files does not change the message rows.
		while (c.moveToNext()) {
			String filePath = c.getString(0);
			if(!TextUtils.isEmpty(filePath)){
				File file = new File(filePath);
				if(file.exists()){
					file.delete();
				}
			}
		}
		// Closed after the loop; the cursor is local to this method and not returned.
		c.close();
    }
}
