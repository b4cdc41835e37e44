/*
 * Finds or creates rows of the local threads table, each tying the signed-in account (self) to one
 * recipient contact, and reads a full row back as a Threads value. Every get-or-create method
 * first resolves the contact with Contact.get, adding it if absent. It then queries by self and
 * recipient_id plus one more key: topic or treat id with env=1 for consultation threads, category
 * with a null topic for active and browse threads, or category 2 with env=4 for the service team
 * thread. When no row matches, it inserts one through insertThread or insertServiceTeamThread,
 * whose columns are chosen so the same lookup matches the new row next time. The methods return
 * the row id, or -1 when no row was found or created.
 */
package com.sydanix.mobilehealth.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.sydanix.mobilehealth.data.provider.AppDatabaseHelper;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;

/**
 * 会话体
 * 
 */
public class Threads {
	private static final Log logger = LogFactory.getLog(Threads.class);

	/**
	 * 主题状态
	 */
	public static final int TOPIC_STATUS_END = 0;
	/**
	 * insertThread writes TOPIC_STATUS_START into topic_status for every new thread that carries a
	 * treat or topic id; no method in this class writes the other two status values to the
	 * database.
	 */
	public static final int TOPIC_STATUS_START = 1;
	public static final int TOPIC_STATUS_REJECT = 2;

	/**
	 * 主题类型
	 */
	public static final int TOPIC_TYPE_FREE_PUBLIC = 0;
	/**
	 * getOrCreateThreadIdForPayConsult always creates its threads with this type, while
	 * getOrCreateThreadIdForConsult takes the type from its caller.
	 */
	public static final int TOPIC_TYPE_ONLINE = 1;

	/**
	 * Projection for the id lookups; each of them reads the single result column at index 0.
	 */
	private static String[] PROJECT_THREADS_ID = { "_id" };

	/*
	 * _ID, ENV, TOPIC_ID, RECIPIENT_ID, CREATED_DATE, SNIPPET, TOPIC_TYPE,
	 * TREAT_ID, TOPIC_STATUS
	 */
	private static String[] PROJECT_THREADS_ALL = { "_id",
			"env", "topic_id", "recipient_id",
			"created_date", "snippet", "topic_type",
			"treat_id", "topic_status" };

	/**
	 * Thread ID to puAccount CombinThreads
	 */
	public static final int THREAD_ID_ORG_COMBINE = -10;

	/**
	 * Values of the category column. Active and browse threads are looked up and inserted by
	 * getOrCreateThreadId with a null topic, and the service team category is used only together
	 * with env=4.
	 */
	public static final int THREAD_CATEGORY_ACTIVE = 0;
	public static final int THREAD_CATEGORY_BROWSE = 1;
	public static final int THREAD_CATEGORY_SERVICE_TEAM = 2;

	/**
	 * 会话ID (主键)
	 */
	private long mThreadId;

	/**
	 * 医院ID
	 */
	private String mOrgAccount;

	/**
	 * 所属环境 <br>
	 * 活动服务 0 <br>
	 * 浏览 1 <br>
	 * 服务团队名 2<br>
	 * 企业服务中 3<br>
	 * 服务团队中 4<br>
	 */
	@Deprecated
	private int mEnv;

	/**
	 * 主题
	 */
	private String mTopic;
	/**
	 * 接收人ID, 外键, 关联 recipient表
	 */
	private int mRecipientId;

	/**
	 * 创建时间
	 */
	private long mCreateDate;
	/**
	 * 最新发布信息片断
	 */
	private String mSnippet;
	/**
	 * 主题类型
	 */
	private int mTopicType;

	/**
	 * 订单号
	 */
	private String mTreatId;

	/**
	 * 主题状态
	 */
	private int mTopicStatus;

