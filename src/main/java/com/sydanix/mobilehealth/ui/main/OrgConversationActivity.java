/*
 * Shows the organisation conversation threads from a content provider in a list of swipeable rows,
 * opening a thread's messages on tap and deleting a thread from a button revealed by swiping. A
 * CursorLoader queries the provider, and onLoadFinished hands each new cursor to the adapter,
 * whose bindView fills every row from the column indices defined in ConvDataLoaderListener. The
 * field mEditingSwipeLayout is shared by the swipe listener, the touch listeners and the delete
 * button so that at most one row stays open. refreshConv reruns the query, and onResume/onPause
 * report page start and end to the analytics agent.
 */
package com.sydanix.mobilehealth.ui.main;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.CursorSwipeAdapter;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Contact;
import com.sydanix.mobilehealth.data.Message;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.message.MessageActivity;
import com.sydanix.mobilehealth.util.DateUtil;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;

public class OrgConversationActivity extends BaseActivity implements
		Contact.UpdateListener {

	private ListView mListView;
	private DisplayImageOptions mDisplayImageOptions;
	private ConvSwipeAdapter mConvSwipeAdapter;
	private ConvDataLoaderListener mConvDataLoaderListener;
	/**
	 * The row currently swiped open, or null; set in ConvSwipeListener.onOpen and cleared on
	 * close, on a touch elsewhere and on delete.
	 */
	private SwipeLayout mEditingSwipeLayout;
	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper.
	 */
	private Handler mHandler = new Handler();
	private ImageLoader mImageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_org_conversation);
		setTitle(R.string.title_org_msg);
		initView();
	}

	private void initView() {
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_launcher)
				.showImageOnFail(R.mipmap.ic_launcher).cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(5)).build();
		mListView = (ListView) findViewById(android.R.id.list);
		// Paired with removeListener in onDestroy so the static listener list does not keep this
		// activity after it is gone.
		Contact.addListener(this);
		mConvDataLoaderListener = new ConvDataLoaderListener();
		// The first load result creates the adapter in onLoadFinished, so the list has no adapter
		// until then.
		getSupportLoaderManager().initLoader(
				ConvDataLoaderListener.ITEM_LOAD_CONVERSATION, null,
				mConvDataLoaderListener);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Cursor c = (Cursor) mListView.getAdapter().getItem(position);
				long threadId = c.getLong(ConvDataLoaderListener.THREAD_ID);
				// Index 1 and 2 match ADDRESS and CONTACT in the loader projection.
				String address = c.getString(1);// address
				String contact = c.getString(2);// contact
				Intent intent = new Intent(OrgConversationActivity.this,
						MessageActivity.class);
				intent.putExtra("thread_id", threadId);
				intent.putExtra("address", address);
				intent.putExtra("contact", contact);
				startActivity(intent);
			}
		});
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				// A press anywhere in the list while a row is open only closes that row; returning
				// true consumes the press so it does not also become an item click.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
						&& mEditingSwipeLayout != null) {
					mEditingSwipeLayout.close();
					mEditingSwipeLayout = null;
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Contact.removeListener(this);
	}

	@Override
	public void onUpdate(Contact updated) {

	}

	/**
	 * Can be called from any thread: posting defers restartLoader to the Handler's main-thread
	 * looper, and the restart makes onLoadFinished deliver a fresh cursor.
	 */
	public void refreshConv() {
		if (mHandler != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					getSupportLoaderManager().restartLoader(
							ConvDataLoaderListener.ITEM_LOAD_CONVERSATION,
							null, mConvDataLoaderListener);
				}
			});
		}
	}

	private class ConvSwipeAdapter extends CursorSwipeAdapter {
		private LayoutInflater mLayoutInflater;
		private SimpleImageLoadingListener mSimpleImageLoadingListener;

		protected ConvSwipeAdapter(Context context, Cursor c,
				boolean autoRequery) {
			super(context, c, autoRequery);
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageView iconIv = (ImageView) view.findViewById(R.id.icon);
			TextView unreadTv = (TextView) view.findViewById(R.id.unread);
			TextView titleTv = (TextView) view.findViewById(R.id.tv_title);
			TextView dateTv = (TextView) view.findViewById(R.id.tv_date);
			TextView snippetTv = (TextView) view.findViewById(R.id.tv_snippet);

			// Counts of 100 or more show "1+", so 150 gives "1+", 7 gives "7", and 0 hides the
			// badge.
			int unread = cursor.getInt(ConvDataLoaderListener.UNREAD);
			unreadTv.setText(unread >= 100 ? "1+" : (unread + ""));
			unreadTv.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);

			titleTv.setText(cursor.getString(ConvDataLoaderListener.CONTACT));

			int type = cursor.getInt(ConvDataLoaderListener.TYPE);
			String body = cursor.getString(ConvDataLoaderListener.SNIPPET);
			String snippet = parseSnippet(body, type);
			snippetTv.setText(snippet);

			dateTv.setText(DateUtil.getDateText(context,
					cursor.getLong(ConvDataLoaderListener.CONV_DATE)));

			logger.debug(",cursor.getString(1)="+cursor.getString(1));
			// The contact is looked up by the thread's address, and its icon is only loaded when
			// it has a non-empty icon URL.
			Contact contact = Contact.get(cursor
					.getString(ConvDataLoaderListener.ADDRESS));
			logger.debug("contact=" + contact);
			logger.debug("_id="
					+ cursor.getInt(ConvDataLoaderListener.THREAD_ID)
					+ ",address="
					+ cursor.getString(ConvDataLoaderListener.ADDRESS)
					+ ",contact="
					+ cursor.getString(ConvDataLoaderListener.CONTACT));
			if (contact != null) {
				String cachedUrl = view.getTag(R.id.thread_id) == null ? ""
						: view.getTag(R.id.thread_id).toString();
				if (!TextUtils.isEmpty(contact.getIconUrl())
						&& !cachedUrl.equals(contact.getIconUrl())) {
					mImageLoader.displayImage(contact.getIconUrl(), iconIv,
							mDisplayImageOptions, mSimpleImageLoadingListener);
					view.setTag(R.id.icon, contact.getIconUrl());
				}
			}
			// DelConvListener reads this tag back as a Long to know which thread to delete, so
			// each bound row carries its current thread id.
			view.setTag(R.id.thread_id,
					cursor.getLong(ConvDataLoaderListener.THREAD_ID));
		}

		// Types: 5 article, 1 image, 2 voice, 10 notification, 11 notice; others show the body as is
		private String parseSnippet(String body, int type) {
			String snippet;
			if (body == null) {
				snippet = "";
			} else {
				// Starting from null lets any type not handled below fall through to the raw body
				// at the end.
				snippet = null;
				if (type == 5) {
					snippet = "";
					// A body that fails to parse leaves the snippet as "", not the raw body.
					try {
						Message.Articles articles = Message.Articles
								.newInstance(body);
						if (articles.size() > 0) {
							snippet = articles.getItems().get(0).getTitle();
						} else {
							snippet = "";
						}
					} catch (Exception e) {
					}
				} else if (type == 1) {
					snippet = getString(R.string.image);
				} else if (type == 2) {
					snippet = getString(R.string.voice);
				} else if (type == 10) {
					try {
						Message.NotifyMsg notifyMsg = Message.NotifyMsg
								.newInstance(body);
						snippet = notifyMsg.getTitle();
					} catch (JSONException e1) {
						logger.error(e1);
						snippet = "";
					}
				} else if (type == 11) {
					// A notice shows its title, as in ConversationFragment.
					try {
						snippet = Message.NoticeMsg.newInstance(body).getTitle();
					} catch (JSONException e1) {
						snippet = "";
					}
				}
				// A type with no branch, say 3, shows body unchanged, while a null body always
				// yields "".
				snippet = snippet == null ? body : snippet;
			}
			return snippet;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mLayoutInflater.inflate(R.layout.item_conversation,
					parent, false);
			Button delBtn = (Button) view.findViewById(R.id.btn_delete);
			// Each inflated row gets its own delete and swipe listeners once; rebinding a recycled
			// row only changes its tag, not these listeners.
			delBtn.setOnClickListener(new DelConvListener(view));
			SwipeLayout mSwipeLayout = (SwipeLayout) view;
			mSwipeLayout.addSwipeListener(new ConvSwipeListener());
			mSwipeLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent motionEvent) {
					// A press on a different row while one is open closes the open row and is
					// consumed; pressing the open row itself passes through.
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
							&& v != mEditingSwipeLayout
							&& mEditingSwipeLayout != null) {
						mEditingSwipeLayout.close();
						mEditingSwipeLayout = null;
						return true;
					}
					return false;
				}
			});
			return view;
		}

		@Override
		public void closeAllItems() {
		}

		@Override
		public int getSwipeLayoutResourceId(int postion) {
			return R.id.swipe;
		}

		private class ConvSwipeListener implements SwipeLayout.SwipeListener {

			@Override
			public void onClose(SwipeLayout layout) {
				mEditingSwipeLayout = null;
			}

			@Override
			public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

			}

			@Override
			public void onOpen(SwipeLayout layout) {
				mEditingSwipeLayout = layout;
			}

			@Override
			public void onStartClose(SwipeLayout layout) {
			}

			@Override
			public void onStartOpen(SwipeLayout layout) {
			}

			@Override
			public void onUpdate(SwipeLayout layout, int leftOffset,
					int topOffset) {

			}
		}

		private class DelConvListener implements View.OnClickListener {

			private View mConvItemView;

			public DelConvListener(View view) {
				this.mConvItemView = view;
			}

			@Override
			public void onClick(View v) {
				// The open row is closed before deleting so mEditingSwipeLayout does not keep
				// pointing at a row whose thread is gone.
				if (mEditingSwipeLayout != null) {
					mEditingSwipeLayout.close();
					mEditingSwipeLayout = null;
				}
				// Relies on bindView having stored the thread id on this row; the unboxing cast
				// fails if the tag is missing.
				long threadId = (Long) mConvItemView.getTag(R.id.thread_id);
				Uri threadUri = ContentUris.withAppendedId(
						AppDatas.CONTENT_ORG_CONVERSATION_URI, threadId);
				// The list is not reloaded here; the visible rows change only when a new cursor
				// reaches onLoadFinished.
				getContentResolver().delete(threadUri, null, null);
				ToastUtil.toast(OrgConversationActivity.this, "删除成功！");
			}

		}
	}

	private class ConvDataLoaderListener implements
			LoaderManager.LoaderCallbacks<Cursor> {
		private final Uri uri = AppDatas.CONTENT_ORG_CONVERSATION_URI;
		/**
		 * Column order must match the index constants below; "error" at index 6 has no constant
		 * and is not read by bindView.
		 */
		private String[] projection = new String[] { "_id",
				"address", "contact",
				"snippet", "last_date",
				"unread", "error",
				"last_type" };

		/**
		 * Loader id used both by initLoader and by restartLoader in refreshConv.
		 */
		public static final int ITEM_LOAD_CONVERSATION = 0x0c;
		public static final int THREAD_ID = 0;
		public static final int ADDRESS = 1;
		public static final int CONTACT = 2;
		public static final int SNIPPET = 3;
		public static final int CONV_DATE = 4;
		public static final int UNREAD = 5;
		public static final int TYPE = 7;

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			switch (id) {
			case ITEM_LOAD_CONVERSATION:
				// Every other id yields null, so only ITEM_LOAD_CONVERSATION is supported.
				return new CursorLoader(OrgConversationActivity.this, uri,
						projection, null, null, "NULL");
			}
			return null;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// The first result creates the adapter and attaches it; later results swap the cursor,
			// and changeCursor closes the previous one.
			if (mConvSwipeAdapter == null) {
				mConvSwipeAdapter = new ConvSwipeAdapter(
						OrgConversationActivity.this, cursor, true);
				mListView.setAdapter(mConvSwipeAdapter);
			} else {
				mConvSwipeAdapter.changeCursor(cursor);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("OrgConversationActivity"); // 页面统计
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("OrgConversationActivity");
	}
}
