/*
 * Runs a chat screen for one service-team conversation, identified by the address and thread id in
 * the starting intent. Messages come from the app's message provider through a CursorLoader,
 * newest first, in pages that grow on each pull-down refresh, and MsgAdapter reverses them so the
 * oldest is on top. Typed text with inline face images, press-and-hold voice recordings and picked
 * pictures are each wrapped as a TeamText or TeamMedia body inside a Message and handed to
 * MsgService by intent. The voice touch listener shares the recording state in mRecording,
 * mMediaRecorder and mSampleStart with two handler runnables that refresh the volume meter and the
 * timer. All setup happens in initView, which registers the file transfer receiver before the
 * first load, because newView hands every image bubble to that receiver.
 */
package com.sydanix.mobilehealth.ui.message;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.broadcast.FileTransferProcessRceiver;
import com.sydanix.mobilehealth.data.Contact;
import com.sydanix.mobilehealth.data.Message;
import com.sydanix.mobilehealth.data.ServiceTeam;
import com.sydanix.mobilehealth.data.Threads;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.service.MsgService;
import com.sydanix.mobilehealth.task.ContactLoadService;
import com.sydanix.mobilehealth.ui.WebActivity;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.CashUtils;
import com.sydanix.mobilehealth.util.DateUtil;
import com.sydanix.mobilehealth.util.FileManager;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.widget.picturebrowser.PictureGroupActivity;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.sydanix.mobilehealth.xmpp.bean.team.TeamMedia;
import com.sydanix.mobilehealth.xmpp.bean.team.TeamText;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 服务团队
 * 
 */
public class ServiceTeamMessageActivity extends BaseActivity implements XListView.IXListViewListener {
	/**
	 * PARAM_ADDRESS and PARAM_THREAD_ID are read from the starting intent and are also used as
	 * keys in the loader argument bundle that loadMore builds.
	 */
	public static final String PARAM_SERVICE_TEAM = "serviceTeam";
	public static final String PARAM_ADDRESS = "address";
	public static final String PARAM_THREAD_ID = "thread_id";
	public static final String PARAM_CONTACT = "contact";
	private static final Log logger = LogFactory.getLog(MessageActivity.class);

	// 当前活动的会话的id
	public static long sThreadId = -1L;

	/**
	 * mDisplayImageOptions rounds message pictures with a corner radius of 10, and
	 * mDisplayIconImageOptions draws avatars through CircleDisplayer. Both fall back to the
	 * launcher icon for an empty or failed URI and cache on disk.
	 */
	private DisplayImageOptions mDisplayImageOptions;
	private DisplayImageOptions mDisplayIconImageOptions;

	private ImageLoader mImageLoader = ImageLoader.getInstance();

	private XListView mXListView;
	private Button mSendBtn;
	private EditText mContentEt;
	private View mPressVoice;
	private TextView mPressToSayTv;
	private TextView mVoiceTimeTv;
	private View mVoicePanel;
	private ImageButton mVoiceIb;
	private ImageButton mImgIb;
	private ImageButton mPhotoIb;
	private ImageButton mFaceIb;
	private View mFacePanel;
	private ViewPager mFaceViewPager;
	private LinearLayout mDots;
	private ImageView mVoiceDelIv;
	private ImageView mLeftVoiceIv;
	private ImageView mRightVoiceIv;
	private View mVolumePanel;

	// 代表传入的线程id
	private long mThreadId = -1L;

	/**
	 * Peer address from the intent. It becomes the address of every outgoing message and appears
	 * in the title.
	 */
	private String mAddress;

	private FileTransferProcessRceiver mFileTransferProcessRceiver;
	private MsgDataLoaderListener mMsgDataLoaderListener;
	private MsgAdapter mMsgAdapter;

	// 自己
	private UserInfo mUserInfo;

	// 联系人
	private Contact mContact;

	/**
	 * mJoinContact is the contact for the signed-in user's IM id, added if missing. mAskerContact
	 * points at the same object, so the asker and join fields of every outgoing team message both
	 * name the user.
	 */
	private Contact mJoinContact;
	private Contact mAskerContact;
	private ServiceTeam mServiceTeam;

	private static final int REQUEST_CODE_GET_IMAGE = 1000;
	private static final String PARAM_START = "start";
	private static final String PARAM_LIMIT = "limit";
	private static final int DEFAULT_START = 0;
	private static final int DEFAULT_LIMIT = 20;
	/**
	 * After each load this becomes rows loaded plus DEFAULT_LIMIT, so every pull-to-refresh
	 * reloads all rows shown plus one more page.
	 */
	private int mLimit = DEFAULT_LIMIT;

	private ContactLoadService mContactLoadService = new ContactLoadService();

	/**
	 * Seven columns by three rows gives 21 grid cells per face page. The last cell of each page is
	 * kept for the delete icon, which leaves 20 faces per page.
	 */
	private static int FACE_COLUMNS = 7;
	private static int FACE_ROWS = 3;

	/**
	 * File names under assets face/png with the delete icon removed. buildFacePagerItemView clears
	 * and refills it.
	 */
	private List<String> mStaticFacesList = new ArrayList<String>();

	/**
	 * Six volume frames per side, indexed 0 to 5 by the level that updateVUMeterView computes.
	 * Frame 0 is also the idle image that is restored after a recording stops.
	 */
	private static int[] RES_LEFT_VOICE_SIZE = new int[] { R.mipmap.ic_voice_vol5_l00, R.mipmap.ic_voice_vol5_l01,
			R.mipmap.ic_voice_vol5_l02, R.mipmap.ic_voice_vol5_l03, R.mipmap.ic_voice_vol5_l04,
			R.mipmap.ic_voice_vol5_l05 };
	private static int[] RES_RIGHT_VOICE_SIZE = new int[] { R.mipmap.ic_voice_vol5_r00, R.mipmap.ic_voice_vol5_r01,
			R.mipmap.ic_voice_vol5_r02, R.mipmap.ic_voice_vol5_r03, R.mipmap.ic_voice_vol5_r04,
			R.mipmap.ic_voice_vol5_r05 };

