/*
 * Keeps an in-memory cache of contact rows keyed by address, filled from the contact content
 * provider on init and kept current by a content observer and a single background worker thread. A
 * change under the contact URI queues a re-read of that row by id; the fresh values are copied
 * into the existing cached object and every registered UpdateListener is told. Entries marked
 * stale by invalidate are refreshed lazily on the next get. Addresses are numeric strings whose
 * range decides the contact type when one is added. init must be called before the other static
 * methods, which all go through the shared cache.
 */
package com.sydanix.mobilehealth.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * 使用方法在需要使用的服务启动或者Activity启动的时候调用Contact.init初始化<BR>
 * 使用方法是，首先需要实现一个带回调的监听器 UpdateListener，然后调用addListener(UpdateListener l)
 * 在不需要的时候调用removeListener 反注册本监听器。
 * 
 * 缓存：根据一条数据的地址address在HashMap中读取缓存中的数据，数据库变化时通过ContentObserver异步刷新缓存。
 * 更新：缓存刷新后会回调UpdateListener的onUpdate
 * 添加：添加联系人现在是同步代码
 * 根据id来获取数据：也可以根据联系人id来从数据库中获取
 * 
 */
public class Contact {
	private long mId = 0;
	private String mAddress;
	private String mContact;
	private int mType;
	private String mIconUrl;
	private String mInfo;
	private boolean mAcceptMsg;
	private int mRefreshTime;
	/**
	 * Set by invalidate and cleared by get when it queues a refresh, so one invalidation triggers
	 * at most one reload.
	 */
	private boolean mIsStale = false;
	
	//联系人的属性
	//公益服务账号
	public static final int CONTACT_TYPE_ORG_PUBLIC_ACCOUNT = 0;
	//个人账号
	public static final int CONTACT_TYPE_PERSONNAL_ACCOUNT = 1;
	//服务团队账号
	public static final int CONTACT_TYPE_SERVICE_TEAM_ACCOUNT = 2;
	//平台账号
	public static final int CONTACT_TYPE_PLATFORM_ACCOUNT = -1;
	
	/** 联系人属性定义结束 */

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		this.mId = id;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public String getContact() {
		return mContact;
	}

	public void setContact(String contact) {
		this.mContact = contact;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.mIconUrl = iconUrl;
	}

	public String getInfo() {
		return mInfo;
	}

	public void setInfo(String info) {
		this.mInfo = info;
	}

	public boolean isAcceptMsg() {
		return mAcceptMsg;
	}

	public void setAcceptMsg(boolean acceptMsg) {
		this.mAcceptMsg = acceptMsg;
	}

	public int getRefreshTime() {
		return mRefreshTime;
	}

	public void setRefreshTime(int refreshTime) {
		this.mRefreshTime = refreshTime;
	}

	@Override
	public String toString() {
		return "Contact [mId=" + mId + ", mAddress=" + mAddress + ", mContact="
				+ mContact + ", mType=" + mType + ", mIconUrl=" + mIconUrl
				+ ", mInfo=" + mInfo + ", mAcceptMsg=" + mAcceptMsg
				+ ", mRefreshTime=" + mRefreshTime + ", mIsStale=" + mIsStale
				+ "]";
	}

	/**
	 * 联系人更新监听器<BR>
	 * 这个监听器不一定是在Activity中，所以不要在回调中做ui更新操作
	 * 
	 */
	public interface UpdateListener {
		public void onUpdate(Contact contact);
	}

	/** 更新监听器列表 */
	private static final HashSet<UpdateListener> mListeners = new HashSet<UpdateListener>();

	/**
	 * 增加一个监听器
	 * 
	 * @param l
	 */
	public static void addListener(UpdateListener l) {
		// Backed by a set, so adding the same listener twice registers it once and a single
		// removeListener drops it.
		synchronized (mListeners) {
			mListeners.add(l);
		}
	}