	/**
	 * 获取Threads
	 */
	public static long getOrCreateThreadIdForPayConsult(
			Context context, String self,
			String puAccount, String puAvatar, String topicId) {
		
		// Stays -1 if the query returns no cursor or the cursor cannot move to its first row.
		long threadId = -1;
		
		/*
		 * 判断是否有会话
		 */
		Contact contact = Contact.get(puAccount);
		if (contact == null) {
			contact = Contact.addContact(puAccount, puAvatar);
		}
		SQLiteDatabase db = AppDatabaseHelper.getInstance(context)
				.getReadableDatabase();
		// The recipient id is written into the clause as a number, while self and topicId are
		// bound as arguments; env=1 limits the match to threads that insertThread created with a
		// topic or treat id.
		String selection = "self=? AND "
				+ "recipient_id=" + contact.getId() + " AND "
				+ "topic_id=?" + " AND "
				+ "env=1";
		Cursor cursor = db.query("threads", PROJECT_THREADS_ID,
				selection + "", new String[] { String.valueOf(self),
						String.valueOf(topicId) }, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
				// New thread with a null treat id: insertThread still takes its topic branch
				// because topicId is set, so the row gets env=1 and this same query finds it
				// later; if topicId is empty as well, env is left unset and the row will not match
				// here again.
				threadId = insertThread(context, self,
						contact.getId(), THREAD_CATEGORY_ACTIVE,
						null, topicId, TOPIC_TYPE_ONLINE);
			} else {
				try {
					// Move to the first row. Even though not strictly
					// necessary, the Cursor's
					// recommended practice is to always call
					// moveToFirst() before using a Cursor.
					if (cursor.moveToFirst()) {
						// If several rows match, the first one the cursor returns is used; the
						// query has no ordering.
						threadId = cursor.getLong(0);
					}
				} finally {
					cursor.close();
				}
			}
		}

		logger.debug("getOrCreateThreadIdForPayConsult threadId=" + threadId);

