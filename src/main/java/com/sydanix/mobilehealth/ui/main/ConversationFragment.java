/*
 * Shows the signed-in user's conversations, loaded with a CursorLoader from the conversation
 * content provider and filtered to the user's IM account. Each loaded cursor feeds a swipe adapter
 * whose rows show name, unread badge, snippet, date and avatar; a tap opens the message screen and
 * a swipe reveals a delete button. Contact updates and refreshLog both post a loader restart on
 * mHandler, and broadcast receivers for message, refresh and connection-status actions stay
 * registered while the view exists. Avatars without a URL are fetched from the server, with
 * mFetchAddressCash holding addresses whose request is pending, while mEditingSwipeLayout
 * remembers the one row left swiped open so the next touch can close it.
 */
package com.sydanix.mobilehealth.ui.main;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.CursorSwipeAdapter;
import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.broadcast.RefreshConversationReceiver;
import com.sydanix.mobilehealth.broadcast.XmppConnStatusReceiver;
import com.sydanix.mobilehealth.data.Contact;
import com.sydanix.mobilehealth.data.Message;
import com.sydanix.mobilehealth.data.Threads;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.ui.base.UserLogFragment;
import com.sydanix.mobilehealth.ui.message.FaceHandler;
import com.sydanix.mobilehealth.ui.message.MessageActivity;
import com.sydanix.mobilehealth.util.DateUtil;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.xmpp.XmppConnectionManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Contact.UpdateListener so Contact can report changed contacts through onUpdate, and
 * UserLogFragment, whose refreshLog reloads the list.
 */