	/**
	 * 取消一个监听器
	 * 
	 * @param l
	 */
	public static void removeListener(UpdateListener l) {
		synchronized (mListeners) {
			mListeners.remove(l);
		}
	}

	/**
	 * 初始化联系人数据
	 * 
	 * @param context
	 */
	public static synchronized void init(Context context) {
		// Loads the cache and registers the observer only once per process; later calls ignore
		// their Context.
		if (sContactCache == null) {
			sContactCache = new ContactCache(context);
			sContactCache.loadSimpleData();
		}
	}

	/**
	 * 读取联系资料
	 * 
	 * @param address
	 *            电话号码或ID
	 * @return
	 */
	public static Contact get(final String address) {
		// Returns the shared cached object, which later refreshes change in place; null when the
		// address was never loaded or added.
		return sContactCache.get(address);
	}
	
	
	public static Contact getContactInfo(final long contactId){
		// Queries the provider on every call and neither reads nor updates the cache.
		return sContactCache.getContactInfo(contactId);
	}

	/**
	 * 判断是否是个人账号
	 * 
	 * @param address
	 * @return
	 */
	public static boolean isPersonalAddress(final String address) {
		// The address must parse as a long, or Long.parseLong throws NumberFormatException;
		// personal addresses are 10000000 and up.
		return Long.parseLong(address) >= MIN_PERSONAL_ADDRESS;
	}

	/**
	 * 判断是否是医院账号
	 * 
	 * @param address
	 * @return
	 */
	public static boolean isHospitalAddress(final String address) {
		return Long.parseLong(address) >= MIN_HOSPITAL_ADDRESS
				&& Long.parseLong(address) <= MAX_HOSPITAL_ADDRESS;
	}
	
	/**
	 * 判断是否是可以聊天的账号
	 * 
	 * @param address
	 * @return
	 */
	public static boolean isChatableAddress(final String address) {
		// True for service-team and personal addresses alike, since both are at least 1000000;
		// hospital addresses, at most 99999, are excluded.
		return Long.parseLong(address) >= MIN_SERVICE_TEAM_ADDRESS;
	}
	
	/* 判断是否是服务团队账号
	 * 此函数传入的不是id，而是address
	 */
	public static boolean isServiceTeamAddress(final String address){
		return Long.parseLong(address) >= MIN_SERVICE_TEAM_ADDRESS
				&& Long.parseLong(address) <= MAX_SERVICE_TEAM_ADDRESS;
	}

	/**
	 * 增加联系人，根据地址判断联系人类型后写入数据库和缓存
	 * 
	 * @param address
	 *            电话或id
	 * @param addressName
	 * @return
	 */
	public static Contact addContact(final String address,final String addressName) {
		// Ranges are checked personal first, then hospital, then service team. Example: "1234567"
		// is below 10000000 and outside 10000–99999 but inside 1000000–9999999, so it gets type 2;
		// "500" matches none and keeps -1.
		int type = -1;
		if (isPersonalAddress(address)) {
			type = Contact.CONTACT_TYPE_PERSONNAL_ACCOUNT;
		} else if (isHospitalAddress(address)) {
			type = Contact.CONTACT_TYPE_ORG_PUBLIC_ACCOUNT;
		}else if (isServiceTeamAddress(address)) {
			type = Contact.CONTACT_TYPE_SERVICE_TEAM_ACCOUNT;
		}
		return sContactCache.addContact(address, addressName, type, null);
	}
	public static Contact addContact(final String address,final String name, final int type,final String iconUrl) {
		return sContactCache.addContact(address, name, type, iconUrl);
	}
	
	public static void updateContact(final Contact contact){
		// The database write and the cache refresh both run on the calling thread, so in this path
		// listeners are called on that thread.
		sContactCache.updateContact(contact);
	}
	
	