		return threadId;
	}
	
	/**
	 * 获取Threads, 专门用于咨询对话
	 */
	public static long getOrCreateThreadIdForConsult(Context context,
			String self, String puAccount, String puAvatar,
			String treatId, String topicId, int topic_type) {
		long threadId = -1;

		// Both keys are required: treatId finds a thread already bound to an order, topicId is the
		// fallback key, and both are stored if a thread is created.
		if (TextUtils.isEmpty(treatId) || TextUtils.isEmpty(topicId)) {
			logger.error("treatId or topicId 不能为空！") ;
			throw new RuntimeException("treatId or topicId 不能为空！");
		}

		/*
		 * 判断是否有会话
		 */
		Contact contact = Contact.get(puAccount);
		if (contact == null) {
			contact = Contact.addContact(puAccount, puAvatar);
		}
		SQLiteDatabase db = AppDatabaseHelper.getInstance(context)
				.getReadableDatabase();
		// First lookup: a topic thread of this recipient that is already tagged with this treat
		// id.
		String selection = "self=? AND "
				+ "recipient_id=" + contact.getId() + " AND "
				+ "treat_id=?" + " AND "
				+ "env=1";
		Cursor cursor = db.query("threads", PROJECT_THREADS_ID,
				selection + "", new String[] { String.valueOf(self),
						treatId }, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
				// No thread has the treat id yet, so look for one with the same topic, which may
				// have been created without a treat id, for example by
				// getOrCreateThreadIdForPayConsult.
				String selection2 = "self=? AND "
						+ "recipient_id=" + contact.getId() + " AND "
						+ "topic_id=?" + " AND "
						+ "env=1";
				cursor = db.query("threads", PROJECT_THREADS_ID,
						selection2 + "", new String[] { String.valueOf(self),
								topicId }, null, null, null);
				if (cursor != null) {
					if (cursor.getCount() == 0) {
						cursor.close();
						threadId = insertThread(context, self,
								contact.getId(), THREAD_CATEGORY_ACTIVE,
								treatId, topicId, topic_type);
					} else {
						try {
							// Move to the first row. Even though not strictly
							// necessary, the Cursor's
							// recommended practice is to always call
							// moveToFirst() before using a Cursor.
							if (cursor.moveToFirst()) {
								// The found topic thread is bound to the order by storing treatId
								// on it, so the first query finds it directly next time. Example:
								// row 5 has topic T1 and no treat id; a call with treat R9 and
								// topic T1 misses the first query, finds row 5 here, sets its
								// treat_id to R9 and returns 5.
								threadId = cursor.getLong(0);

								// update treat Id
								ContentValues values = new ContentValues();
								values.put("treat_id", treatId);
								String selection3 = "_id=" + threadId;
								db.update("threads", values,
										selection3, null);
							}
						} finally {
							cursor.close();
						}
					}
				}
			} else {
				try {
					// Move to the first row. Even though not strictly
					// necessary, the Cursor's
					// recommended practice is to always call
					// moveToFirst() before using a Cursor.
					if (cursor.moveToFirst()) {
						// A thread already carries this treat id; it is returned as is, without
						// checking its topic id.
						threadId = cursor.getLong(0);
					}
				} finally {
					cursor.close();
				}
			}
		}

		logger.debug("getOrCreateThreadIdForConsult threadId=" + threadId);

		return threadId;
	}

	/**
	 * Get-or-create for threads that belong to a category rather than a topic, used by
	 * getOrCreateActiveThreadId and getOrCreateBrowseThreadId; for a given self, recipient and
	 * category the first matching row is reused, so repeated calls return the same id.
	 */
	private static long getOrCreateThreadId(Context context, String self,
			int category, String puAccount, String puAvatar) {
		long threadId = -1;

		/*
		 * 判断是否有会话
		 */
		Contact contact = Contact.get(puAccount);
		if (contact == null) {
			contact = Contact.addContact(puAccount, puAvatar);
		}

		SQLiteDatabase db = AppDatabaseHelper.getInstance(context)
				.getReadableDatabase();
		String selection = "self=? AND "
				+ "recipient_id=" + contact.getId() + " AND "
				+ "category=" + category;
		// The topic_id is null condition keeps these threads apart from consultation threads of
		// the same recipient, whose topic_id is set.
		Cursor cursor = db.query("threads", PROJECT_THREADS_ID,
				selection + " AND " + "topic_id" + " is null ",
				new String[] { String.valueOf(self) },
				null, null, null);
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
				// Treat and topic ids are both null, so insertThread skips its topic branch and
				// writes only self, created_date, recipient_id and category, which is exactly what
				// the query above matches.
				threadId = insertThread(context, self, contact.getId(),
						category, null, null,
						null);
			} else {
				try {
					// Move to the first row. Even though not strictly
					// necessary, the Cursor's
					// recommended practice is to always call
					// moveToFirst() before using a Cursor.
					if (cursor.moveToFirst()) {
						threadId = cursor.getLong(0);
					}
				} finally {
					cursor.close();
				}
			}
		}

		return threadId;
	}

	/**
	 * Same get-or-create pattern for the service team thread of a self and recipient, matched on
	 * category 2 and env=4.
	 */
	public static long getOrCreateServiceTeamThreadId(Context context,
			String self, String puAccount, String puAvatar) {
		long threadId = -1;

		/*
		 * 判断是有否会话
		 */
		Contact contact = Contact.get(puAccount);
		if (contact == null) {
			contact = Contact.addContact(puAccount, puAvatar);
		}
		int category = THREAD_CATEGORY_SERVICE_TEAM;
		SQLiteDatabase db = AppDatabaseHelper.getInstance(context)
				.getReadableDatabase();
		String selection = "self=? AND "
				+ "recipient_id=" + contact.getId() + " AND "
				+ "category=" + category;
		Cursor cursor = db.query("threads", PROJECT_THREADS_ID,
				selection + " AND " + "env=4",
				new String[] { String.valueOf(self) }, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
				// insertServiceTeamThread writes category 2 and env 4, the two values the query
				// above filters on, so a second call finds this row.
				threadId = insertServiceTeamThread(context, self,
						contact.getId());
			} else {
				try {
					// Move to the first row. Even though not strictly
					// necessary, the Cursor's
					// recommended practice is to always call
					// moveToFirst() before using a Cursor.
					if (cursor.moveToFirst()) {
						threadId = cursor.getLong(0);
					}
				} finally {
					cursor.close();
				}
			}
		}

		return threadId;
	}

	/**
	 * 返回和某个会员的相应的主题的会话ID
	 * 
	 * @param context
	 * @param self
	 * @param puAccount
	 * @param puAvatar
	 * @return
	 */
	public static long getOrCreateActiveThreadId(Context context, String self,
			String puAccount, String puAvatar) {
		long threadId;

		threadId = getOrCreateThreadId(context, self, THREAD_CATEGORY_ACTIVE,
				puAccount, puAvatar);

		logger.debug("getOrCreateActiveThreadId threadId=" + threadId);

		return threadId;
	}

	/**
	 * Get thread id based on treat Id
	 * 
	 * @param treadId
	 * @return
	 */
	public static long getThreadByTreatId(Context context, String treadId) {
		// Unlike the other lookups, this one is not limited to a self account or recipient: any
		// env=1 thread with the given treat id matches, and -1 means none was found.
		long threadId = -1;

		SQLiteDatabase db = AppDatabaseHelper.getInstance(context)
				.getReadableDatabase();
		String selection = "treat_id=? AND "
				+ "env=1";
		Cursor cursor = db.query("threads", PROJECT_THREADS_ID,
				selection + "", new String[] { String.valueOf(treadId) },
				null, null, null);
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			} else {
				try {
					// Move to the first row. Even though not strictly
					// necessary, the Cursor's
					// recommended practice is to always call
					// moveToFirst() before using a Cursor.
					if (cursor.moveToFirst()) {
						threadId = cursor.getLong(0);
					}
				} finally {
					cursor.close();
				}
			}
		}

		return threadId;
	}

	/**
	 * 获取浏览查询的会话ID
	 * 
	 * @param context
	 * @param self
	 * @param puAccount
	 * @param puAvatar
	 * @return
	 */
	public static long getOrCreateBrowseThreadId(Context context, String self,
			String puAccount, String puAvatar) {
		long threadId;

		threadId = getOrCreateThreadId(context, self, THREAD_CATEGORY_BROWSE,
				puAccount, puAvatar);

		logger.debug("getOrCreateBrowseThreadId threadId=" + threadId);

		return threadId;
	}

	/**
	 * 设置已读
	 */
	public static void setThreadRead(Context context, long threadId) {

		// Two separate updates: the thread row's unread count is reset to 0, then every message
		// row of that thread gets seen=1.
		SQLiteDatabase db = AppDatabaseHelper.getInstance(context)
				.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("unread", 0);
		String selection = "_id=" + threadId;
		db.update("threads", values, selection, null);

		ContentValues values1 = new ContentValues();
		values1.put("seen", 1);
		String selection1 = "thread_id=" + threadId;
		db.update("message", values1, selection1, null);
	}

	/**
	 * Inserts a bare service team thread; SQLiteDatabase.insert returns -1 if the row could not be
	 * written, and that value is passed back to the caller.
	 */
	private static long insertServiceTeamThread(Context context, String self,
			long recipientId) {
		long rowId = -1;
		int count = 5;
		ContentValues values = new ContentValues(count);
		values.put("self", self);
		values.put("created_date", System.currentTimeMillis());
		values.put("recipient_id", recipientId);
		values.put("category", THREAD_CATEGORY_SERVICE_TEAM);
		values.put("env", 4);

		rowId = AppDatabaseHelper.getInstance(context).getWritableDatabase()
				.insert("threads", null, values);

		logger.debug("insertServiceTeamThread rowId=" + rowId);

		return rowId;
	}

	private static long insertThread(Context context, String self,
			long recipientId,
			int category, String treatId, String topicId,
			Integer topicType) {
		long rowId = -1;
		// Initial capacity for the ContentValues only; it does not limit how many values are put.
		int count = 8;
		ContentValues values = new ContentValues(count);
		values.put("self", self);
		values.put("created_date", System.currentTimeMillis());
		values.put("recipient_id", recipientId);
		values.put("category", category);
		
		// The topic columns are written when either id is non-empty, and the other id is stored as
		// given even if null. Example: getOrCreateThreadIdForPayConsult passes treatId null,
		// topicId T1 and type 1, so the row gets treat_id null, topic_id T1, topic_type 1,
		// topic_status 1 and env 1.
		if (!TextUtils.isEmpty(treatId) || !TextUtils.isEmpty(topicId)) {
			values.put("treat_id", treatId);
			values.put("topic_id", topicId);
			values.put("topic_type", topicType);
			values.put("topic_status", TOPIC_STATUS_START);
			values.put("env", 1);
		}

		rowId = AppDatabaseHelper.getInstance(context).getWritableDatabase()
				.insert("threads", null, values);

		logger.debug("insertThread rowId=" + rowId);

		return rowId;
	}

	public long getThreadId() {
		return mThreadId;
	}

	public String getOrgAccount() {
		return mOrgAccount;
	}

	public int getEnv() {
		return mEnv;
	}

	public String getTopic() {
		return mTopic;
	}

	public int getRecipientId() {
		return mRecipientId;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public long getCreateDate() {
		return mCreateDate;
	}

	public int getTopicType() {
		return mTopicType;
	}

	public void setTopicType(int topicType) {
		this.mTopicType = topicType;
	}

	public String getTreatId() {
		return mTreatId;
	}

	public void setTreatId(String treatId) {
		this.mTreatId = treatId;
	}

	public int getTopicStatus() {
		return mTopicStatus;
	}

	public void setTopicStatus(int topicStatus) {
		this.mTopicStatus = topicStatus;
	}

	/**
	 * 获取
	 * 
	 * @param context
	 * @param threadId
	 * @return
	 */
	public static Threads getThread(Context context, long threadId) {
		// Reads one thread through the content provider URI with the id appended and fills fields
		// by column position in PROJECT_THREADS_ALL order; it returns null when no row exists.
		// mOrgAccount is not among these columns, so it stays null.
		Threads threads = null;

		Uri uri = ContentUris.withAppendedId(AppDatas.CONTENT_THREADS_URI,
				threadId);
		Cursor cursor = context.getContentResolver().query(uri,
				PROJECT_THREADS_ALL, null, null, null);
		if (cursor.moveToNext()) {
			threads = new Threads();
			/*
			 * _ID, ENV, TOPIC_ID, RECIPIENT_ID, CREATED_DATE, SNIPPET
			 */
			threads.mThreadId = cursor.getLong(0);
			threads.mEnv = cursor.getInt(1);
			threads.mTopic = cursor.getString(2);
			threads.mRecipientId = cursor.getInt(3);
			threads.mCreateDate = cursor.getLong(4);
			threads.mSnippet = cursor.getString(5);
			threads.mTopicType = cursor.getInt(6);
			threads.mTreatId = cursor.getString(7);
			threads.mTopicStatus = cursor.getInt(8);

		}
		cursor.close();

		return threads;
	}

	@Override
	public String toString() {
		return "Threads [mThreadId=" + mThreadId + ", mOrgAccount="
				+ mOrgAccount + ", mEnv=" + mEnv + ", mTopic=" + mTopic
				+ ", mRecipientId=" + mRecipientId + ", mCreateDate="
				+ mCreateDate + ", mSnippet=" + mSnippet + ", mTopicType="
				+ mTopicType + ", mTreatId=" + mTreatId + ", mTopicStatus="
				+ mTopicStatus + "]";
	}

}
