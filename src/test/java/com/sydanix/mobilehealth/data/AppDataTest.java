/*
 * Reads the database the app installs at start, through Area, City and the content provider. One
 * test resolves area names for a known code and an unknown one and finds a city by its name and
 * pinyin; the other inserts a received message through the provider and follows it into the
 * conversation view, then marks its thread read.
 */
package com.sydanix.mobilehealth.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sydanix.mobilehealth.data.provider.AppDatabaseHelper;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.widget.city.City;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shipped database as MHApp installs it at start, read through Area, City and AppProvider. */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void theDatabaseIsInstalledAtStartAndNamesAreasAndCities() {
		assertTrue(AppDatabaseHelper.hasInitDb(context));
		// The province ending in 省 is left out, the city and district are joined by the split.
		assertEquals("福州市-鼓楼区", Area.getFullAreaName("350102", "-"));
		// An unknown code gives an empty name rather than an error.
		assertEquals("", Area.getFullAreaName("100000", "-"));
		List<String> names = new ArrayList<String>();
		for (City city : City.getAllCitys(context)) {
			// The expected "FU" shows the stored pinyin is upper case; substring(0, 2) needs every
			// city's pinyin to be at least two letters long.
			names.add(city.getName() + "/" + city.getPinyi().substring(0, 2));
		}
		assertTrue(names.toString(), names.contains("福州市/FU"));
	}

	@Test
	public void aMessageInsertedThroughTheProviderShowsInItsConversation() {
		// Returns the thread for this self and address pair, creating it if there is none, so the
		// message below has a thread to join.
		long threadId = Threads.getOrCreateActiveThreadId(context, "patient1", "20000001", null);
		ContentValues values = new ContentValues();
		values.put("thread_id", threadId);
		values.put("self", "patient1");
		values.put("type", Message.Type.TEXT);
		values.put("address", "20000001");
		values.put("body", "头痛三天");
		values.put("msg_status", Message.MsgStatus.RECEIVED);
		context.getContentResolver().insert(AppDatas.CONTENT_MESSAGE_URI, values);

		Cursor cursor = context.getContentResolver().query(AppDatas.CONTENT_CONVERSATION_URI,
				new String[] { "_id", "snippet", "unread" }, "_id=" + threadId, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("头痛三天", cursor.getString(1));
		// One received message that hasn't been read yet makes the conversation's unread count 1.
		assertEquals(1, cursor.getInt(2));
		cursor.close();

		Threads.setThreadRead(context, threadId);
		cursor = context.getContentResolver().query(AppDatas.CONTENT_MESSAGE_URI,
				new String[] { "seen" }, "thread_id=" + threadId, null, null);
		assertTrue(cursor.moveToFirst());
		// Marking the thread read sets the seen column of its messages to 1.
		assertEquals(1, cursor.getInt(0));
		cursor.close();
	}
}