	/**
	 * 失效联系人信息
	 * 
	 * @param address
	 */
	public static void invalidate(String address) {
		// Only flags the cached object; the reload happens on the worker thread the next time get
		// is called for this address.
		Contact c = sContactCache.get(address);
		if (c != null) {
			c.mIsStale = true;
		}
	}

	public static void dump() {
		sContactCache.dump();
	}

	/**
	 * 联系人缓存
	 */
	private static class ContactCache {
		private final static Log logger = LogFactory.getLog(ContactCache.class);
		private final Context mContext;
		/**
		 * Registered in initContactCache on the contact URI, descendants included.
		 */
		private ContentObserver sContactsObserver;
		/**
		 * Shared by observer-driven and stale-driven refreshes, so reloads run off the calling
		 * thread, one at a time, in the order they were queued.
		 */
		private final TaskStack mTaskQueue = new TaskStack();
		/**
		 * Synchronized map because the worker thread and callers use it concurrently; field
		 * updates on entries are guarded by locking each Contact instead.
		 */
		private final Map<String, Contact> mContactHash = Collections.synchronizedMap(new HashMap<String, Contact>());
		private final static String[] PROJECTION_CONTACT = new String[] { 
			"_id", 
			"address",
			"contact",
			"type",
			"icon_url",
			"accept_msg", };
		