	/**
	 * Reads the extras and resolves the contacts. An empty address finishes the activity at once.
	 * The screen is only wired up when the thread id is 0 or more.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_service_team_message);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		mUserInfo = UserInfo.getUserInfo(this);
		mServiceTeam = (ServiceTeam) getIntent().getSerializableExtra(PARAM_SERVICE_TEAM);
		mAddress = getIntent().getStringExtra(PARAM_ADDRESS);
		mThreadId = getIntent().getLongExtra(PARAM_THREAD_ID, -1L);
		logger.debug("address=" + mAddress + ",thread_id=" + mThreadId);
		if (TextUtils.isEmpty(mAddress)) {
			finish();
		} else {
			// Contact.get looks up a contact by address. If none is found, one is added using the
			// address as both its address and its name.
			mContact = Contact.get(mAddress);
			if (mContact == null) {
				mContact = Contact.addContact(mAddress, mAddress);
			}

			mJoinContact = Contact.get(mUserInfo.getIm());
			if (mJoinContact == null) {
				mJoinContact = Contact.addContact(mUserInfo.getIm(), mUserInfo.getNickname());
			}
			mAskerContact = mJoinContact;
			// With a negative thread id none of the views get listeners and no messages are
			// loaded.
			if (mThreadId >= 0) {

				// The static sThreadId holds the id of the open conversation until onDestroy
				// resets it to -1.
				sThreadId = mThreadId;
				setTitle(mContact.getContact() + "(" + mAddress + ")");

				// setConvRead reads the intent again with a default of 0 and only marks ids above
				// 0 as read. Thread id 0 still goes on to initView.
				setConvRead();

				initView();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The receiver is only unregistered if initView created and registered it.
		sThreadId = -1L;
		// 注销广播接收
		unBindReceiver();
	}

	/**
	 * 初始化调用
	 */
	private void initView() {
		// 注册广播接收
		bindReceiver();

		// 使用DisplayImageOptions.Builder()创建DisplayImageOptions
		mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_launcher)
				.showImageOnFail(R.mipmap.ic_launcher).cacheOnDisc().displayer(new RoundedBitmapDisplayer(10)).build();
		mDisplayIconImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_launcher)
				.showImageOnFail(R.mipmap.ic_launcher).cacheOnDisc().displayer(new CircleDisplayer()).build();

		mXListView = (XListView) findViewById(android.R.id.list);

		// Only pull-down refresh is used. Pull-up loading is switched off, and onLoadMore is
		// empty.
		mXListView.setPullLoadEnable(false);
		mXListView.setXListViewListener(this);
		// The first load asks for DEFAULT_LIMIT rows. Results arrive in
		// MsgDataLoaderListener.onLoadFinished, which creates mMsgAdapter.
		loadMore(mLimit);

		mSendBtn = (Button) findViewById(R.id.btn_send);
		mSendBtn.setOnClickListener(new SendMsgListener());

		mVoiceDelIv = (ImageView) findViewById(R.id.voice_del_iv);
		mLeftVoiceIv = (ImageView) findViewById(R.id.left_voice_iv);
		mRightVoiceIv = (ImageView) findViewById(R.id.right_voice_iv);

		mContentEt = (EditText) findViewById(R.id.content_et);
		mContentEt.addTextChangedListener(new ContentTextWatcher());
		// Tapping the input field closes any open voice or face panel and restores the normal
		// button icons.
		mContentEt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetAttachment();
			}
		});
		mPressVoice = findViewById(R.id.btn_press_voice);
		mPressToSayTv = (TextView) findViewById(R.id.press_to_say_tv);
		mVoiceTimeTv = (TextView) findViewById(R.id.voice_time_tv);
		mVolumePanel = findViewById(R.id.volume_panel);
		mVoicePanel = findViewById(R.id.voice_panel);
		// The touch listener sits on the whole voice panel, not on the button. At each press it
		// measures the button and the delete icon on screen to decide where the finger is.
		mVoicePanel.setOnTouchListener(new VoicePanelTouchListener(this, mPressVoice, mVoiceDelIv));

		mVoiceIb = (ImageButton) findViewById(R.id.voice_ib);
		mVoiceIb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 隐藏键盘
				hideSoftInput();
				resetAttachment();
				// resetAttachment has already hidden every panel, so a tap with a true tag only
				// flips it to false and the panel stays closed. The tag starts as null, which
				// counts as not selected.
				Boolean select = (Boolean) v.getTag();
				if (select != null && select) {
					v.setTag(false);
				} else {
					v.setTag(true);
					mVoiceIb.setImageResource(R.mipmap.ic_voice_selected);
					mVoicePanel.setVisibility(View.VISIBLE);
				}
			}
		});

		mImgIb = (ImageButton) findViewById(R.id.img_ib);
		mPhotoIb = (ImageButton) findViewById(R.id.photo_ib);
		mFaceIb = (ImageButton) findViewById(R.id.face_ib);
		mFacePanel = findViewById(R.id.face_panel);

		// Opens the picture picker. Chosen images come back in onActivityResult under
		// REQUEST_CODE_GET_IMAGE.
		mImgIb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSoftInput();
				resetAttachment();
				Intent intent = new Intent(ServiceTeamMessageActivity.this, PictureGroupActivity.class);
				startActivityForResult(intent, REQUEST_CODE_GET_IMAGE);

			}
		});

		// This button only closes the keyboard and the panels.
		mPhotoIb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSoftInput();
				resetAttachment();
			}
		});

		mFaceIb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSoftInput();
				resetAttachment();
				// Same tag toggle as the voice button: a null or false tag opens the face panel,
				// and a true tag leaves it closed.
				Boolean select = (Boolean) v.getTag();
				if (select != null && select) {
					v.setTag(false);
				} else {
					v.setTag(true);
					mFaceIb.setImageResource(R.mipmap.ic_face_selected);
					mFacePanel.setVisibility(View.VISIBLE);
				}
			}
		});

		// mTimerFormat has to be set before any recording, because updateTimerView formats minutes
		// and seconds with it.
		mTimerFormat = getString(R.string.timer_format);

		this.mDots = (LinearLayout) findViewById(R.id.dots);
		mFaceViewPager = (ViewPager) findViewById(R.id.face_pager);
		// The face pages are built once here. Each page has its own GridView and adapter, and one
		// indicator dot per page is added to mDots when there is more than one page.
		List<View> faceItems = buildFacePagerItemView();
		mFaceViewPager.setAdapter(new FacePageAdapter(faceItems));
		mFaceViewPager.setOnPageChangeListener(new FaceOnPageChangeListener());

	}

	/**
	 * 绑定广播接收
	 */
	private void bindReceiver() {
		mFileTransferProcessRceiver = new FileTransferProcessRceiver();
		IntentFilter fileTransferProcessFilter = new IntentFilter();
		// The receiver listens for this single action. It is kept in a field so onDestroy can
		// unregister it.
		fileTransferProcessFilter.addAction("A.BROADCAST.DATA.MESSAGE.FILE_TRANSFER");
		registerReceiver(mFileTransferProcessRceiver, fileTransferProcessFilter);
	}

	/**
	 * 注销广播接收
	 */
	private void unBindReceiver() {
		if (mFileTransferProcessRceiver != null) {
			unregisterReceiver(mFileTransferProcessRceiver);
		}
	}

	/**
	 * Sends the typed text. The text is trimmed and ignored if empty. Otherwise the input is
	 * cleared, the text is shown in a toast, wrapped in a TeamText inside a Message, and passed to
	 * MsgService.
	 */
	private class SendMsgListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Face images stay in the text as their '#[face/png/...]#' markers, because toString
			// on the editable drops the image spans and keeps the characters under them.
			String content = mContentEt.getText().toString().trim();
			if (!TextUtils.isEmpty(content)) {
				mContentEt.setText("");
				ToastUtil.toast(ServiceTeamMessageActivity.this, content);

				Message message = Message.buildMessage();
				message.setSelf(mUserInfo.getIm());
				message.setAddress(mAddress);
				// Status 4 and type 13 fall inside the loader selection (type=13, msg_status in 1,
				// 0, 5, 4), so a row stored with these values is picked up by this screen's list.
				message.setMsgStatus(4);

				TeamText teamText = new TeamText();
				// bindView shows the user's own avatar for orient 0. TeamText type 0 marks text,
				// while TeamMedia uses 1 for images and 2 for voice.
				teamText.setOrient(0);
				teamText.setAsker(mAskerContact.getContact());
				teamText.setAskerIm(mAskerContact.getAddress());
				teamText.setFrom(mContact.getContact());
				teamText.setJoin(mJoinContact.getContact());
				teamText.setJoinIm(mJoinContact.getAddress());
				teamText.setType(0);
				teamText.setContent(content);

				message.setBody(teamText.toString());

				message.setSeen(true);
				message.setThreadId(mThreadId);
				message.setType(13);

				logger.debug("message====" + message);

				// The message travels to MsgService as the intent extra 'MESSAGEE', and every send
				// starts the service with a new intent.
				Intent intent = new Intent(ServiceTeamMessageActivity.this, MsgService.class);
				intent.putExtra("MESSAGEE", message);
				startService(intent);
			}
		}

	}

	/**
	 * Lists the face images in assets face/png, removes the delete icon from the pool, and splits
	 * the rest into pages of 20, adding the delete icon as each page's 21st cell. If listing fails
	 * the list stays empty, and 0 % 20 == 0 gives zero pages.
	 */
	private List<View> buildFacePagerItemView() {
		mStaticFacesList.clear();
		try {
			String assets[] = getAssets().list("face/png");
			for (int i = 0; i < assets.length; i++) {
				mStaticFacesList.add(assets[i]);
			}
			mStaticFacesList.remove("emotion_del_normal.png");

		} catch (IOException e) {
			e.printStackTrace();
		}

		int count = mStaticFacesList.size();
		int pageCount;
		// Ceiling division by 20. 45 faces give 45 / 20 = 2 with remainder 5, so 3 pages, while 40
		// faces give exactly 2.
		if (count % (FACE_COLUMNS * FACE_ROWS - 1) == 0) {
			pageCount = count / (FACE_COLUMNS * FACE_ROWS - 1);
		} else {
			pageCount = count / (FACE_COLUMNS * FACE_ROWS - 1) + 1;
		}

		List<View> items = new ArrayList<View>();
		for (int i = 0; i < pageCount; i++) {

			View facePageView = getLayoutInflater().inflate(R.layout.item_face_page, null);
			GridView gridview = (GridView) facePageView.findViewById(R.id.item_face_gv);
			List<String> faceItems = new ArrayList<String>();
			// Page i takes indices 20*i up to min(20*(i+1), size). With 45 faces, page 2 takes
			// indices 40 to 45, which is five faces plus the delete icon.
			faceItems.addAll(mStaticFacesList.subList(i * (FACE_COLUMNS * FACE_ROWS - 1),
					(FACE_COLUMNS * FACE_ROWS - 1) * (i + 1) > mStaticFacesList.size() ? mStaticFacesList.size()
							: (FACE_COLUMNS * FACE_ROWS - 1) * (i + 1)));
			faceItems.add("emotion_del_normal.png");
			FaceGridAdapter faceGridAdapter = new FaceGridAdapter(this, faceItems);
			gridview.setAdapter(faceGridAdapter);
			gridview.setNumColumns(FACE_COLUMNS);
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tag is the asset path set in FaceGridAdapter.getView, 'face/png/' plus
					// the file name. The delete icon's path contains 'emotion_del_normal'.
					String png = view.getTag().toString();
					if (!png.contains("emotion_del_normal")) {// 如果不是删除图标
						insertFace(getFace(png));
					} else {
						deleteContent();
					}
				}
			});

			items.add(facePageView);
		}

		// With a single page no indicator dots are added, and the page listener then highlights
		// none.
		if (pageCount > 1) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(15, 0, 15, 0);
			for (int i = 0; i < pageCount; i++) {
				ImageView dot = new ImageView(this);
				dot.setLayoutParams(lp);
				if (i == 0) {
					// The first dot starts highlighted to match page 0.
					dot.setBackgroundResource(R.mipmap.feature_dot_hover);
				} else {
					dot.setBackgroundResource(R.mipmap.feature_dot);
				}
				mDots.addView(dot);
			}
		}
		return items;
	}

	/**
	 * All pages are created up front and kept in mItems. instantiateItem attaches the stored view
	 * and destroyItem detaches it, so page views are reused rather than rebuilt.
	 */
	private class FacePageAdapter extends PagerAdapter {

		private List<View> mItems;

		private FacePageAdapter(List<View> items) {
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so comparing identity is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(mItems.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(mItems.get(position));
			return mItems.get(position);
		}
	}

	private class FaceOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			// Runs on every scroll frame. It clears all dots and then highlights the dot at
			// position, the page whose left edge is showing. The bound check covers a single page,
			// where mDots has no children.
			for (int i = 0; i < mDots.getChildCount(); i++) {
				mDots.getChildAt(i).setBackgroundResource(R.mipmap.feature_dot);
			}
			if (position < mDots.getChildCount()) {
				mDots.getChildAt(position).setBackgroundResource(R.mipmap.feature_dot_hover);
			}
		}

		@Override
		public void onPageSelected(int position) {
		}
	}

	/**
	 * Shows one page's face file names. Each cell decodes its bitmap from assets every time it is
	 * bound, and tags the cell with the asset path that the grid click handler reads.
	 */
	private class FaceGridAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mLayoutInflater;
		private List<String> items;

		public FaceGridAdapter(Context context, List<String> items) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_face, viewGroup, false);
			}
			ImageView faceIv = (ImageView) convertView.findViewById(R.id.face_img);
			// The tag goes on the cell root rather than the ImageView, because onItemClick
			// receives the cell view.
			convertView.setTag("face/png/" + items.get(position));

			try {
				Bitmap mBitmap = BitmapFactory
						.decodeStream(mContext.getAssets().open("face/png/" + items.get(position)));
				faceIv.setImageBitmap(mBitmap);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return convertView;
		}

	}

	/**
	 * 通过assets目录下的图片名字，获取图片描画的对象
	 * 
	 * @param png
	 * @return
	 */
	private SpannableStringBuilder getFace(String png) {
		// Builds the marker '#[' + path + ']#' and covers all of it with one ImageSpan, so the
		// field shows a picture while the text keeps the marker. If the asset cannot be opened,
		// the builder is returned holding the plain marker with no span.
		SpannableStringBuilder sb = new SpannableStringBuilder();
		try {
			String tempText = "#[" + png + "]#";
			sb.append(tempText);
			sb.setSpan(new ImageSpan(this, BitmapFactory.decodeStream(getAssets().open(png))),
					sb.length() - tempText.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb;
	}

	/**
	 * 键盘撤销按键的效果
	 */
	private void deleteContent() {
		// Works like a backspace key. With no selection it removes one character, or a whole
		// 29-character face marker if one ends at the cursor. With a selection it removes the
		// selection. Empty text or a cursor at 0 does nothing.
		if (mContentEt.getText().length() != 0) {
			int iCursorEnd = Selection.getSelectionEnd(mContentEt.getText());
			int iCursorStart = Selection.getSelectionStart(mContentEt.getText());
			if (iCursorEnd > 0) {
				if (iCursorEnd == iCursorStart) {
					if (isDeletePng(iCursorEnd)) {
						// Only the length of this sample marker is used. Every 'f_static_' marker
						// with a three-digit number is 29 characters long, so one delete removes a
						// whole face.
						String st = "#[face/png/f_static_000.png]#";
						mContentEt.getText().delete(iCursorEnd - st.length(), iCursorEnd);
					} else {
						mContentEt.getText().delete(iCursorEnd - 1, iCursorEnd);
					}
				} else {
					mContentEt.getText().delete(iCursorStart, iCursorEnd);
				}
			}
		}
	}

	/**
	 * 判断即将删除的字符串是否是图片的字符串
	 * 
	 * @param cursor
	 * @return
	 */
	private boolean isDeletePng(int cursor) {
		String st = "#[face/png/f_static_000.png]#";
		// Takes the text before the cursor and checks whether its last 29 characters form a face
		// marker with a three-digit 'f_static_' number. Markers for other file names do not match,
		// so they fall back to one-character deletes. Fewer than 29 characters before the cursor
		// gives false.
		String content = mContentEt.getText().toString().substring(0, cursor);
		if (content.length() >= st.length()) {
			String checkStr = content.substring(content.length() - st.length(), content.length());
			String regex = "(\\#\\[face/png/f_static_)\\d{3}(.png\\]\\#)";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(checkStr);
			return m.matches();
		}
		return false;
	}

	/**
	 * 将将要发送的图片放到输入框中排列好位置
	 * 
	 * @param text
	 */
	private void insertFace(CharSequence text) {
		// Any selection is first replaced by nothing. The cursor end is then read again, because
		// the replace moved it, and the face is inserted at that point.
		int iCursorStart = Selection.getSelectionStart(mContentEt.getText());
		int iCursorEnd = Selection.getSelectionEnd(mContentEt.getText());
		if (iCursorStart != iCursorEnd) {
			mContentEt.getText().replace(iCursorStart, iCursorEnd, "");
		}
		int iCursor = Selection.getSelectionEnd(mContentEt.getText());
		mContentEt.getText().insert(iCursor, text);
	}

	/**
	 * Hides both panels and restores all four button icons. The Boolean tags on the voice and face
	 * buttons are left as they are.
	 */
	private void resetAttachment() {
		mVoiceIb.setImageResource(R.mipmap.ic_voice_normal);
		mImgIb.setImageResource(R.mipmap.ic_img_normal);
		mPhotoIb.setImageResource(R.mipmap.ic_photo_normal);
		mFaceIb.setImageResource(R.mipmap.ic_face_normal);
		mVoicePanel.setVisibility(View.GONE);
		mFacePanel.setVisibility(View.GONE);
	}

	/**
	 * 隐藏键盘
	 */
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding is only requested while the input method is active, using the input field's
		// window token.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);
		}
	}

	/**
	 * Level shown on the last meter tick, from 0 to 5. The meter moves at most one step away from
	 * it per tick.
	 */
	private int mPreviousVUMax = 0;
	private MediaRecorder mMediaRecorder;
	/**
	 * Created with the activity on the main thread. It runs the meter tick every 100 ms and the
	 * timer tick every 500 ms.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Both runnables check mRecording again when they fire, so clearing it stops each repost chain
	 * even if a tick is already queued.
	 */
	private Runnable mUpdateVUMetur = new Runnable() {
		public void run() {
			if (mRecording) {
				updateVUMeterView();
			}
		}
	};
	private Runnable mUpdateTimer = new Runnable() {
		public void run() {
			if (mRecording) {
				updateTimerView();
			}
		}
	};
	/**
	 * Set in startVoice and cleared when a recording stops, is cancelled or fails to start.
	 * progress and both tick runnables read it.
	 */
	private boolean mRecording;

	private String mTimerFormat;

	/**
	 * Wall-clock start of the current recording in milliseconds. The ACTION_UP handler compares
	 * against it for the one-second minimum.
	 */
	private long mSampleStart = 0;

	/**
	 * Calculates the elapsed recording seconds.
	 */
	public int progress() {
		// Integer division truncates, so 1999 ms elapsed reports 1 second.
		if (!mRecording) {
			return 0;
		}
		return (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
	}
	
	
	/**
	 * Updates the display of the timer.
	 */
	private void updateTimerView() {
		long time = progress();
		// mTimerFormat receives minutes and seconds, so 75 seconds gives 1 and 15.
		String timeStr = String.format(mTimerFormat, time / 60, time % 60);
		mVoiceTimeTv.setText(timeStr);

		if (mRecording) {
			// Reposts itself every 500 ms while recording, so the shown second can trail the real
			// time by up to half a second.
			mHandler.postDelayed(mUpdateTimer, 500);
		}
	}

	/**
	 * Maps the recorder's peak amplitude since the last call to a target level from 1 to 5, then
	 * moves the shown level one step toward it each 100 ms. It reads mMediaRecorder, which is only
	 * reached after a successful start in startVoice and from the tick while mRecording is set.
	 */
	private void updateVUMeterView() {

		int maxAmplitude = mMediaRecorder.getMaxAmplitude();
		logger.debug("maxAmplitude==" + maxAmplitude);
		// An amplitude of 1000 gives 5000 / 3276 = 1, and 2000 gives 3. Values below 656 give 0
		// and are raised to 1. Anything from 3276 up gives 5 or more.
		int vuSize = (maxAmplitude * 5) / 3276;
		if (vuSize == 0) {
			vuSize = 1;
		}

		// Trace: with the last level at 0 and a target of 5, the display climbs 1, 2, 3, 4, 5 over
		// five ticks. A target not above the last level steps down one, so in silence the level
		// alternates between 0 and 1.
		if (vuSize > 5) {
			vuSize = 5;
		}

		// 音量图标每次只移动一级
		if (vuSize > mPreviousVUMax) {
			vuSize = mPreviousVUMax + 1;
			mPreviousVUMax = vuSize;
		} else {
			vuSize = mPreviousVUMax - 1;
			mPreviousVUMax = vuSize;
		}

		if (mPreviousVUMax > 5) {
			mPreviousVUMax = 5;
		} else if (mPreviousVUMax < 0) {
			mPreviousVUMax = 0;
		}

		// The index equals the stepped level, which stays within 0 to 5 here.
		mLeftVoiceIv.setImageResource(RES_LEFT_VOICE_SIZE[vuSize]);
		mRightVoiceIv.setImageResource(RES_RIGHT_VOICE_SIZE[vuSize]);

		mHandler.postDelayed(mUpdateVUMetur, 100);
	}

	/**
	 * Handles press-and-hold recording. A press on the say button starts recording, and sliding
	 * onto the delete icon marks the recording for discard. On release the recording is sent,
	 * unless it is marked, shorter than one second, or the recorder never started. mFile is the
	 * output file of the current recording.
	 */
	private class VoicePanelTouchListener implements View.OnTouchListener {

		private View mSayView;
		private View mDelView;
		private boolean mNeedDelVoice;
		private RectF mDelViewRect;
		private Context mContext;
		private File mFile;

		public VoicePanelTouchListener(Context context, View sayView, View delView) {
			mContext = context;
			mSayView = sayView;
			mDelView = delView;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			logger.debug("event===" + event.getAction());

			if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下事件
				// 获取说话的区域
				int[] location = new int[2];
				// Both rectangles are taken in screen coordinates at each press, matching getRawX
				// and getRawY, so layout changes between presses are picked up.
				mSayView.getLocationOnScreen(location);
				RectF pressViewRect = new RectF(location[0], location[1], location[0] + mSayView.getWidth(),
						location[1] + mSayView.getHeight());
				// 获取删除区域
				location = new int[2];
				mDelView.getLocationOnScreen(location);
				mDelViewRect = new RectF(location[0], location[1], location[0] + mDelView.getWidth(), location[1]
						+ mDelView.getHeight());
				mNeedDelVoice = false;

				// 如果是在说话按钮上按下
				if (pressViewRect.contains(event.getRawX(), event.getRawY())) {
					logger.debug("\u6309\u4e0b\u533a\u57df\u6b63\u786e");
					mSayView.setPressed(true);
					startVoice();
					// Returning true claims the gesture, so the later move and up events reach
					// this listener. Returning false for a press elsewhere lets the rest of that
					// gesture pass by.
					return true;
				} else {
					logger.debug("\u6309\u4e0b\u533a\u57df\u4e0d\u6b63\u786e");
					return false;
				}

			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {// 移动事件
				// 判断是否在删除区域
				boolean isDelViewRect = mDelViewRect.contains(event.getRawX(), event.getRawY());
				// The state only changes when the finger enters or leaves the delete rectangle. A
				// move that stays on the same side falls through to return false.
				if (!mNeedDelVoice && isDelViewRect) {// 在删除区域
					logger.debug("\u5728\u5220\u9664\u533a\u57df");
					mDelView.setPressed(true);
					mNeedDelVoice = true;
					return true;
				} else if (mNeedDelVoice && !isDelViewRect) {
					logger.debug("\u4e0d\u5728\u5220\u9664\u533a\u57df");
					mDelView.setPressed(false);
					mNeedDelVoice = false;
					return true;
				}

			} else if (event.getAction() == MotionEvent.ACTION_UP) {// 抬起事件
				mSayView.setPressed(false);
				mDelView.setPressed(false);
				// mMediaRecorder is null when startVoice failed, so there is nothing to send.
				// cancelVoice then does nothing because of its own null check.
				if (mNeedDelVoice || mMediaRecorder == null) {
					logger.debug("\u9700\u8981\u5220\u9664");
					cancelVoice();
				} else {
					logger.debug("\u76f4\u63a5\u53d1\u9001");
					// 时间不足一秒不发送
						if (System.currentTimeMillis() - mSampleStart >= 1000) {
							stopVoice();
						} else {
							logger.debug("\u4e0d\u8db31\u79d2\u53d6\u6d88\u53d1\u9001");
							cancelVoice();
						}

				}
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				mSayView.setPressed(false);
				mDelView.setPressed(false);
				cancelVoice();
				return true;
			}
			return false;
		}

		/**
		 * Switches the panel to the volume view and vibrates for 50 ms. It then records from the
		 * microphone as AMR narrowband into 'voice.amr' in the voice cache directory, the same
		 * name every time, so each recording overwrites the last.
		 */
		private void startVoice() {
			logger.debug("\u5f00\u59cb\u5f55\u97f3");
			mPressToSayTv.setVisibility(View.GONE);
			mVolumePanel.setVisibility(View.VISIBLE);
			Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(50);

			// mRecording and mSampleStart are set before prepare, and the failure path clears the
			// recorder and the flag and restores the hint. No tick is scheduled until start
			// succeeds.
			mRecording = true;
			mSampleStart = System.currentTimeMillis();
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);// Amr_NB/Amr_Wb
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// 记录
			mFile = new File(CashUtils.getVoiceCacheDir(ServiceTeamMessageActivity.this), "voice.amr");
			mMediaRecorder.setOutputFile(mFile.getAbsolutePath());
			try {
				mMediaRecorder.prepare();
				mMediaRecorder.start();
				Toast.makeText(ServiceTeamMessageActivity.this, "\u5f00\u59cb\u5f55\u5236", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				mMediaRecorder.release();
				mMediaRecorder = null;
				mRecording = false;
				mPressToSayTv.setVisibility(View.VISIBLE);
				mVolumePanel.setVisibility(View.GONE);
				return;
			}
			// These first calls schedule their own repeats through mHandler.
			updateVUMeterView();
			updateTimerView();
		}

		/**
		 * Stops and frees the recorder, then resets the meter images and the hint after 100 ms.
		 * The recorded file goes through FileManager.saveVoice, and the returned path is sent as a
		 * voice TeamMedia, type 2, through MsgService in the same way as text.
		 */
		private void stopVoice() {
			logger.debug("\u7ed3\u675f\u5f55\u97f3");
			if (mMediaRecorder != null) {
				mMediaRecorder.stop();
				mMediaRecorder.release();
				mMediaRecorder = null;
			}
			// Clearing mRecording here ends both tick chains at their next run.
			mRecording = false;
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mLeftVoiceIv.setImageResource(RES_LEFT_VOICE_SIZE[0]);
					mRightVoiceIv.setImageResource(RES_RIGHT_VOICE_SIZE[0]);
					mPressToSayTv.setVisibility(View.VISIBLE);
					mVolumePanel.setVisibility(View.GONE);
				}
			}, 100);
			
			// 存放到自定义的文件下
			File voiceFile = FileManager.saveVoice(ServiceTeamMessageActivity.this, mFile);
			
			// The same saved path goes into the message's media file path and the TeamMedia media
			// field. bindView only fills voice bubbles when that file path is set.
			Message message = Message.buildMessage();
			message.setSelf(mUserInfo.getIm());
			message.setAddress(mAddress);
			message.setMsgStatus(4);
			message.setMediaFilePath(voiceFile.toString());
			 message.setSeen(true);
			message.setThreadId(mThreadId);
			 message.setType(13);
			

			TeamMedia teamMedia = new TeamMedia();
			teamMedia.setOrient(0);
			teamMedia.setAsker(mAskerContact.getContact());
			teamMedia.setAskerIm(mAskerContact.getAddress());
			teamMedia.setFrom(mContact.getContact());
			teamMedia.setJoin(mJoinContact.getContact());
			teamMedia.setJoinIm(mJoinContact.getAddress());
			teamMedia.setType(2);
			teamMedia.setMedia(voiceFile.toString());
			
			message.setBody(teamMedia.toString());
			
			Intent intent = new Intent(ServiceTeamMessageActivity.this, MsgService.class);
			intent.putExtra("MESSAGEE", message);
			startService(intent);
		}

		/**
		 * Throws the recording away. stop is wrapped because MediaRecorder.stop throws
		 * RuntimeException when no audio has been captured yet. The recorder is then released,
		 * mRecording cleared and the output file deleted. With no recorder it changes nothing,
		 * including the UI.
		 */
		private void cancelVoice() {
			logger.debug("\u5220\u9664\u5f55\u97f3");
			if (mMediaRecorder != null) {
				try {
					mMediaRecorder.stop();
				} catch (RuntimeException e) {
				}
				mMediaRecorder.release();
				mMediaRecorder = null;
				mRecording = false;

				if (mFile != null) {
					mFile.delete();
				}
				mPressToSayTv.setVisibility(View.VISIBLE);
				mVolumePanel.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Enables the send button for any non-empty text, whitespace included. SendMsgListener still
	 * ignores text that trims to empty.
	 */
	private class ContentTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > 0) {
				mSendBtn.setEnabled(true);
			} else {
				mSendBtn.setEnabled(false);
			}
		}

	}

	/**
	 * For picked images, each returned path goes through FileManager.saveImage. Paths for which it
	 * returns null are dropped, and one image message is sent per saved file. Other request codes
	 * and non-OK results only reach super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 有数据返回
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_GET_IMAGE) {// 从相册获取图片
			ArrayList<String> paths = data.getStringArrayListExtra("images");
			logger.debug("paths==" + paths);
			// 用来保存到本地存储的
			ArrayList<String> localPaths = new ArrayList<String>();
			for (String path : paths) {
				File newFile = FileManager.saveImage(this, new File(path));
				if (newFile != null) {
					localPaths.add(newFile.getAbsolutePath());
				}
			}
			logger.debug("localPaths==" + localPaths);
			for (String localPath : localPaths) {
				Message message = Message.buildMessage();
				message.setSelf(mUserInfo.getIm());
				message.setAddress(mAddress);
				message.setMsgStatus(4);

				message.setMediaFilePath(localPath);
				 message.setSeen(true);
				message.setThreadId(mThreadId);
				 message.setType(13);

				TeamMedia teamMedia = new TeamMedia();
				teamMedia.setOrient(0);
				teamMedia.setAsker(mAskerContact.getContact());
				teamMedia.setAskerIm(mAskerContact.getAddress());
				teamMedia.setFrom(mContact.getContact());
				teamMedia.setJoin(mJoinContact.getContact());
				teamMedia.setJoinIm(mJoinContact.getAddress());
				// TeamMedia type 1 marks an image, against 2 for voice in stopVoice.
				teamMedia.setType(1);
				teamMedia.setMedia(localPath.toString());
				
				message.setBody(teamMedia.toString());
				
				Intent intent = new Intent(ServiceTeamMessageActivity.this, MsgService.class);
				intent.putExtra("MESSAGEE", message);
				startService(intent);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		logger.debug(item.getItemId());
		// The action bar home button closes the screen. Every other item goes to the base class.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds a CursorLoader over the message provider for this thread and address, limited to type
	 * 13 rows with status 0, 1, 4 or 5, newest first. It applies each result to the list and keeps
	 * the reading position when the load came from pull-to-refresh.
	 */
	private class MsgDataLoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {
		public static final int ITEM_LOAD_MESSAGE = 0;
		/**
		 * The column order is fixed, because bindView reads these by index, 0 for _id through 7
		 * for media_url.
		 */
		private String[] projection = new String[] { "_id", "address", "msg_status", "type", "body",
				"media_file_path", "created_time", "media_url" };

		private final Uri uri = AppDatas.CONTENT_MESSAGE_URI;

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			CursorLoader loader = null;
			if (id == ITEM_LOAD_MESSAGE) {
				long threadId = args.getLong(PARAM_THREAD_ID);
				String address = args.getString(PARAM_ADDRESS);
				int start = args.getInt(PARAM_START, DEFAULT_START);
				int limit = args.getInt(PARAM_LIMIT, DEFAULT_LIMIT);
				// The thread id is written into the SQL text, while the address is bound as a '?'
				// argument. Limit and offset are appended to the sort order, and start is always
				// DEFAULT_START, so every load begins at the newest row.
				String selection = "thread_id=" + threadId + " AND address=?  AND type=13 AND msg_status in (1,0,5,4)";
				String order = "created_time desc  limit " + limit + " offset " + start;
				loader = new CursorLoader(ServiceTeamMessageActivity.this, uri, projection, selection,
						new String[] { address }, order);
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			logger.debug("cursor=" + cursor.getCount());
			// A first load returning 20 rows sets mLimit to 40, so the next refresh asks for 40
			// rows from offset 0. A thread with only 7 rows gives 27.
			mLimit = cursor.getCount() + DEFAULT_LIMIT;
			if (mMsgAdapter != null) {
				// Refresh results replace the adapter and scroll so the message that was at the
				// top stays there. Other reloads, such as content changes the CursorLoader
				// observes, just swap the cursor.
				if (mXListView.isPullRefreshing()) {
					int headerCount = mXListView.getHeaderViewsCount();
					int firstVisiblePos = mXListView.getFirstVisiblePosition();
					// The position and offset have to be read before stopRefresh and setAdapter
					// change the list.
					int newCursorPosition = getPositionInNewCursor(cursor.getCount(), firstVisiblePos);
					int offsetY = getOffsetY(firstVisiblePos, newCursorPosition);
					mXListView.stopRefresh();
					mMsgAdapter = new MsgAdapter(ServiceTeamMessageActivity.this, cursor);
					mXListView.setAdapter(mMsgAdapter);
					// headerCount is added back because list positions include the header views.
					mXListView.setSelectionFromTop(newCursorPosition + headerCount, offsetY);
					logger.debug("---1-\u300b" + mMsgAdapter.getCount());
				} else {
					mMsgAdapter.changeCursor(cursor);
					logger.debug("--2--\u300b" + mMsgAdapter.getCount());
				}
			} else {
				mMsgAdapter = new MsgAdapter(ServiceTeamMessageActivity.this, cursor);
				mXListView.setAdapter(mMsgAdapter);
				// The first load scrolls to the last item, which bindView makes the newest
				// message.
				mXListView.setSelection(mMsgAdapter.getCount());
				logger.debug("--3--\u300b" + mMsgAdapter.getCount());
			}
		}
		/**
		 * Older rows are added above in display order, so the old top item moves down by the
		 * number of new rows. With 20 rows before, 40 now, one header and first visible position
		 * 1: 40 - 20 + 1 - 1 = 20. A first visible position of 0, the header, counts as 1.
		 */
		private int getPositionInNewCursor(int newCursorCount, int firstVisiblePos) {
			firstVisiblePos = firstVisiblePos == 0 ? ++firstVisiblePos : firstVisiblePos;
			int headerCount = mXListView.getHeaderViewsCount();
			int newCursorPos = newCursorCount - mMsgAdapter.getCount() + firstVisiblePos - headerCount;
			return newCursorPos;
		}
		/**
		 * Returns the top of the first visible row in pixels. When the header sits at position 0,
		 * child 1, the first message row, is used instead.
		 */
		private int getOffsetY(int firstVisiblePos, int newCursorPosition) {
			View firstVisibleItem;
			if (0 == firstVisiblePos) {
				firstVisibleItem = mXListView.getChildAt(1);
			} else {
				firstVisibleItem = mXListView.getChildAt(0);
			}
			int y = firstVisibleItem.getTop();
			return y;
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	}

	/**
	 * 消息适配器
	 * 
	 */
	private class MsgAdapter extends CursorAdapter {

		/**
		 * Shows the newest-first cursor in reverse so the oldest message is on top. Each row gets
		 * one view of every message kind, and bindView shows only the one that matches the
		 * message.
		 */
		public MsgAdapter(Context context, Cursor c) {
			super(context, c);
			mLayoutInflater = LayoutInflater.from(context);
		}

		private LayoutInflater mLayoutInflater;

		/**
		 * Every voice view created by newView is kept here and shared with each player listener.
		 * stopVoicePlay, called from onPause, walks this list.
		 */
		private List<PopVoicePlayerView> mVoicePlayerViews = new ArrayList<PopVoicePlayerView>();

		public void stopVoicePlay() {
			for (PopVoicePlayerView pvpv : mVoicePlayerViews) {
				pvpv.stopPlayVoice();
			}
		}

		@Override
		public View newView(final Context context, Cursor cursor, ViewGroup parent) {

			// Runs once per created row, so listeners are set here rather than in bindView, and
			// the child views are cached in a MsgViews tag.
			View view = mLayoutInflater.inflate(R.layout.item_message, parent, false);

			TipView tv = (TipView) view.findViewById(R.id.tip_tv);

			SingleArticleView sav = (SingleArticleView) view.findViewById(R.id.single_article);
			sav.setOnArticleItemClickListener(new SingleArticleView.OnArticleItemClickListener() {

				@Override
				public void onClick(View v, Message.Article article) {
					Intent intent = new Intent(ServiceTeamMessageActivity.this, WebActivity.class);
					intent.putExtra("title", mContact.getContact());
					intent.putExtra("url", article.getUrl());
					startActivity(intent);
				}
			});

			MultiArticleView mav = (MultiArticleView) view.findViewById(R.id.multi_article);
			mav.setOnArticleItemClickListener(new MultiArticleView.OnArticleItemClickListener() {

				@Override
				public void onClick(int index, View v, Message.Article article) {
					Intent intent = new Intent(ServiceTeamMessageActivity.this, WebActivity.class);
					intent.putExtra("title", mContact.getContact());
					intent.putExtra("url", article.getUrl());
					startActivity(intent);
				}
			});

			PopTextView ptv = (PopTextView) view.findViewById(R.id.pop_text);

			PopImageView piv = (PopImageView) view.findViewById(R.id.pop_image);

			PopVoicePlayerView pvpv = (PopVoicePlayerView) view.findViewById(R.id.pop_voice);

			// Each image bubble is registered with the file transfer receiver, and each voice view
			// joins mVoicePlayerViews, once per created row.
			mFileTransferProcessRceiver.addPopImageView(piv);
			mVoicePlayerViews.add(pvpv);
			pvpv.setOnPlayVoiceListerner(new PopVoicePlayerView.DefaultPlayVoiceListerner(mVoicePlayerViews));

			// 设置图片显示listener
			piv.getImageView().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String str = (String) v.getTag();
					if (!StringUtils.isEmpty(str)) {
						Intent intent = new Intent(ServiceTeamMessageActivity.this, SpaceImageDetailActivity.class);
						intent.putExtra("IMAGE_URL", str);
						int[] location = new int[2];
						v.getLocationOnScreen(location);
						intent.putExtra("START_LOCATION_X", location[0]);
						intent.putExtra("START_LOCATION_Y", location[1]);
						intent.putExtra("START_WIDTH", v.getWidth());
						intent.putExtra("START_HEIGHT", v.getHeight());
						startActivity(intent);
						overridePendingTransition(0, 0);
					}
				}
			});

			NotifyMsgView nmv = (NotifyMsgView) view.findViewById(R.id.notify_msg);

			NoticeMsgView ncmv = (NoticeMsgView) view.findViewById(R.id.notice_msg);

			MsgViews mv = new MsgViews();
			mv.mTipView = tv;
			mv.mSingleArticleView = sav;
			mv.mMultiArticleView = mav;
			mv.mPopTextView = ptv;
			mv.mPopImageView = piv;
			mv.mPopVoicePlayerView = pvpv;
			mv.mNotifyMsgView = nmv;
			mv.mNoticeMsgView = ncmv;
			view.setTag(mv);

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The cursor is newest first. reversePos maps list position p to row count - p - 1, so
			// with 20 rows position 0 reads row 19, the oldest. The cursor is moved there before
			// any column is read.
			int reversePos = cursor.getCount() - cursor.getPosition() - 1;
			logger.debug("pos-->" + reversePos);

			cursor.moveToPosition(reversePos);

			Message message = Message.buildMessage();
			message.setId(cursor.getLong(0));
			message.setAddress(cursor.getString(1));

			message.setMsgStatus(cursor.getInt(2));
			message.setType(cursor.getInt(3));
			message.setBody(cursor.getString(4));
			message.setMediaFilePath(cursor.getString(5));
			message.setCreatedTime(new Date(cursor.getLong(6)));
			message.setMediaUrl(cursor.getString(7));
			MsgViews mv = (MsgViews) view.getTag();

			// A null ServiceTeamMsg, or a null inner message, hides every bubble in the row.
			Message.ServiceTeamMsg stm = (Message.ServiceTeamMsg) message.getMsg();

			if (stm == null) {
				mv.setEmpty();
			} else {

				Message.Msg msg = stm.getMsg();
				if (msg == null) {
					mv.setEmpty();
				} else {

					logger.debug("xxxxxxxxxxxxxxxxxxxxxxxxx==" + msg);
					// Each get...View call makes its view the only visible bubble before it is
					// filled.
					if (msg instanceof Message.TextMsg) {
						Message.TextMsg textMsg = (Message.TextMsg) msg;
						PopTextView ptv = mv.getPopTextView();
						ptv.setTextMsg(textMsg);
					} else if (msg instanceof Message.MediaMsg) {
						Message.MediaMsg mediaMsg = (Message.MediaMsg) msg;
						if (mediaMsg.getType() == Message.Type.IMAGE) {
							PopImageView piv = mv.getPopImageView();
							ImageView imageView = piv.getImageView();

							logger.debug("mediaMsg.getMediaFilePath()==file://" + mediaMsg.getMediaFilePath());
							if (!TextUtils.isEmpty(mediaMsg.getMediaFilePath())) {

								// view重用问题，已经设置图片路径的view不进行图片设置
								String oldStr;
								// When a recycled view already shows the same source, loading is
								// skipped. Otherwise the new source is stored in the tag for the
								// next bind and for the tap handler.
								if (imageView.getTag() == null) {
									oldStr = "";
								} else {
									oldStr = imageView.getTag().toString();
								}
								if (!oldStr.equals("file://" + mediaMsg.getMediaFilePath())) {
									mImageLoader.displayImage("file://" + mediaMsg.getMediaFilePath(), imageView,
											mDisplayImageOptions);
									imageView.setTag("file://" + mediaMsg.getMediaFilePath());
								}
							} else if (!TextUtils.isEmpty(mediaMsg.getMediaUrl())) {

								// view重用问题，已经设置图片url的view不进行图片设置
								String oldStr;
								if (imageView.getTag() == null) {
									oldStr = "";
								} else {
									oldStr = imageView.getTag().toString();
								}
								if (!oldStr.equals(mediaMsg.getMediaUrl())) {
									mImageLoader.displayImage(mediaMsg.getMediaUrl(), imageView, mDisplayImageOptions);
									imageView.setTag(mediaMsg.getMediaUrl());
								}
								
							}
							piv.setMediaMsg(mediaMsg);
						} else if (mediaMsg.getType() == Message.Type.VOICE) {
							PopVoicePlayerView pvpv = mv.getPopVoicePlayerView();
							logger.debug("mediaMsg.getMediaFilePath()==file://" + mediaMsg.getMediaFilePath());
							// Voice bubbles are only filled when a local file path exists.
							if (!TextUtils.isEmpty(mediaMsg.getMediaFilePath())) {
								pvpv.setMediaMsg(mediaMsg);
							}
						}
					} else if (msg instanceof Message.NotifyMsg) {
						Message.NotifyMsg notifyMsg = (Message.NotifyMsg) msg;
						NotifyMsgView nmv = mv.getNotifyMsgView();
						nmv.setNotifyMsg(notifyMsg);
					} else if (msg instanceof Message.NoticeMsg) {
						Message.NoticeMsg noticeMsg = (Message.NoticeMsg) msg;
						NoticeMsgView ncmv = mv.getNoticeMsgView();
						ncmv.setNoticeMsg(noticeMsg);
					}

					TextView timeTv = (TextView) view.findViewById(R.id.time_tv);
					try {

						// If formatting the date throws, the time label is hidden.
						String timeStr = DateUtil.getDateStr(message.getCreatedTime(), "yyyy/MM/dd HH:mm");

						timeTv.setVisibility(View.VISIBLE);
						timeTv.setText(timeStr);
					} catch (Exception e) {
						timeTv.setVisibility(View.GONE);
					}

					ImageView mFromIv = (ImageView) view.findViewById(R.id.from_iv);
					ImageView mMeIv = (ImageView) view.findViewById(R.id.me_iv);
					// Both avatars start hidden, and only text and media messages show one. Orient
					// 0 shows the join IM contact on the user's side, and orient 1 shows mContact
					// on the other side. Any other orient leaves both hidden.
					mMeIv.setVisibility(View.GONE);
					mFromIv.setVisibility(View.GONE);

					logger.debug("msg=========" + msg);
					if (msg instanceof Message.TextMsg || msg instanceof Message.MediaMsg) {
						logger.debug("yyyyyyyyyyy");
						if (stm.getOrient() == 0) {
							Contact contact = Contact.get(stm.getJoinIm());
							// A missing icon URL makes mContactLoadService load the contact's
							// info. The display call still runs with the empty URL, which the
							// options turn into the launcher icon.
							if (TextUtils.isEmpty(contact.getIconUrl())) {
								mContactLoadService.loadContactInfo(contact.getAddress());
							}
							mImageLoader.displayImage(contact.getIconUrl(), mMeIv, mDisplayIconImageOptions);
							mMeIv.setVisibility(View.VISIBLE);
						} else if (stm.getOrient() == 1) {
							if (TextUtils.isEmpty(mContact.getIconUrl())) {
								mContactLoadService.loadContactInfo(mContact.getAddress());
							}
							mImageLoader.displayImage(mContact.getIconUrl(), mFromIv, mDisplayIconImageOptions);
							mFromIv.setVisibility(View.VISIBLE);
						}
					}
				}

			}
		}

		/**
		 * Holds one of each bubble view for a row. Each getter calls resetViews with its MSG_TYPE_
		 * constant so that only its view is visible. Null fields are skipped throughout.
		 */
		private class MsgViews {
			private static final int MSG_TYPE_SINGLE_ARTICLE = 0;
			private static final int MSG_TYPE_MULTI_ARTICLE = 1;
			private static final int MSG_TYPE_TEXT = 2;
			private static final int MSG_TYPE_IMAGE = 3;
			private static final int MSG_TYPE_VOICE = 4;
			private static final int MSG_TYPE_NOTIFY = 5;
			private static final int MSG_TYPE_TIP = 6;
			private static final int MSG_TYPE_NOTICE = 7;
			private TipView mTipView;
			private SingleArticleView mSingleArticleView;
			private MultiArticleView mMultiArticleView;
			private PopTextView mPopTextView;
			private PopImageView mPopImageView;
			private PopVoicePlayerView mPopVoicePlayerView;
			private NotifyMsgView mNotifyMsgView;
			private NoticeMsgView mNoticeMsgView;

			public void setEmpty() {
				if (mNoticeMsgView != null) {
					mNoticeMsgView.setVisibility(View.GONE);
				}
				if (mTipView != null) {
					mTipView.setVisibility(View.GONE);
				}
				if (mSingleArticleView != null) {
					mSingleArticleView.setVisibility(View.GONE);
				}
				if (mMultiArticleView != null) {
					mMultiArticleView.setVisibility(View.GONE);
				}
				if (mPopTextView != null) {
					mPopTextView.setVisibility(View.GONE);
				}
				if (mPopImageView != null) {
					mPopImageView.setVisibility(View.GONE);
				}
				if (mPopVoicePlayerView != null) {
					mPopVoicePlayerView.setVisibility(View.GONE);
				}
				if (mNotifyMsgView != null) {
					mNotifyMsgView.setVisibility(View.GONE);
				}

			}

			public TipView getTipView() {
				resetViews(MSG_TYPE_TIP);
				return mTipView;
			}

			public NoticeMsgView getNoticeMsgView() {
				resetViews(MSG_TYPE_NOTICE);
				return mNoticeMsgView;
			}

			public NotifyMsgView getNotifyMsgView() {
				resetViews(MSG_TYPE_NOTIFY);
				return mNotifyMsgView;
			}

			public SingleArticleView getSingleArticleView() {
				resetViews(MSG_TYPE_SINGLE_ARTICLE);
				return mSingleArticleView;
			}

			public MultiArticleView getMultiArticleView() {
				resetViews(MSG_TYPE_MULTI_ARTICLE);
				return mMultiArticleView;
			}

			public PopTextView getPopTextView() {
				resetViews(MSG_TYPE_TEXT);
				return mPopTextView;
			}

			public PopImageView getPopImageView() {
				resetViews(MSG_TYPE_IMAGE);
				return mPopImageView;
			}

			public PopVoicePlayerView getPopVoicePlayerView() {
				resetViews(MSG_TYPE_VOICE);
				return mPopVoicePlayerView;
			}

			/**
			 * Each case sets its one view to VISIBLE and the other seven to GONE. The default
			 * case, for an unknown type, hides all eight, the same as setEmpty.
			 */
			private void resetViews(int msgType) {
				switch (msgType) {
				case MSG_TYPE_SINGLE_ARTICLE:
					if (mNoticeMsgView != null) {
						mNoticeMsgView.setVisibility(View.GONE);
					}
					if (mTipView != null) {
						mTipView.setVisibility(View.GONE);
					}
					if (mSingleArticleView != null) {
						mSingleArticleView.setVisibility(View.VISIBLE);
					}
					if (mMultiArticleView != null) {
						mMultiArticleView.setVisibility(View.GONE);
					}
					if (mPopTextView != null) {
						mPopTextView.setVisibility(View.GONE);
					}
					if (mPopImageView != null) {
						mPopImageView.setVisibility(View.GONE);
					}
					if (mPopVoicePlayerView != null) {
						mPopVoicePlayerView.setVisibility(View.GONE);
					}
					if (mNotifyMsgView != null) {
						mNotifyMsgView.setVisibility(View.GONE);
					}
					break;
				case MSG_TYPE_MULTI_ARTICLE:

					if (mNoticeMsgView != null) {
						mNoticeMsgView.setVisibility(View.GONE);
					}
					if (mTipView != null) {
						mTipView.setVisibility(View.GONE);
					}
					if (mSingleArticleView != null) {
						mSingleArticleView.setVisibility(View.GONE);
					}
					if (mMultiArticleView != null) {
						mMultiArticleView.setVisibility(View.VISIBLE);
					}
					if (mPopTextView != null) {
						mPopTextView.setVisibility(View.GONE);
					}
					if (mPopImageView != null) {
						mPopImageView.setVisibility(View.GONE);
					}
					if (mPopVoicePlayerView != null) {
						mPopVoicePlayerView.setVisibility(View.GONE);
					}
					if (mNotifyMsgView != null) {
						mNotifyMsgView.setVisibility(View.GONE);
					}
					break;
				case MSG_TYPE_TEXT:

					if (mNoticeMsgView != null) {
						mNoticeMsgView.setVisibility(View.GONE);
					}
					if (mTipView != null) {
						mTipView.setVisibility(View.GONE);
					}
					if (mSingleArticleView != null) {
						mSingleArticleView.setVisibility(View.GONE);
					}
					if (mMultiArticleView != null) {
						mMultiArticleView.setVisibility(View.GONE);
					}
					if (mPopTextView != null) {
						mPopTextView.setVisibility(View.VISIBLE);
					}
					if (mPopImageView != null) {
						mPopImageView.setVisibility(View.GONE);
					}
					if (mPopVoicePlayerView != null) {
						mPopVoicePlayerView.setVisibility(View.GONE);
					}
					if (mNotifyMsgView != null) {
						mNotifyMsgView.setVisibility(View.GONE);
					}
					break;
				case MSG_TYPE_IMAGE:

					if (mNoticeMsgView != null) {
						mNoticeMsgView.setVisibility(View.GONE);
					}
					if (mTipView != null) {
						mTipView.setVisibility(View.GONE);
					}
					if (mSingleArticleView != null) {
						mSingleArticleView.setVisibility(View.GONE);
					}
					if (mMultiArticleView != null) {
						mMultiArticleView.setVisibility(View.GONE);
					}
					if (mPopTextView != null) {
						mPopTextView.setVisibility(View.GONE);
					}
					if (mPopImageView != null) {
						mPopImageView.setVisibility(View.VISIBLE);
					}
					if (mPopVoicePlayerView != null) {
						mPopVoicePlayerView.setVisibility(View.GONE);
					}
					if (mNotifyMsgView != null) {
						mNotifyMsgView.setVisibility(View.GONE);
					}
					break;
				case MSG_TYPE_VOICE:

					if (mNoticeMsgView != null) {
						mNoticeMsgView.setVisibility(View.GONE);
					}
					if (mTipView != null) {
						mTipView.setVisibility(View.GONE);
					}
					if (mSingleArticleView != null) {
						mSingleArticleView.setVisibility(View.GONE);
					}
					if (mMultiArticleView != null) {
						mMultiArticleView.setVisibility(View.GONE);
					}
					if (mPopTextView != null) {
						mPopTextView.setVisibility(View.GONE);
					}
					if (mPopImageView != null) {
						mPopImageView.setVisibility(View.GONE);
					}
					if (mPopVoicePlayerView != null) {
						mPopVoicePlayerView.setVisibility(View.VISIBLE);
					}
					if (mNotifyMsgView != null) {
						mNotifyMsgView.setVisibility(View.GONE);
					}
					break;
				case MSG_TYPE_NOTIFY:

					if (mNoticeMsgView != null) {
						mNoticeMsgView.setVisibility(View.GONE);
					}
					if (mTipView != null) {
						mTipView.setVisibility(View.GONE);
					}
					if (mSingleArticleView != null) {
						mSingleArticleView.setVisibility(View.GONE);
					}
					if (mMultiArticleView != null) {
						mMultiArticleView.setVisibility(View.GONE);
					}
					if (mPopTextView != null) {
						mPopTextView.setVisibility(View.GONE);
					}
					if (mPopImageView != null) {
						mPopImageView.setVisibility(View.GONE);
					}
					if (mPopVoicePlayerView != null) {
						mPopVoicePlayerView.setVisibility(View.GONE);
					}
					if (mNotifyMsgView != null) {
						mNotifyMsgView.setVisibility(View.VISIBLE);
					}
					break;
				case MSG_TYPE_TIP:

					if (mNoticeMsgView != null) {
						mNoticeMsgView.setVisibility(View.GONE);
					}
					if (mTipView != null) {
						mTipView.setVisibility(View.VISIBLE);
					}
					if (mSingleArticleView != null) {
						mSingleArticleView.setVisibility(View.GONE);
					}
					if (mMultiArticleView != null) {
						mMultiArticleView.setVisibility(View.GONE);
					}
					if (mPopTextView != null) {
						mPopTextView.setVisibility(View.GONE);
					}
					if (mPopImageView != null) {
						mPopImageView.setVisibility(View.GONE);
					}
					if (mPopVoicePlayerView != null) {
						mPopVoicePlayerView.setVisibility(View.GONE);
					}
					if (mNotifyMsgView != null) {
						mNotifyMsgView.setVisibility(View.GONE);
					}
					break;
				case MSG_TYPE_NOTICE:

					if (mNoticeMsgView != null) {
						mNoticeMsgView.setVisibility(View.VISIBLE);
					}
					if (mTipView != null) {
						mTipView.setVisibility(View.GONE);
					}
					if (mSingleArticleView != null) {
						mSingleArticleView.setVisibility(View.GONE);
					}
					if (mMultiArticleView != null) {
						mMultiArticleView.setVisibility(View.GONE);
					}
					if (mPopTextView != null) {
						mPopTextView.setVisibility(View.GONE);
					}
					if (mPopImageView != null) {
						mPopImageView.setVisibility(View.GONE);
					}
					if (mPopVoicePlayerView != null) {
						mPopVoicePlayerView.setVisibility(View.GONE);
					}
					if (mNotifyMsgView != null) {
						mNotifyMsgView.setVisibility(View.GONE);
					}
					break;
				default:
					if (mNoticeMsgView != null) {
						mNoticeMsgView.setVisibility(View.GONE);
					}
					if (mTipView != null) {
						mTipView.setVisibility(View.GONE);
					}
					if (mSingleArticleView != null) {
						mSingleArticleView.setVisibility(View.GONE);
					}
					if (mMultiArticleView != null) {
						mMultiArticleView.setVisibility(View.GONE);
					}
					if (mPopTextView != null) {
						mPopTextView.setVisibility(View.GONE);
					}
					if (mPopImageView != null) {
						mPopImageView.setVisibility(View.GONE);
					}
					if (mPopVoicePlayerView != null) {
						mPopVoicePlayerView.setVisibility(View.GONE);
					}
					if (mNotifyMsgView != null) {
						mNotifyMsgView.setVisibility(View.GONE);
					}
					break;
				}
			}
		}
	}

	/**
	 * Always reloads from offset 0 with the given limit, using a new listener object each time.
	 * restartLoader drops any running load with the same id and starts again with these arguments.
	 */
	private void loadMore(int limit) {
		mMsgDataLoaderListener = new MsgDataLoaderListener();
		Bundle args = new Bundle();
		args.putLong(PARAM_THREAD_ID, mThreadId);
		args.putString(PARAM_ADDRESS, getIntent().getStringExtra(PARAM_ADDRESS));
		args.putInt(PARAM_START, DEFAULT_START);
		args.putInt(PARAM_LIMIT, limit);
		getSupportLoaderManager().restartLoader(MsgDataLoaderListener.ITEM_LOAD_MESSAGE, args, mMsgDataLoaderListener);
	}

	/**
	 * 未读的会话设置为已读
	 */
	private void setConvRead() {
		// Marks the thread as read, then sends the conversation-refresh broadcast.
		long threadId = getIntent().getLongExtra(PARAM_THREAD_ID, 0);
		if (threadId > 0) {
			Threads.setThreadRead(this, threadId);
			// 发送刷新消息的广播
			Intent notifyIntent = new Intent("A.BROADCAST.DATA.CONVERSATION.REFRESH");
			sendBroadcast(notifyIntent);
		}
	}

	/*
	 * 页面统计
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The page start here pairs with the page end in onPause under the same page name.
		MobclickAgent.onPageStart("ServiceTeamMessageActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any playing voice message is stopped when the screen leaves the foreground. The adapter
		// is null until the first load finishes.
		if (mMsgAdapter != null) {
			mMsgAdapter.stopVoicePlay();
		}
		MobclickAgent.onPageEnd("ServiceTeamMessageActivity");
	}

	@Override
	public void onRefresh() {
		// Pull-down refresh reloads with the grown mLimit, which brings older messages in above
		// the current ones.
		loadMore(mLimit);
	}

	@Override
	public void onLoadMore() {
	}
}