public class ConversationFragment extends ListFragment implements
		Contact.UpdateListener, UserLogFragment {
	
	private static final Log logger = LogFactory
			.getLog(ConversationFragment.class);
	
	// 系统通知对应的flag
	private static final int CONV_FLAG_SYS_NOTICE = 0;
	// 医院通知对应的flag
	private static final int CONV_FLAG_HOSPITALS = 1;
	
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayImageOptions;// 显示图片的配置
	private ConvDataLoaderListener mConvDataLoaderListener;
	private ConvSwipeAdapter mConvSwipeAdapter;
	private Handler mHandler;
	private XmppConnStatusReceiver mXmppConnStatusReceiver;
	private RefreshConversationReceiver mRefreshConversationReceiver;
	/**
	 * Addresses whose contact-info request is in flight; bindView checks it so a row rebound while
	 * scrolling does not send a second request for the same address, and a successful response
	 * removes the address again.
	 */
	private Set<String> mFetchAddressCash;

	/**
	 * The row whose delete button is swiped open, or null; ConvSwipeListener sets and clears it,
	 * and both touch listeners and the delete click close it first.
	 */
	private SwipeLayout mEditingSwipeLayout;
	
	public ConversationFragment() {
		super();
		mImageLoader = ImageLoader.getInstance();
		// A Handler made with no argument attaches to the Looper of the thread that constructs the
		// fragment, so the runnables posted by refreshLog and refreshConv run on that thread.
		mHandler = new Handler();
		mFetchAddressCash = new HashSet<String>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_conversation, null);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Avatars use the launcher icon when the URI is empty or loading fails, cache on disc and
		// draw through CircleDisplayer; bindView reuses these options for every row.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_launcher)
				.showImageOnFail(R.mipmap.ic_launcher)
				.cacheOnDisc()
				.displayer(new CircleDisplayer()).build();
		// Added here and removed in onDestroyView, so Contact updates arrive only while the view
		// exists.
		Contact.addListener(this);
		
		View emptyView = getView().findViewById(android.R.id.empty);
		getListView().setEmptyView(emptyView);
		mConvDataLoaderListener = new ConvDataLoaderListener();
		// Uses the activity's LoaderManager, so the loader is keyed by id 11 on the activity;
		// initLoader reuses an existing loader with that id instead of creating a new one.
		getActivity().getSupportLoaderManager().initLoader(ConvDataLoaderListener.ITEM_LOAD_CONVERSATION,
				null, mConvDataLoaderListener);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Cursor c = (Cursor) getListView().getAdapter().getItem(
						position);
				// The combined organisation thread opens OrgConversationActivity with no extras;
				// any other thread opens MessageActivity with thread_id, address and contact as
				// extras.
				long threadId = c.getLong(ConvDataLoaderListener.INDEX);
				String address = c.getString(ConvDataLoaderListener.ADDRESS_INDEX);
				String contact = c.getString(ConvDataLoaderListener.CONTACT_INDEX);
				
				// 机构会话的固定ID
				if (threadId == Threads.THREAD_ID_ORG_COMBINE) {
					// 组织管理界面
					Intent intent = new Intent(getActivity(), OrgConversationActivity.class);
					startActivity(intent);
					
				} else {
					Intent intent = new Intent(getActivity(), MessageActivity.class);
					intent.putExtra("thread_id", threadId);
					intent.putExtra("address", address);
					intent.putExtra("contact", contact);
					startActivity(intent);
				}
			}
		});
		
		// 绑定广播接收器
		bindReceiver();
		
		// 初始化连接状态
		boolean isConnected = XmppConnectionManager.getInstance().isConnected(getActivity());
		View mConnStatusView = getView().findViewById(R.id.tip_conn_status_v);
		// The banner is shown only while the connection manager reports no XMPP connection at this
		// moment.
		mConnStatusView.setVisibility(isConnected ? View.GONE : View.VISIBLE);
		
		getListView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A down event anywhere on the list while a row is open closes that row and
				// returns true, consuming the touch so it does not also act as an item click; with
				// no open row it returns false and normal handling goes on.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (mEditingSwipeLayout != null) {
						mEditingSwipeLayout.close();
						mEditingSwipeLayout = null;
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public void onDestroyView() {
		// unBindReceiver pairs with bindReceiver from onActivityCreated, so each receiver is
		// unregistered exactly once per created view.
		super.onDestroyView();
		// 解绑广播接收器
		unBindReceiver();
		Contact.removeListener(this);
		logger.debug("ConversationFragment onDestroyView....");
	}
	
	/**
     * 绑定广播接收器
     */
	private void bindReceiver() {
		// 注册消息广播接收器
		mRefreshConversationReceiver = new RefreshConversationReceiver(this);
		// The message-receive, conversation-refresh and message-send actions share one receiver.
		IntentFilter refreshConversationFilter = new IntentFilter();
		refreshConversationFilter.addAction("A.BROADCAST.DATA.MESSAGE.RECEIVE_MSG");
		refreshConversationFilter.addAction("A.BROADCAST.DATA.CONVERSATION.REFRESH");
		refreshConversationFilter.addAction("A.BROADCAST.DATA.MESSAGE.SEND_MSG");
		getActivity().registerReceiver(mRefreshConversationReceiver, refreshConversationFilter);
		
		// 注册用于显示连接状态的广播接收器
		mXmppConnStatusReceiver = new XmppConnStatusReceiver(this);
		IntentFilter mXmppConnStatusFilter = new IntentFilter();
		mXmppConnStatusFilter.addAction("A.BROADCAST.STATUS.XMPP_CONNECTION_STATUS");
		getActivity().registerReceiver(mXmppConnStatusReceiver, mXmppConnStatusFilter);
    }
	
    /**
     * 解绑广播接收器
     */
    private void unBindReceiver() {
    	// Both receivers were registered on the activity, so they must be unregistered on that
    	// same activity.
    	getActivity().unregisterReceiver(mRefreshConversationReceiver);
    	getActivity().unregisterReceiver(mXmppConnStatusReceiver);
    }
    
	@Override
	public void refreshLog() {
		if (mHandler != null) {
			// The reload is posted rather than run inline, so it runs on mHandler's thread
			// whichever thread calls refreshLog.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						logger.debug("refreshLog.restartLoader... ");
						// restartLoader drops the current loader and calls onCreateLoader again,
						// which rereads the IM account and the rows; if it throws
						// NullPointerException, initLoader is tried instead.
						getActivity().getSupportLoaderManager().restartLoader(ConvDataLoaderListener.ITEM_LOAD_CONVERSATION,
								null, mConvDataLoaderListener);
					} catch (NullPointerException e) {
						logger.debug("refreshLog.initLoader... ");
						getActivity().getSupportLoaderManager().initLoader(ConvDataLoaderListener.ITEM_LOAD_CONVERSATION,
								null, mConvDataLoaderListener);
					}
					UserInfo userInfo = UserInfo.getUserInfo(getActivity());
					// With no IM account onCreateLoader returns null, so the adapter's cursor is
					// set to null and the list empties instead of keeping earlier rows.
					if (TextUtils.isEmpty(userInfo.getIm())) {
						if (mConvSwipeAdapter != null) {
							logger.debug("mConvSwipeAdapter.swapCursor(null)");
							mConvSwipeAdapter.swapCursor(null);
						}
					}
				}
			});
		}
	}
	
	/**
	 * 刷新会话列表
	 */
	public void refreshConv() {
		// Same steps as refreshLog; onUpdate calls it whenever a contact changes.
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						logger.debug("refreshConv.restartLoader... ");
						getActivity().getSupportLoaderManager().restartLoader(ConvDataLoaderListener.ITEM_LOAD_CONVERSATION,
								null, mConvDataLoaderListener);
					} catch (NullPointerException e) {
						logger.debug("refreshConv.initLoader... ");
						getActivity().getSupportLoaderManager().initLoader(ConvDataLoaderListener.ITEM_LOAD_CONVERSATION,
								null, mConvDataLoaderListener);
					}
					UserInfo userInfo = UserInfo.getUserInfo(getActivity());
					if (TextUtils.isEmpty(userInfo.getIm())) {
						if (mConvSwipeAdapter != null) {
							logger.debug("mConvSwipeAdapter.swapCursor(null)");
							mConvSwipeAdapter.swapCursor(null);
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onUpdate(Contact updated) {
		// Any contact update reloads the whole list, whichever contact changed, so new names and
		// icon URLs reach the rows.
		logger.debug("updated========" + updated);
		refreshConv();
	}
	
	
	// 会话的装载监听
	private class ConvDataLoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {

		public final static int ITEM_LOAD_CONVERSATION = 11;
		
		/**
		 * These indices must follow the projection order: _id 0, address 2, contact 3, snippet 4,
		 * last_date 5, unread 6, last_type 8, flag 9; type (1) and error (7) are loaded but not
		 * read here. Reordering the projection means updating them.
		 */
		private static final int INDEX = 0;
		private static final int ADDRESS_INDEX = 2;
		private static final int CONTACT_INDEX = 3;
		private static final int SNIPPET_INDEX = 4;
		private static final int LAST_DATE_INDEX = 5;
		private static final int UNREAD_INDEX = 6;
		private static final int LAST_TYPE_INDEX = 8;// 最后的消息类型索引
		private static final int FLAG_INDEX = 9;// 会话标示
		
		private final Uri uri = AppDatas.CONTENT_CONVERSATION_URI;
		private String[] projection = new String[] {
				"_id",
				"type",
				"address",
				"contact",
				"snippet",
				"last_date",
				"unread",
				"error",
				"last_type",
				"flag"
		};
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			logger.debug("ConvDataLoaderListener onCreateLoader.........1");
			// A loader is created only for id 11 and only when the user has an IM account; rows
			// are limited to those whose self column equals that account. Any other case returns
			// null.
			if (ITEM_LOAD_CONVERSATION == id) {
				logger.debug("ConvDataLoaderListener onCreateLoader.........2");
				UserInfo userInfo = UserInfo.getUserInfo(getActivity());
				if (!TextUtils.isEmpty(userInfo.getIm())) {
					logger.debug("ConvDataLoaderListener onCreateLoader.........im=" + userInfo.getIm());
					String selection = "self=?";
					String[] selectionArgs = new String[]{userInfo.getIm()};
					return new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, "NULL");
				}
	        }
			return null;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// The first result creates the adapter and attaches it to the list; later results only
			// swap the cursor into the existing adapter.
			if (mConvSwipeAdapter == null) {
				logger.debug("ConvDataLoaderListener onLoadFinished...1");
				mConvSwipeAdapter = new ConvSwipeAdapter(getActivity(), cursor, true);
				getListView().setAdapter(mConvSwipeAdapter);
			} else {
				logger.debug("ConvDataLoaderListener onLoadFinished...2");
				mConvSwipeAdapter.swapCursor(cursor);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// On reset the adapter lets go of the old cursor so it no longer reads from a cursor
			// the loader is releasing.
			if (mConvSwipeAdapter != null) {
				logger.debug("ConvDataLoaderListener onLoaderReset...0");
				mConvSwipeAdapter.swapCursor(null);
			}
		}
		
	}
	
	private class ConvSwipeAdapter extends CursorSwipeAdapter {

		private LayoutInflater mLayoutInflater;
		private SimpleImageLoadingListener mSimpleImageLoadingListener;
		
		protected ConvSwipeAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public void closeAllItems() { }

		@Override
		public int getSwipeLayoutResourceId(int position) {
			// Tells the swipe adapter which child of each row is the SwipeLayout.
			return R.id.swipe;
		}

		@Override
		public void bindView(final View convertView, Context context, Cursor cursor) {
			ImageView iconIv = (ImageView) convertView.findViewById(R.id.icon);
			TextView unreadTv = (TextView) convertView.findViewById(R.id.unread);
			TextView titleTv = (TextView) convertView.findViewById(R.id.tv_title);
			TextView dateTv = (TextView) convertView.findViewById(R.id.tv_date);
			TextView snippetTv = (TextView) convertView.findViewById(R.id.tv_snippet);

			// Example: unread 0 hides the badge, 7 shows "7", and 100 or more shows "1+".
			int unread = cursor.getInt(ConvDataLoaderListener.UNREAD_INDEX);
			unreadTv.setText(unread >= 100 ? "1+" : (unread + ""));
			unreadTv.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
			
			titleTv.setText(cursor.getString(ConvDataLoaderListener.CONTACT_INDEX));
			
			// The type of the last message decides how the stored snippet body is turned into
			// display text in parseSnippet.
			int type = cursor.getInt(ConvDataLoaderListener.LAST_TYPE_INDEX);
			String body = cursor.getString(ConvDataLoaderListener.SNIPPET_INDEX);
			String snippet = parseSnippet(body, type);
			
			SpannableStringBuilder sb = FaceHandler.staticHandler(mContext, snippetTv, snippet);
			snippetTv.setText(sb);
			
			dateTv.setText(DateUtil.getDateText(context, cursor.getLong(ConvDataLoaderListener.LAST_DATE_INDEX)));
					
			// 加载头像
			logger.debug(",cursor.getString(2)=" + cursor.getString(ConvDataLoaderListener.ADDRESS_INDEX));
			// The contact is looked up by the row's address and may be null; then an ordinary row
			// gets no avatar work.
			Contact contact = Contact.get(cursor.getString(ConvDataLoaderListener.ADDRESS_INDEX));
			logger.debug("contact=" + contact);
			
			int flag = cursor.getInt(ConvDataLoaderListener.FLAG_INDEX);
			// Flag 0 (system notice) and flag 1 (hospital) rows always show fixed local images;
			// other flags use the contact's avatar.
			if (flag == CONV_FLAG_SYS_NOTICE) {
				// 加载本地图片
				mImageLoader.displayImage("drawable://2130903320", 
						iconIv, mDisplayImageOptions);
			} else if (flag == CONV_FLAG_HOSPITALS) {
				// 加载本地图片
				mImageLoader.displayImage("drawable://2130903247",
						iconIv, mDisplayImageOptions);
			} else {
				// 负责联系人的头像加载
				if (contact != null) {
					String iconTag;
					// The R.id.icon tag holds the URL last requested for this row view, or "" for
					// a fresh view. Example: tag "A" with icon URL "A" skips the reload; URL "B"
					// loads B and retags the view "B".
					if (convertView.getTag(R.id.icon) == null) {
						iconTag = "";
					} else {
						iconTag = convertView.getTag(R.id.icon).toString();
					}
					
					if (!TextUtils.isEmpty(contact.getIconUrl())) {
						if (!iconTag.equals(contact.getIconUrl())) {
							mImageLoader.displayImage(contact.getIconUrl(), iconIv,
									mDisplayImageOptions, mSimpleImageLoadingListener);
							convertView.setTag(R.id.icon, contact.getIconUrl());
						}
					} else {
						// 缓存未命中，进行加载
						if (!mFetchAddressCash.contains(contact.getAddress())) {
							mFetchAddressCash.add(contact.getAddress());
	
							// 定义post参数
							Map<String, Object> param = new HashMap<String, Object>();
							param.put("address", contact.getAddress());
							JsonObjectPostRequest request = new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_CONTACT_BASIC_INFO,
									param, new FetchContactInfoResponseListener());
							Netroid.addRequest(request);
						}
					}
				}
			}
	
			// Set on every bind, so a recycled row's delete button acts on the thread currently
			// shown.
			convertView.setTag(R.id.thread_id, cursor.getLong(ConvDataLoaderListener.INDEX));
		}
		
		/**
		 * 解析文本内容
		 */
		private String parseSnippet(String body, int type) {
			// A null body gives an empty snippet before any type is checked.
			if (body == null) {
				return "";
			}
			String snippet = null;
			// Type 5 starts from "", so a failed parse or an empty article list shows "" rather
			// than the raw body; failed parses for types 10 and 11 also give "".
			if (type == 5) {
				snippet = "";
				try {
					Message.Articles articles = Message.Articles.newInstance(body);
					if (articles.size() > 0) {
						snippet = articles.getItems().get(0).getTitle();
					} else {
						snippet = "";
					}
				} catch (Exception e) {}
			} else if (type == 1) {
				snippet = getString(R.string.image);
			} else if (type == 2) {
				snippet = getString(R.string.voice);
			} else if (type == 10) {
				try {
					Message.NotifyMsg notify = Message.NotifyMsg.newInstance(body);
					snippet = notify.getTitle();
				} catch (JSONException e) {
					logger.error(e);
					snippet = "";
				}
			} else if (type == 9) {
				snippet = getString(R.string.topic_consult);
			} else if (type == 11) {
				try {
					Message.NoticeMsg noticeMsg = Message.NoticeMsg.newInstance(body);
					snippet = noticeMsg.getTitle();
				} catch (JSONException e) {
					logger.error(e);
					snippet = "";
				}
			}
			// Types not handled above leave snippet null and show the raw body; a parsed message
			// whose title is null also falls back to the body.
			if (snippet == null) {
				snippet = body;
			}
			return snippet;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// 构造item布局
			View view = mLayoutInflater.inflate(R.layout.item_conversation, parent, false);
			Button delBtn = (Button) view.findViewById(R.id.btn_delete);
			// The listener keeps the row view and reads its thread-id tag at click time, so it
			// follows whatever thread the row was last bound to.
			delBtn.setOnClickListener(new DelConvListener(view));
			
			// The item layout's root must be a SwipeLayout, or this cast throws
			// ClassCastException.
			SwipeLayout mSwipeLayout = (SwipeLayout) view;
			mSwipeLayout.addSwipeListener(new ConvSwipeListener());
			mSwipeLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// A down on a different row than the open one closes the open row and
						// consumes the touch; a down on the open row itself passes through so its
						// delete button still works.
						if (v != mEditingSwipeLayout 
								&& mEditingSwipeLayout != null) {
							mEditingSwipeLayout.close();
							mEditingSwipeLayout = null;
							return true;
						}
					}
					return false;
				}
			});
			return view;
		}
		
		private class ConvSwipeListener implements SwipeLayout.SwipeListener {

			@Override
			public void onClose(SwipeLayout layout) {
				// Clearing on close keeps the list's touch listener from closing a row that is
				// already shut.
				mEditingSwipeLayout = null;
			}

			@Override
			public void onHandRelease(SwipeLayout layout, float xvel, float yvel) { }

			@Override
			public void onOpen(SwipeLayout layout) {
				// Only one open row is remembered; opening another replaces it.
				mEditingSwipeLayout = layout;
			}

			@Override
			public void onStartClose(SwipeLayout layout) {
				
			}

			@Override
			public void onStartOpen(SwipeLayout layout) { }

			@Override
			public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) { }
		}
		
		private class DelConvListener implements View.OnClickListener {

			private View mConvItemView;
			
			public DelConvListener(View view) {
				mConvItemView = view;
			}
			
			@Override
			public void onClick(View view) {
				// The open row is closed before deleting so no stale open row is left.
				if (mEditingSwipeLayout != null) {
					mEditingSwipeLayout.close();
					mEditingSwipeLayout = null;
				}
				
				long threadId = (Long) mConvItemView.getTag(R.id.thread_id);
				// Negative thread ids cannot be deleted and only trigger a toast.
				if (threadId < 0) {
					ToastUtil.toast(getActivity(), "无法删除该会话！");
				} else {
					// 判断该会话是不是为咨询类会话并未结束
					Threads threads = Threads.getThread(getActivity(), threadId);
					// Env 1 with topic status 1 marks a consultation not yet ended, which blocks
					// the delete.
					if (threads.getEnv() == 1 && threads.getTopicStatus() == 1) {
						ToastUtil.toast(getActivity(), "您尚未结束咨询，无法删除该会话！");
					} else {
						// Deletes one thread through the provider by appending its id to the
						// conversation URI.
						Uri threadUri = ContentUris.withAppendedId(AppDatas.CONTENT_CONVERSATION_URI, threadId);
						getActivity().getContentResolver().delete(threadUri, null, null);
						ToastUtil.toast(getActivity(), "删除成功！");
					}
				}
			}
		}
	}
	
	private class FetchContactInfoResponseListener extends BasicResponseListener<JSONObject> {

		@Override
		public void onPreExecute() { }

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A response with success false is ignored; a missing key throws JSONException,
				// which is caught and logged, and the address stays in mFetchAddressCash.
				boolean success = response.getBoolean("success");
				if (success) {
					JSONObject contactJson = response.getJSONObject("data");
					Contact c = new Contact();
					c.setAddress(contactJson.getString("address"));
					c.setType(contactJson.getInt("type"));
					c.setContact(contactJson.getString("name"));
					c.setIconUrl(contactJson.getString("iconUrl"));
					if (TextUtils.isEmpty(c.getIconUrl())) {
						// An empty icon URL becomes "about:blank", so the stored contact has a
						// non-empty URL and bindView passes that URI to the image loader instead
						// of requesting the info again.
						c.setIconUrl("about:blank");
					}
					c.setInfo(contactJson.getString("info"));
					
					logger.debug("----------->" + c);
					// The fetched contact is passed to Contact.updateContact; this fragment, as a
					// registered listener, reloads the list in onUpdate when Contact notifies it.
					Contact.updateContact(c);
					
					// Removal uses the address from the response data, which frees that address
					// for another request if its icon URL is still missing.
					mFetchAddressCash.remove(c.getAddress());
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		@Override
		public void onError(NetroidError error) {
			// Errors go only to BasicResponseListener, so the address stays in mFetchAddressCash
			// and bindView sends no new request for it while this fragment lives.
			super.onError(error);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		logger.debug("ConversationFragment onDestroy...");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Page timing for analytics starts here and ends in onPause, so the two calls must stay
		// paired.
		MobclickAgent.onPageStart("ConversationFragment");
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd("ConversationFragment");
	}
}