		/**
		 * 某条信息失效，异步读取
		 * @param contactId
		 */
		public void invalidate(final long contactId){
			logger.debug("thread:" + Thread.currentThread() + ",-->invalidate");
			// Deferred so the observer callback on the main thread never queries the provider
			// itself.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					logger.debug("thread:" + Thread.currentThread() + ",-->invalidate Runnable");
					updateCacheContact(contactId);
				}
			};
			this.pushTask(r);
		}

		public ContactCache(Context context) {
			this.mContext = context;
			initContactCache();
		}

		private void initContactCache() {
			// A Handler on the main looper makes onChange run on the main thread, where it only
			// parses the id and enqueues work.
			sContactsObserver = new ContentObserver(new Handler(
					mContext.getMainLooper())) {
				public void onChange(boolean selfChange, Uri uri) {
					long id;
					try {
						// A URI without a numeric id gives a non-positive value or throws
						// NumberFormatException, and both cases are ignored.
						id = ContentUris.parseId(uri);
						if (id > 0) {
							invalidate(id);
						}
					} catch (NumberFormatException e) {
						// ignore!!
					}
				}
			};
			mContext.getContentResolver().registerContentObserver(
					AppDatas.CONTENT_CONTACT_URI, true, sContactsObserver);
		}

		public void pushTask(Runnable r) {
			mTaskQueue.push(r);
		}

		/**
		 * 读取联系资料
		 * 
		 * @param address
		 * @return
		 */
		public Contact get(final String address) {
			logger.debug("读取记录：" + address);
			Contact c = mContactHash.get(address);
			Runnable r = null;
			if (c != null) {
				// Locking the entry means a concurrent get sees the flag already cleared and does
				// not queue a second refresh.
				synchronized (c) {
					if (c.mIsStale) {
						final Contact t = c;
						t.mIsStale = false;
						r = new Runnable() {
							@Override
							public void run() {
								updateCacheContact(t);
							}
						};
					}
				}
			}
			if (r != null) {
				// The caller still receives the old values; the refreshed ones arrive later on the
				// worker thread.
				pushTask(r);
			}
			logger.debug("读取结果：" + c);
			return c;
		}
		
		/**
		 * Reloads by the cached entry's id and copies name, icon, type and accept flag into the
		 * same object; if the row is gone nothing changes and no listener is called.
		 */
		private void updateCacheContact(Contact c){
			Contact n = null;
			if (c != null) {
				n = getContactInfo(c.getId());
				if (n != null) {
					synchronized (c) {
						c.mContact = n.mContact;
						c.mIconUrl = n.mIconUrl;
						c.mType = n.mType;
						c.mAcceptMsg = n.mAcceptMsg;
					}
					HashSet<UpdateListener> iterator;
					synchronized (mListeners) {
						// The copy is taken under the lock, so listeners can add or remove
						// themselves during onUpdate without a ConcurrentModificationException.
						iterator = (HashSet<UpdateListener>) mListeners.clone();
					}
					for (UpdateListener l : iterator) {
						l.onUpdate(c);
					}
				}
			}
		}
		
		/**
		 * Maps a changed row id back to its cache entry through the row's address; rows whose
		 * address is not cached are skipped, so new rows enter the cache only through addContact
		 * or loadSimpleData.
		 */
		private void updateCacheContact(long contactId){
			Contact n = null;
			if (contactId > 0) {
				n = getContactInfo(contactId);
				logger.debug("new entry----------------->"+n);
				if (n != null) {
					Contact c = mContactHash.get(n.getAddress());
					if (c != null) {
						logger.debug("update contact--------------------->>>1>>"+c);
						synchronized (c) {
							c.mContact = n.mContact;
							c.mIconUrl = n.mIconUrl;
							c.mType = n.mType;
							c.mAcceptMsg = n.mAcceptMsg;
						}
						logger.debug("update contact--------------------->>>2>>"+c);
						HashSet<UpdateListener> iterator;
						synchronized (mListeners) {
							iterator = (HashSet<UpdateListener>) mListeners.clone();
						}
						for (UpdateListener l : iterator) {
							l.onUpdate(c);
						}
					}
				}
			}
		}
		
		/**
		 * Returns null when the query gives no cursor or no row; the finally block closes the
		 * cursor on the return path too.
		 */
		public Contact getContactInfo(final long id){
			Uri uri = ContentUris.withAppendedId(AppDatas.CONTENT_CONTACT_URI, id);
			Cursor c = mContext.getContentResolver().query(uri,
					PROJECTION_CONTACT, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						Contact contact = new Contact();
						// Indexes follow PROJECTION_CONTACT, which has no info or refresh_time
						// column, so mInfo and mRefreshTime stay unset on loaded contacts.
						contact.mId = c.getLong(0);
						contact.mAddress = c.getString(1);
						contact.mContact = c.getString(2);
						contact.mType = c.getInt(3);
						contact.mIconUrl = c.getString(4);
						// Only the stored value 1 counts as accepting messages.
						contact.mAcceptMsg = c.getInt(5) == 1;
						return contact;
					}
				} finally {
					c.close();
					c = null;
				}
			}
			return null;
		}
		
		public void updateContact(final Contact contact){
			ContentValues values = new ContentValues();
			values.put("contact", contact.getContact());
			values.put("icon_url", contact.getIconUrl());
			values.put("info", contact.getInfo());
			values.put("type", contact.getType());
			// Rows are matched by address, not id; accept_msg is not written by this update.
			String selection = "address=?";
			String[] selectionArgs = new String[]{contact.getAddress()};
			mContext.getContentResolver().update(AppDatas.CONTENT_CONTACT_URI, values, selection, selectionArgs);
			Contact c = mContactHash.get(contact.getAddress());
			// If the address is not cached, c is null and neither the cache nor any listener is
			// touched.
			updateCacheContact(c);
		}
		
		/**
		 * 加载本地数据库中的简单数据
		 */
		public void loadSimpleData() {
			Cursor c = mContext.getContentResolver().query(AppDatas.CONTENT_CONTACT_URI,
					PROJECTION_CONTACT, null, null, null);

			// A later row with the same address overwrites the earlier one in the map.
			while (c.moveToNext()) {
				Contact contact = new Contact();
				contact.mId = c.getLong(0);
				contact.mAddress = c.getString(1);
				contact.mContact = c.getString(2);
				contact.mType = c.getInt(3);
				contact.mIconUrl = c.getString(4);
				contact.mAcceptMsg = c.getInt(5) == 1;
				logger.debug("缓存记录：------->"+contact.mAddress+",contact="+contact);
				mContactHash.put(contact.mAddress, contact);
			}
			c.close();
		}

		/**
		 * 增加一个联系人，写入数据库并放入缓存
		 * 
		 * @param address
		 * @param name
		 * @return
		 */
		public Contact addContact(final String address,final String name, final int type,final String iconUrl) {
			Contact contact = new Contact();
			contact.mAddress = address;
			contact.mContact = name;
			// New contacts always accept messages and start with refresh time 0.
			contact.mAcceptMsg = true;
			contact.mIconUrl = iconUrl;
			contact.mType = type;
			contact.mRefreshTime = 0;
			ContentValues values = new ContentValues();
			values.put("address", contact.mAddress);
			values.put("contact", contact.mContact);
			values.put("refresh_time",
					contact.mRefreshTime);
			logger.debug("++++++++++++++++++++++++++="+contact.mContact);
			values.put("accept_msg",
					contact.mAcceptMsg ? 1 : 0);
			values.put("type", contact.mType);
			// icon_url is left out when empty, so the column keeps the database default.
			if (!TextUtils.isEmpty(iconUrl)) {
				values.put("icon_url",
						contact.mIconUrl);
			}

			logger.debug("values==="+values);
			Uri contentUri = mContext.getContentResolver().insert(
					AppDatas.CONTENT_CONTACT_URI, values);
			// The id comes from the URI returned by the provider, so the cached object can later
			// be reloaded by id.
			long id = ContentUris.parseId(contentUri);
			contact.mId = id;
			logger.debug("新增contact==="+contact);
			logger.debug("新增缓存记录-----"+contact.mAddress+",contact="+contact);
			// Replaces any cached entry with the same address; callers still holding the old
			// object will not see later refreshes.
			mContactHash.put(contact.mAddress, contact);
			return contact;
		}

		/**
		 * 辅助调试的Dump方法
		 */
		public void dump() {
			logger.debug("dump[" + this.mContactHash + "]");
		}

		/**
		 * 简单任务处理类
		 */
		private static class TaskStack {
			/**
			 * First-in first-out despite the class name: push appends and the worker removes index
			 * 0.
			 */
			private final ArrayList<Runnable> mThingsToLoad = new ArrayList<Runnable>();

			Thread mWorkerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						Runnable r = null;

						synchronized (mThingsToLoad) {
							// The worker sleeps while the list is empty; re-checking the size
							// after wait covers wakeups with nothing queued, including interrupts,
							// which are swallowed.
							if (mThingsToLoad.size() == 0) {
								try {
									mThingsToLoad.wait();
								} catch (InterruptedException e) {
								}
							}
							if (mThingsToLoad.size() > 0) {
								r = mThingsToLoad.remove(0);
							}
						}
						if (r != null) {
							// Runs outside the lock so push is not blocked while a task queries
							// the provider.
							r.run();
						}
					}
				}
			});

			public TaskStack() {
				// The thread starts at construction and loops forever; there is one per
				// ContactCache, and init creates only one ContactCache.
				mWorkerThread.start();
			}

			public void push(Runnable r) {
				synchronized (mThingsToLoad) {
					mThingsToLoad.add(r);
					mThingsToLoad.notify();
				}
			}
		}
	}

	/**
	 * By numeric value: hospital 10000–99999, service team 1000000–9999999, personal 10000000 and
	 * up; values below 10000 or from 100000 to 999999 match no type.
	 */
	private static long MIN_PERSONAL_ADDRESS = 10000000;
	private static long MIN_HOSPITAL_ADDRESS = 10000;
	private static long MAX_HOSPITAL_ADDRESS = 99999;
	private static long MIN_SERVICE_TEAM_ADDRESS = 1000000;
	private static long MAX_SERVICE_TEAM_ADDRESS = 9999999;
	private static ContactCache sContactCache;

}
