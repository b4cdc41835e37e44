/*
 * Runs the chat screen for one conversation thread, identified by the address and thread id in the
 * launching Intent. Messages come from a CursorLoader that re-queries the newest rows of the
 * thread with a growing limit. The adapter reverses cursor order so the oldest message is at the
 * top. Text, image and voice messages are built as Message objects and handed to MsgService
 * through startService under the "MESSAGEE" extra; the list changes only when the loader delivers
 * again. The input bar switches between the voice, face and extra panels, and resetAttachment
 * hides all of them before one is shown. Recording state (mMediaRecorder, mRecording,
 * mSampleStart, mPreviousVUMax) is shared by the voice touch listener and the Handler runnables
 * that drive the volume meter and the timer.
 */
package com.sydanix.mobilehealth.ui.message;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.broadcast.FileTransferProcessRceiver;
import com.sydanix.mobilehealth.data.Contact;
import com.sydanix.mobilehealth.data.Message;
import com.sydanix.mobilehealth.data.Threads;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.service.MsgService;
import com.sydanix.mobilehealth.ui.WebActivity;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorHomeWrapActivity;
import com.sydanix.mobilehealth.util.CashUtils;
import com.sydanix.mobilehealth.util.DateUtil;
import com.sydanix.mobilehealth.util.FileManager;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.media.mp3recorder.Mp3Recorder;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.picturebrowser.PictureGroupActivity;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IXListViewListener so that a pull-down on the list calls onRefresh, which reloads a
 * larger window of the newest messages. Pull-up loading is switched off in initView, so onLoadMore
 * is never needed.
 */
public class MessageActivity extends BaseActivity implements XListView.IXListViewListener {
    private static final Log logger = LogFactory.getLog(MessageActivity.class);

    /**
     * Intent extra keys read in onCreate. The address and thread id keys are also reused as keys
     * in the loader Bundle built by loadMore.
     */
    public static final String PARAM_ADDRESS = "address";
    public static final String PARAM_THREAD_ID = "thread_id";
    public static final String PARAM_CONTACT = "contact";

    /**
     * Request code passed to PictureGroupActivity; onActivityResult acts only on results that
     * carry this code.
     */
    private static final int REQUEST_CODE_GET_IMAGE = 1000;

    /**
     * Bundle keys under which loadMore hands the paging window to onCreateLoader.
     */
    private static final String PARAM_START = "start";
    private static final String PARAM_LIMIT = "limit";

    /**
     * The start offset is always DEFAULT_START, so each load reads from the newest message. Only
     * the limit grows, by DEFAULT_LIMIT per load.
     */
    private static final int DEFAULT_START = 0;
    private static final int DEFAULT_LIMIT = 20;

    // 正在激活的会话
    public static long sThreadId = -1;

    /**
     * Row count to ask for on the next refresh. onLoadFinished sets it to the rows just received
     * plus 20. For example, a first load of 20 rows makes it 40; if the thread holds only 15 rows
     * it becomes 35.
     */
    private int mLimit = DEFAULT_LIMIT;
    private UserInfo mUserInfo;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private XListView mXListView;
    private MsgDataLoaderListener mMsgDataLoaderListener;
    private MsgAdapter mMsgAdapter;
    /**
     * -1 marks a missing thread: onCreate then skips initView and the screen stays without views
     * bound or a loader.
     */
    private long mThreadId = -1;
    private Threads mThreads;
    private String mAddress;
    private Contact mContact;

    // 其他附件
    private View mContentPanel;
    private LinearLayout mDots;
    private EditText mContentEt;
    private Button mSendBtn;
    private ImageView mVoiceDelIv;
    private ImageButton mVoiceIb;
    private View mVoicePanel;
    private ImageButton mImgIb;
    private ImageButton mPhotoIb;
    private ImageButton mFaceIb;
    private ImageButton mOtherIb;
    private View mOtherPanel;
    private View mFacePanel;
    private View mPressVoice;
    private View mVolumePanel;
    private TextView mVoiceTimeTv;
    private TextView mPressToSayTv;
    private ImageView mLeftVoiceIv;
    private ImageView mRightVoiceIv;

    /**
     * Non-null only while a recording is running. startVoice creates it; stopVoice and cancelVoice
     * release it and set it back to null; updateVUMeterView reads its amplitude.
     */
    private MediaRecorder mMediaRecorder;
    private TextView mConsultCoseTv;
    private LoadingDialog mLoadingDialog;
    private DisplayImageOptions mDisplayImageOptions;
    private DisplayImageOptions mDisplayIconImageOptions;
    /**
     * Created and registered in initView. MsgAdapter.newView hands every image row view to it, so
     * it must exist before the first row is built.
     */
    private FileTransferProcessRceiver mFileTransferProcessRceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before any findViewById call in initView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the input bar stays visible
        // above it. STATE_HIDDEN keeps the keyboard closed when the screen first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mUserInfo = UserInfo.getUserInfo(this);


        // The thread id defaults to -1 when the extra is absent, and that value suppresses the
        // whole view setup below.
        mAddress = getIntent().getStringExtra(MessageActivity.PARAM_ADDRESS);
        mThreadId = getIntent().getLongExtra(MessageActivity.PARAM_THREAD_ID, -1);

        logger.debug("address=" + mAddress + ",thread_id=" + mThreadId);

        // An empty address closes the screen at once. The return matters because the code below
        // dereferences mContact, which would still be null.
        if (TextUtils.isEmpty(mAddress)) {
            finish();
            return;
        }else{
            //先从数据库查找对方
            mContact=Contact.get(mAddress);
            // An address not yet in the contact store gets a new contact whose display name is the
            // address itself. The title therefore reads "address(address)" for an unknown peer.
            if (mContact == null) {
                mContact = Contact.addContact(mAddress, mAddress);
            }
        }

        // 如果有未找到的线程则返回
        if (mThreadId >= 0) {
            // The thread is loaded before initView, because initView reads its topic and
            // checkSendable reads its env and treat id.
            mThreads = Threads.getThread(MessageActivity.this, mThreadId);
            // Publishes the open thread in the static field so that code elsewhere can compare an
            // incoming message against it. onDestroy puts -1 back.
            sThreadId = mThreadId;
            // The title is built as the contact name followed by the address in parentheses, for
            // example "Name(address)".
            setLeftTitle(mContact.getContact() + "(" + mAddress + ")");
            // Marks the thread read before the list is built.
            setConvRead();
            initView();
        }
    }

    @Override
    protected void onDestroy() {
        // sThreadId is cleared whatever thread this instance showed. unBindReceiver checks for
        // null, because the receiver exists only if initView ran.
        super.onDestroy();
        sThreadId = -1;
        unBindReceiver();
    }

    private void initView() {
        // Registered first, because rows created by MsgAdapter.newView register their image views
        // with this receiver.
        bindReceiver();
        // Shown and dismissed by CloseConsultResponseListener around the close-consultation
        // request.
        mLoadingDialog = new LoadingDialog(this);
        // Options for message images: the empty-image placeholder is used for a missing URI and
        // for a failed load, images are cached on disc, and corners are rounded with a radius of
        // 10.
        mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_empty_img)
                .showImageOnFail(R.mipmap.ic_empty_img).cacheOnDisc().displayer(new RoundedBitmapDisplayer(10)).build();
        // Options for avatars: the same fallback rules, with the empty-contact placeholder and a
        // circular displayer.
        mDisplayIconImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_empty_contact)
                .showImageOnFail(R.mipmap.ic_empty_contact).cacheOnDisc().displayer(new CircleDisplayer()).build();
        // The header's right icon opens DoctorHomeWrapActivity and passes the chat address as
        // "doctorIm".
        setOnHeaderRightClickListener(R.mipmap.ic_chat_head, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MessageActivity.this, DoctorHomeWrapActivity.class);
                intent.putExtra("doctorIm", mAddress);
                startActivity(intent);
            }
        });
        mXListView = (XListView) findViewById(android.R.id.list);
        // Pull-up loading is turned off, so only pull-down reaches this activity, through
        // onRefresh.
        mXListView.setPullLoadEnable(false);
        mXListView.setXListViewListener(this);

        // The first load asks for DEFAULT_LIMIT rows. The adapter is created later, when the
        // loader delivers.
        loadMore(mLimit);

        mSendBtn = (Button) findViewById(R.id.btn_send);
        mSendBtn.setOnClickListener(new SendMsgListener());

        mVoiceDelIv = (ImageView) findViewById(R.id.voice_del_iv);

        mLeftVoiceIv = (ImageView) findViewById(R.id.left_voice_iv);
        mRightVoiceIv = (ImageView) findViewById(R.id.right_voice_iv);

        mContentEt = (EditText) findViewById(R.id.content_et);
        // The watcher keeps the send button enabled only while the field holds at least one
        // character.
        mContentEt.addTextChangedListener(new ContentTextWatcher());
        // Tapping the text field closes any open attachment panel, so the keyboard and a panel are
        // not both shown.
        mContentEt.setOnClickListener(new OnClickListener() {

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

        // The listener sits on the whole voice panel, not on the record button. onTouch decides by
        // screen coordinates whether a press starts on the button, and whether later moves reach
        // the delete icon.
        mVoicePanel.setOnTouchListener(new VoicePanelTouchListener(this, mPressVoice, mVoiceDelIv));

        mVoiceIb = (ImageButton) findViewById(R.id.voice_ib);
        // Show/hide toggle: hideSoftInput and resetAttachment first close everything. A Boolean
        // tag on the button then records whether this button last opened its panel. When the tag
        // is null or false, the selected icon and the panel are shown. When it is true, the tag is
        // only cleared, leaving the panel closed by resetAttachment.
        mVoiceIb.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSoftInput();
                resetAttachment();
                Boolean selected = (Boolean) v.getTag();
                if (selected == null || !selected) {
                    v.setTag(true);
                    mVoiceIb.setImageResource(R.mipmap.ic_voice_selected);
                    mVoicePanel.setVisibility(View.VISIBLE);
                } else {
                    v.setTag(false);
                }
            }
        });

        mImgIb = (ImageButton) findViewById(R.id.img_ib);
        mPhotoIb = (ImageButton) findViewById(R.id.photo_ib);
        mFaceIb = (ImageButton) findViewById(R.id.face_ib);
        mOtherIb = (ImageButton) findViewById(R.id.other_ib);

        mOtherPanel = findViewById(R.id.other_panel);
        mFacePanel = findViewById(R.id.face_panel);

        // Same toggle scheme as the voice button, for the extra panel. This button is visible only
        // for threads that have a topic.
        mOtherIb.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSoftInput();
                resetAttachment();
                Boolean selected = (Boolean) v.getTag();
                if (selected == null || !selected) {
                    v.setTag(true);
                    mOtherIb.setImageResource(R.mipmap.ic_other_selected);
                    mOtherPanel.setVisibility(View.VISIBLE);
                } else {
                    v.setTag(false);
                }
            }
        });

        // 发送图片
        mImgIb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                resetAttachment();
                Intent intent = new Intent(MessageActivity.this, PictureGroupActivity.class);
                startActivityForResult(intent, REQUEST_CODE_GET_IMAGE);

            }
        });

        // Only hides the keyboard and closes panels; no capture is started from here.
        mPhotoIb.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSoftInput();
                resetAttachment();
            }
        });

        // Same toggle scheme as the voice button, for the face grid.
        mFaceIb.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSoftInput();
                resetAttachment();
                Boolean selected = (Boolean) v.getTag();
                if (selected == null || !selected) {
                    v.setTag(true);
                    mFaceIb.setImageResource(R.mipmap.ic_face_selected);
                    mFacePanel.setVisibility(View.VISIBLE);
                } else {
                    v.setTag(false);
                }
            }
        });

        // Format string that updateTimerView fills with whole minutes and then the remaining
        // seconds.
        mTimerFormat = getResources().getString(R.string.timer_format);

        mDots = (LinearLayout) findViewById(R.id.dots);

        mFaceViewPager = (ViewPager) findViewById(R.id.face_pager);

        // Face pages are built once, and the dot indicators are added to mDots as a side effect.
        // The pager adapter only adds and removes these prebuilt views.
        List<View> faceItems = buildFacePagerItemView();
        FacePageAdapter facePageAdapter = new FacePageAdapter(faceItems);
        mFaceViewPager.setAdapter(facePageAdapter);
        mFaceViewPager.setOnPageChangeListener(new FaceOnPageChangeListener());

        // The extra-panel button is shown only when the thread carries a topic; otherwise it is
        // GONE and takes no space.
        if (!TextUtils.isEmpty(mThreads.getTopic())) {
            mOtherIb.setVisibility(View.VISIBLE);
        } else {
            mOtherIb.setVisibility(View.GONE);
        }

        mConsultCoseTv = (TextView) findViewById(R.id.consult_cose_tv);
        mConsultCoseTv.setOnClickListener(new ConsultCloseListener());

        mContentPanel = findViewById(R.id.content_panel);

        // The whole input area is hidden for addresses that Contact.isChatableAddress rejects,
        // which leaves the screen read-only.
        if (Contact.isChatableAddress(mAddress)) {
            mContentPanel.setVisibility(View.VISIBLE);
        } else {
            mContentPanel.setVisibility(View.GONE);
        }

    }

    /**
     * Returns false only for threads whose env is 1 and that have no treat id. Before refusing, it
     * reloads the thread from storage once, so a treat id written after the screen opened is
     * picked up. The reload replaces mThreads, and later reads by other methods see the fresh
     * object. Every other env value passes.
     */
    private boolean checkSendable() {
        boolean result = true;
        if (mThreads.getEnv() == 1) {
            if (TextUtils.isEmpty(mThreads.getTreatId())) {
                mThreads = Threads.getThread(MessageActivity.this, mThreadId);
                if (TextUtils.isEmpty(mThreads.getTreatId())) {
                    ToastUtil.toast(this, "您尚未接诊无法发送消息！");
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Registers the file-transfer receiver for its single action string. onDestroy undoes this
     * through unBindReceiver.
     */
    private void bindReceiver() {
        mFileTransferProcessRceiver = new FileTransferProcessRceiver();

        IntentFilter fileTransferProcessFilter = new IntentFilter();
        fileTransferProcessFilter.addAction("A.BROADCAST.DATA.MESSAGE.FILE_TRANSFER");

        registerReceiver(mFileTransferProcessRceiver, fileTransferProcessFilter);
    }

    private void unBindReceiver() {
        if (mFileTransferProcessRceiver != null) {
            unregisterReceiver(mFileTransferProcessRceiver);
        }
    }

    /**
     * The face grid is 7 columns by 3 rows, which is 21 cells per page: 20 faces and the delete
     * cell.
     */
    private ViewPager mFaceViewPager;
    private List<String> mStaticFacesList = new ArrayList<String>();
    private static int FACE_COLUMNS = 7;
    private static int FACE_ROWS = 3;

    /**
     * Lists the face PNGs in assets under face/png and drops the delete icon from the list. It
     * then slices the list into pages of 20 faces, appends the delete cell to each page, and
     * builds a grid view per page. For 45 faces, 45 % 20 = 5 is not zero, so pageCount = 45 / 20 +
     * 1 = 3, with 20, 20 and 5 faces.
     */
    private List<View> buildFacePagerItemView() {
        // Cleared first, so a second call does not duplicate the faces.
        mStaticFacesList.clear();

        try {
            // If listing the assets fails, the list stays empty. 0 % 20 is 0, so pageCount is 0,
            // and no pages or dots are built.
            String[] faces = getAssets().list("face/png");
            for (int i = 0; i < faces.length; i++) {
                mStaticFacesList.add(faces[i]);
            }
            // Removed here so that the delete icon appears only as the last cell of each page,
            // never among the faces.
            mStaticFacesList.remove("emotion_del_normal.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        int pageCount = 0;

        int count = mStaticFacesList.size();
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

            // The end index is clamped to the list size for the last page. For 45 faces, page 2
            // runs from 40 to min(60, 45) = 45.
            faceItems.addAll(mStaticFacesList.subList(i * (FACE_COLUMNS * FACE_ROWS - 1),
                    (FACE_COLUMNS * FACE_ROWS - 1) * (i + 1) > mStaticFacesList.size() ? mStaticFacesList.size() : (FACE_COLUMNS * FACE_ROWS - 1) * (i + 1)));

            // Appended to every page, so each grid ends with the delete cell.
            faceItems.add("emotion_del_normal.png");

            FaceGridAdapter faceGridAdapter = new FaceGridAdapter(this, faceItems);
            gridview.setAdapter(faceGridAdapter);
            gridview.setNumColumns(FACE_COLUMNS);

            // FaceGridAdapter.getView sets the cell's tag to the full asset path
            // "face/png/<name>". The listener tells the delete cell apart by that tag rather than
            // by position.
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    String png = view.getTag().toString();
                    if (!png.contains("emotion_del_normal")) {
                        insertFace(getFace(png));
                    } else {
                        deleteContent();
                    }
                }
            });
            items.add(facePageView);
        }

        // A single page gets no dots, and FaceOnPageChangeListener then highlights none.
        if (pageCount > 1) {
            // The margins are raw pixels, not dp, so the dot spacing depends on screen density.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(15, 0, 15, 0);

            for (int i = 0; i < pageCount; i++) {
                ImageView dot = new ImageView(this);
                dot.setLayoutParams(lp);

                // The first dot starts highlighted, to match the pager's initial page.
                // FaceOnPageChangeListener moves the highlight afterwards.
                if (i == 0) {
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
     * Builds the token "#[face/png/<name>]#" and covers all of it with an ImageSpan of the decoded
     * asset. The edit field shows the picture, but its text holds the token, and SendMsgListener
     * sends that text. If the asset cannot be opened, the exception is caught after the append,
     * and the token is returned without an image.
     */
    private SpannableStringBuilder getFace(String png) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        try {
            String tempText = "#[" + png + "]#";
            sb.append(tempText);
            sb.setSpan(new ImageSpan(this, BitmapFactory.decodeStream(getAssets().open(png))), sb.length() - tempText.length(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb;
    }

    /**
     * Backspace for the face grid. With a selection, the selection is deleted. With a caret not at
     * position 0, it removes a whole face token when isDeletePng matches before the caret,
     * otherwise one character. Both the sample token and real tokens are 29 characters long, so
     * the sample's length is the number of characters removed.
     */
    private void deleteContent() {
        if (mContentEt.getText().length() != 0) {
            int iCursorEnd = Selection.getSelectionEnd(mContentEt.getText());
            int iCursorStart = Selection.getSelectionStart(mContentEt.getText());
            // A caret at 0 has nothing before it. An empty field is already excluded by the length
            // check above.
            if (iCursorEnd > 0) {
                if (iCursorEnd == iCursorStart) {
                    if (isDeletePng(iCursorEnd)) {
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
     * Reports whether the 29 characters before the caret form a face token with a three-digit
     * number, such as "#[face/png/f_static_012.png]#". For "hi" followed by that token and a caret
     * at 31, the last 29 characters match, so the result is true. Text shorter than 29 characters
     * before the caret always gives false.
     */
    private boolean isDeletePng(int cursor) {
        String st = "#[face/png/f_static_000.png]#";
        String content = mContentEt.getText().toString().substring(0, cursor);
        if (content.length() >= st.length()) {
            String checkStr = content.substring(content.length() - st.length(), content.length());
            String regex = "(\\" + "#\\[face/png/f_static_)\\d{3}(.png\\]\\#)";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(checkStr);
            return m.matches();
        }
        return false;
    }

    /**
     * Like typing: any selected text is replaced by the face token. The caret is read again after
     * the removal, because deleting the selection moves it to the selection start.
     */
    private void insertFace(CharSequence text) {
        int iCursorStart = Selection.getSelectionStart(mContentEt.getText());
        int iCursorEnd = Selection.getSelectionEnd(mContentEt.getText());
        if (iCursorStart != iCursorEnd) {
            mContentEt.getText().replace(iCursorStart, iCursorEnd, "");
        }
        int iCursor = Selection.getSelectionEnd(mContentEt.getText());
        mContentEt.getText().insert(iCursor, text);
    }

    /**
     * Restores every attachment icon to its normal image and hides all three panels. The Boolean
     * tags on the buttons are left as they are.
     */
    private void resetAttachment() {
        mVoiceIb.setImageResource(R.mipmap.ic_voice_normal);
        mImgIb.setImageResource(R.mipmap.ic_img_normal);
        mPhotoIb.setImageResource(R.mipmap.ic_photo_normal);
        mFaceIb.setImageResource(R.mipmap.ic_face_normal);
        mOtherIb.setImageResource(R.mipmap.ic_other_normal);

        mVoicePanel.setVisibility(View.GONE);
        mFacePanel.setVisibility(View.GONE);
        mOtherPanel.setVisibility(View.GONE);
    }

    private void hideSoftInput() {
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when an input method is active, using the text field's window
        // token.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);
        }
    }

    private class ContentTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any character, even a space, enables sending. SendMsgListener trims the text and
            // ignores a result that is empty.
            if (s.length() > 0) {
                mSendBtn.setEnabled(true);
            } else {
                mSendBtn.setEnabled(false);
            }
        }
    }

    /**
     * Handles the press-and-hold gesture. A press on the record button starts recording, and
     * moving onto the delete icon arms a cancel. Lifting the finger sends, or discards when the
     * cancel is armed or the take is under a second. A cancelled gesture discards.
     */
    private class VoicePanelTouchListener implements View.OnTouchListener {
        private Context mContext;
        // 按住说话
        private View mSayView;
        // 删除语音
        private View mDelView;

        /**
         * Screen rectangle of the delete icon, computed again on each ACTION_DOWN so that it
         * follows layout changes. MOVE events test against it.
         */
        private RectF mDelViewRect;

        /**
         * Armed when a move enters the delete rectangle and disarmed when it leaves. Reset on
         * every ACTION_DOWN.
         */
        private boolean mNeedDelVoice;
        private File mFile;

        public VoicePanelTouchListener(Context context, View sayView, View delView) {
            mContext = context;
            mSayView = sayView;
            mDelView = delView;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            logger.debug("event===" + event.getAction());

            // Returning false for an ACTION_DOWN outside the record button tells Android that the
            // panel does not take the gesture. The later MOVE and UP events of that gesture then
            // never arrive.
            boolean result = false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // 按下事件区域计算

                int[] location = new int[2];
                mSayView.getLocationOnScreen(location);
                // getRawX and getRawY are screen coordinates, so the button's bounds are taken
                // from getLocationOnScreen to compare in the same space.
                RectF pressViewRect = new RectF(location[0], location[1], location[0] + mSayView.getWidth(), location[1] + mSayView.getHeight());

                int[] delLocation = new int[2];
                mDelView.getLocationOnScreen(delLocation);
                mDelViewRect = new RectF(delLocation[0], delLocation[1], delLocation[0] + mDelView.getWidth(), delLocation[1] + mDelView.getHeight());

                mNeedDelVoice = false;

                // 在录音按钮上，则开始录音
                if (pressViewRect.contains(event.getRawX(), event.getRawY())) {
                    logger.debug("按下区域正确");
                    mSayView.setPressed(true);

                    startVoice();
                    result = true;
                } else {
                    logger.debug("按下区域不正确");
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // The pressed state and the flag change only on a transition into or out of the
                // rectangle. Moves that stay on one side return false.
                boolean contain = mDelViewRect.contains(event.getRawX(), event.getRawY());
                if (!mNeedDelVoice && contain) {
                    logger.debug("在删除区域");
                    mDelView.setPressed(true);
                    mNeedDelVoice = true;
                    result = true;
                } else if (mNeedDelVoice && !contain) {
                    logger.debug("不在删除区域");
                    mDelView.setPressed(false);
                    mNeedDelVoice = false;
                    result = true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // 释放
                mSayView.setPressed(false);
                mDelView.setPressed(false);

                // Release sends only when the cancel is not armed and at least one second has
                // passed since mSampleStart. A release at 800 ms discards; one at 1200 ms calls
                // stopVoice.
                if (mNeedDelVoice) {
                    logger.debug("需要删除");
                    cancelVoice();
                } else {
                    logger.debug("直接发送");
                    if (System.currentTimeMillis() - mSampleStart < 1000) {
                        logger.debug("不足1秒取消发送");
                        cancelVoice();
                    } else {
                        stopVoice();
                    }
                }

                result = true;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                mSayView.setPressed(false);
                mDelView.setPressed(false);
                cancelVoice();
                result = true;
            }

            return result;
        }

        /**
         * Always records to the same "voice.amr" file in the voice cache. stopVoice hands it to
         * FileManager.saveVoice before the next take overwrites it. If prepare or start throws,
         * the recorder is released, the panel is reset and the meter and timer are not started.
         */
        private void startVoice() {
            logger.debug("开始录音");
            // Swaps the "press to say" hint for the volume panel while recording.
            mPressToSayTv.setVisibility(View.GONE);
            mVolumePanel.setVisibility(View.VISIBLE);

            // A 50 ms vibration confirms that recording has begun.
            Vibrator vib = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            vib.vibrate(50);

            // Set before the recorder is built, so that progress() and the release check in
            // onTouch measure from the moment of the press.
            mRecording = true;
            mSampleStart = System.currentTimeMillis();

            mMediaRecorder = new MediaRecorder();
            // The audio source, output format and encoder must be set in this order, before
            // setOutputFile and prepare, as MediaRecorder requires.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mFile = new File(CashUtils.getVoiceCacheDir(MessageActivity.this), "voice.amr");
            mMediaRecorder.setOutputFile(mFile.getAbsolutePath());

            try {
                mMediaRecorder.prepare();
                mMediaRecorder.start();
                Toast.makeText(MessageActivity.this, "开始录制", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                logger.debug("start recording failed: " + e);
                mMediaRecorder.release();
                mMediaRecorder = null;
                mRecording = false;
                mPressToSayTv.setVisibility(View.VISIBLE);
                mVolumePanel.setVisibility(View.GONE);
                return;
            }

            // Each call reposts itself through mHandler for as long as mRecording stays true,
            // which starts both the meter loop and the timer loop.
            updateVUMeterView();
            updateTimerView();
        }

        private void stopVoice() {
            logger.debug("结束录音");

            // The recorder is null when prepare or start failed in startVoice. There is then
            // nothing to stop, and nothing is sent.
            if (mMediaRecorder == null) {
                return;
            }

            if (mMediaRecorder != null) {
                mMediaRecorder.stop();
                mMediaRecorder.release();
                mMediaRecorder = null;
            }

            // Clearing the flag ends both self-posting loops at their next run. The runnables run
            // on the main thread like this method, so none can see the recorder null while the
            // flag is still true.
            mRecording = false;

            // The 100 ms delay matches the meter loop's period. The reset runs after any meter
            // update already posted, and puts both volume images back to level 0.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLeftVoiceIv.setImageResource(RES_LEFT_VOICE_SIZE[0]);
                    mRightVoiceIv.setImageResource(RES_RIGHT_VOICE_SIZE[0]);
                    mPressToSayTv.setVisibility(View.VISIBLE);
                    mVolumePanel.setVisibility(View.GONE);
                }
            }, 100);

            // The fixed cache file is passed to FileManager.saveVoice, and the returned File is
            // what the message points to. The next take may overwrite the cache file.
            File voiceFile = FileManager.saveVoice(MessageActivity.this, mFile);

            // Checked after saving. When sending is refused, the saved file stays on disk and no
            // message is queued.
            if (checkSendable()) {
                // The Message is built with type 2. In this class 2 is used for voice, 1 for
                // images and 0 for text. MsgService takes the message from the "MESSAGEE" extra.
                Message message = Message.buildMessage();
                message.setSelf(mUserInfo.getIm());
                message.setAddress(mAddress);
                message.setMsgStatus(4);
                message.setMediaFilePath(voiceFile.toString());
                message.setSeen(true);
                message.setThreadId(mThreadId);
                message.setType(2);

                Intent intent = new Intent(MessageActivity.this, MsgService.class);
                intent.putExtra("MESSAGEE", message);
                startService(intent);
            }
        }

        /**
         * Discards the current take. MediaRecorder.stop throws a RuntimeException when no valid
         * audio was captured, for example right after start, so the exception is caught. Release,
         * the flag reset and the file deletion still run. Nothing happens when no recorder exists.
         */
        private void cancelVoice() {
            logger.debug("删除录音");
            if (mMediaRecorder != null) {
                try {
                    mMediaRecorder.stop();
                } catch (RuntimeException e) {
                    logger.debug("stop recording failed: " + e);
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
     * Shows the path of a finished recording in a toast.
     */
    private class VoiceRecorderCompleteListener implements Mp3Recorder.RecorderCompleteListener {

        @Override
        public void onComplete(File file) {
            ToastUtil.toast(MessageActivity.this, file.toString());
        }

    }

    private class SendMsgListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // The check runs before the field is cleared, so a refused send keeps the typed text.
            if (checkSendable()) {
                String content = mContentEt.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                // The field is cleared before the service is started. The sent text appears only
                // when the loader delivers the stored message.
                mContentEt.setText("");

                Message message = Message.buildMessage();
                message.setSelf(mUserInfo.getIm());
                message.setAddress(mAddress);
                message.setMsgStatus(4);
                message.setBody(content);
                message.setSeen(true);
                message.setThreadId(mThreadId);
                message.setType(0);
                logger.debug("message====" + message);

                Intent intent = new Intent(MessageActivity.this, MsgService.class);
                intent.putExtra("MESSAGEE", message);
                startService(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results for other request codes fall through to super without
        // sending anything.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_GET_IMAGE) {
            if (!checkSendable()) {
                return;
            }

            // The picker returns absolute paths under "images". Each file is copied through
            // FileManager.saveImage, and sources it returns null for are skipped.
            ArrayList<String> paths = data.getStringArrayListExtra("images");

            logger.debug("paths==" + paths);

            ArrayList<String> localPaths = new ArrayList<String>();
            for (String path : paths) {
                File newFile = FileManager.saveImage(MessageActivity.this, new File(path));
                if (newFile != null) {
                    localPaths.add(newFile.getAbsolutePath());
                }
            }

            logger.debug("localPaths==" + localPaths);

            // One type-1 message is queued per saved image, in the picker's order, and each
            // message becomes its own service start.
            for (String localPath : localPaths) {
                Message message = Message.buildMessage();
                message.setSelf(mUserInfo.getIm());
                message.setAddress(mAddress);
                message.setMsgStatus(4);
                message.setMediaFilePath(localPath);
                message.setSeen(true);
                message.setThreadId(mThreadId);
                message.setType(1);

                Intent intent = new Intent(MessageActivity.this, MsgService.class);
                intent.putExtra("MESSAGEE", message);
                startService(intent);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.debug(item.getItemId());
        // The action-bar home item closes the screen. Other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * restartLoader drops any earlier loader with this id, so every call runs a fresh query with
     * the given limit. Because start is always 0, a refresh reads the whole newest window again
     * instead of appending an older page. onCreateLoader reads only the thread id, start and limit
     * from the Bundle.
     */
    private void loadMore(int limit) {
        mMsgDataLoaderListener = new MsgDataLoaderListener();
        Bundle args = new Bundle();
        args.putLong(MessageActivity.PARAM_THREAD_ID, mThreadId);
        args.putString(MessageActivity.PARAM_ADDRESS, getIntent().getStringExtra(MessageActivity.PARAM_ADDRESS));
        args.putInt(PARAM_START, DEFAULT_START);
        args.putInt(PARAM_LIMIT, limit);
        getSupportLoaderManager().restartLoader(MsgDataLoaderListener.ITEM_LOAD_MESSAGE, args, mMsgDataLoaderListener);
    }

    private class MsgDataLoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * Loader id used by loadMore and checked in onCreateLoader.
         */
        public static final int ITEM_LOAD_MESSAGE = 13;

        private final Uri uri = AppDatas.CONTENT_MESSAGE_URI;

        /**
         * The column order is fixed: bindView reads columns by index 0 to 7 in exactly this order.
         */
        private String[] projection = new String[]{"_id", "address", "msg_status", "type", "body", "media_file_path", "created_time",
                "media_url"};

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader = null;
            if (ITEM_LOAD_MESSAGE == id) {
                long threadId = args.getLong(PARAM_THREAD_ID);
                int start = args.getInt(PARAM_START, DEFAULT_START);
                int limit = args.getInt(PARAM_LIMIT, DEFAULT_LIMIT);

                // Only rows of this thread with one of the listed msg_status values are shown.
                String selection = "thread_id=" + threadId + " AND msg_status in (1,0,5,4)";

                // The LIMIT and OFFSET clauses ride inside the sort string. With a limit of 40 the
                // order becomes "created_time desc  limit 40 offset 0", so cursor row 0 is the
                // newest message.
                String order = "created_time desc  limit " + limit + " offset " + start;

                loader = new CursorLoader(MessageActivity.this, uri, projection, selection, null, order);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            logger.debug("cursor=" + cursor.getCount());
            // The next refresh asks for 20 more rows than this delivery held.
            mLimit = cursor.getCount() + DEFAULT_LIMIT;

            // Three cases. On a pull-refresh, a new adapter is set and the previous top row keeps
            // its place. On any other later delivery, for example after a message was stored, the
            // cursor is swapped and the list jumps to the bottom. On the first delivery, the
            // adapter is created and the list jumps to the bottom.
            if (mMsgAdapter != null) {
                if (mXListView.isPullRefreshing()) {
                    int headerCount = mXListView.getHeaderViewsCount();
                    int firstVisiblePos = mXListView.getFirstVisiblePosition();
                    // Measured before the adapter is replaced, because both helpers read the old
                    // adapter's count and the children on screen.
                    int newCursorPosition = getPositionInNewCursor(cursor.getCount(), firstVisiblePos);
                    int offsetY = getOffsetY(firstVisiblePos, newCursorPosition);

                    mXListView.stopRefresh();
                    mMsgAdapter = new MsgAdapter(MessageActivity.this, cursor);
                    mXListView.setAdapter(mMsgAdapter);
                    // The header count is added back because setSelectionFromTop counts header
                    // views as list positions.
                    mXListView.setSelectionFromTop(newCursorPosition + headerCount, offsetY);
                    logger.debug("---1-》" + mMsgAdapter.getCount());
                } else {
                    mMsgAdapter.changeCursor(cursor);
                    mXListView.setSelection(mMsgAdapter.getCount());
                    logger.debug("--2--》" + mMsgAdapter.getCount());
                }
            } else {
                mMsgAdapter = new MsgAdapter(MessageActivity.this, cursor);
                mXListView.setAdapter(mMsgAdapter);
                mXListView.setSelection(mMsgAdapter.getCount());
                logger.debug("--3--》" + mMsgAdapter.getCount());
            }
        }

        /**
         * During a refresh the header sits at position 0, so the first data row is position 1. The
         * older rows that were added move that row down by (new count - old count). Old 20 rows,
         * new 40, one header, first visible 0: item 1 gives 40 - 20 + 1 - 1 = 20, the old top
         * row's index in the new list.
         */
        private int getPositionInNewCursor(int newCursorCount, int firstVisiblePos) {
            int item = 0;
            if (firstVisiblePos == 0) {
                item = firstVisiblePos + 1;
            }else{
                item=firstVisiblePos;
            }
            int headerCount = mXListView.getHeaderViewsCount();
            int pos = newCursorCount - mMsgAdapter.getCount() + item - headerCount;
            return pos;
        }

        /**
         * Pixel offset of the first visible data row from the list's top; the child at index 1 is
         * used when the header occupies index 0. setSelectionFromTop uses it so the content does
         * not jump.
         */
        private int getOffsetY(int firstVisiblePos, int newCursorPosition) {
            View firstVisibleItem = null;
            if (firstVisiblePos == 0) {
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
     * Every row inflates one layout that holds all message views. bindView shows exactly one of
     * them through MsgViews. Rows are recycled, so each bind must set visibility again rather than
     * rely on the state left by an earlier bind.
     */
    private class MsgAdapter extends CursorAdapter {
        private LayoutInflater mLayoutInflater;

        /**
         * Every voice view created so far. onPause stops them all through stopVoicePlay, and each
         * view's play listener receives the same list.
         */
        private List<PopVoicePlayerView> mVoicePlayerViews = new ArrayList<PopVoicePlayerView>();

        public MsgAdapter(Context context, Cursor c) {
            super(context, c);
            mLayoutInflater = LayoutInflater.from(context);
        }

        public void stopVoicePlay() {
            for (PopVoicePlayerView pvpv : mVoicePlayerViews) {
                pvpv.stopPlayVoice();
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mLayoutInflater.inflate(R.layout.item_message, parent, false);

            TipView tv = (TipView) view.findViewById(R.id.tip_tv);

            SingleArticleView sav = (SingleArticleView) view.findViewById(R.id.single_article);
            // Article taps open WebActivity with the article's URL, titled with the contact name.
            sav.setOnArticleItemClickListener(new SingleArticleView.OnArticleItemClickListener() {

                @Override
                public void onClick(View v, Message.Article article) {
                    Intent intent = new Intent(MessageActivity.this, WebActivity.class);
                    intent.putExtra("title", mContact.getContact());
                    intent.putExtra("url", article.getUrl());
                    startActivity(intent);
                }
            });

            MultiArticleView mav = (MultiArticleView) view.findViewById(R.id.multi_article);
            mav.setOnArticleItemClickListener(new MultiArticleView.OnArticleItemClickListener() {

                @Override
                public void onClick(int index, View v, Message.Article article) {
                    Intent intent = new Intent(MessageActivity.this, WebActivity.class);
                    intent.putExtra("title", mContact.getContact());
                    intent.putExtra("url", article.getUrl());
                    startActivity(intent);
                }
            });


            PopTextView ptv = (PopTextView) view.findViewById(R.id.pop_text);
            PopImageView piv = (PopImageView) view.findViewById(R.id.pop_image);
            PopVoicePlayerView pvpv = (PopVoicePlayerView) view.findViewById(R.id.pop_voice);

            // Each row's image view is handed to the file-transfer receiver. This is why
            // bindReceiver must run before the first row is created.
            mFileTransferProcessRceiver.addPopImageView(piv);

            mVoicePlayerViews.add(pvpv);
            pvpv.setOnPlayVoiceListerner(new PopVoicePlayerView.DefaultPlayVoiceListerner(mVoicePlayerViews));

            piv.getImageView().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String imageUrl = (String) v.getTag();
                    if (!StringUtils.isEmpty(imageUrl)) {
                        Intent intent = new Intent(MessageActivity.this, SpaceImageDetailActivity.class);
                        intent.putExtra("IMAGE_URL", imageUrl);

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

            TopicMsgView tmv = (TopicMsgView) view.findViewById(R.id.topic_msg);

            MsgViews mv = new MsgViews();
            mv.mTipView = tv;
            mv.mSingleArticleView = sav;
            mv.mMultiArticleView = mav;

            mv.mPopTextView = ptv;
            mv.mPopImageView = piv;
            mv.mPopVoicePlayerView = pvpv;

            mv.mNotifyMsgView = nmv;
            mv.mNoticeMsgView = ncmv;

            mv.mTopicMsgView = tmv;
            view.setTag(mv);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The cursor is newest first, and the list shows oldest first. List position p
            // therefore reads cursor row count - 1 - p. With 20 rows, list position 0 reads cursor
            // row 19, the oldest.
            int reversePos = cursor.getCount() - cursor.getPosition() - 1;
            logger.debug("pos-->" + reversePos);
            cursor.moveToPosition(reversePos);

            // 将读取到的cursor数据建立一个Message对象
            Message message = Message.buildMessage();
            // Indices follow the projection order in MsgDataLoaderListener.
            message.setId(cursor.getLong(0));
            message.setAddress(cursor.getString(1));
            message.setMsgStatus(cursor.getInt(2));
            message.setType(cursor.getInt(3));
            message.setBody(cursor.getString(4));

            message.setMediaFilePath(cursor.getString(5));
            message.setCreatedTime(new Date(cursor.getLong(6)));

            message.setMediaUrl(cursor.getString(7));

            MsgViews mv = (MsgViews) view.getTag();
            // The row is decoded into one Msg subtype. When no subtype results, every message view
            // is hidden, and the time and avatars are left untouched.
            Message.Msg msg = message.getMsg();
            if (msg == null) {
                mv.setEmpty();
            } else {
                // Each branch calls exactly one MsgViews getter. Calling the getter is what makes
                // that view the only visible one in the row.
                if (msg instanceof Message.TipMsg) {
                    Message.TipMsg tipMsg = (Message.TipMsg) msg;
                    TipView tv = mv.getTipView();
                    tv.setTipMsg(tipMsg);
                }
                // 文章类
                else if (msg instanceof Message.Articles) {
                    Message.Articles articles = (Message.Articles) msg;
                    // More than one article uses the multi view, exactly one uses the single view,
                    // and an empty list calls neither getter.
                    if (articles.size() > 1) {
                        MultiArticleView mav = mv.getMultiArticleView();
                        mav.setArticles(articles);
                    } else if (articles.size() > 0) {
                        SingleArticleView sav = mv.getSingleArticleView();
                        sav.setArticle(articles.getItems().get(0));
                    }
                }
                // 文字类
                else if (msg instanceof Message.TextMsg) {
                    Message.TextMsg textMsg = (Message.TextMsg) msg;

                    PopTextView ptv = mv.getPopTextView();
                    ptv.setTextMsg(textMsg);
                }
                // 图片语音类
                else if (msg instanceof Message.MediaMsg) {
                    Message.MediaMsg mediaMsg = (Message.MediaMsg) msg;
                    // A local file is preferred over the remote URL. The tag holds the last URI
                    // given to the loader, so rebinding a recycled row with the same image does
                    // not start a new load. The tap listener also reads this tag.
                    if (mediaMsg.getType() == Message.Type.IMAGE) {
                        PopImageView piv = mv.getPopImageView();
                        ImageView imageView = piv.getImageView();
                        logger.debug("mediaMsg.getMediaFilePath()==file://" + mediaMsg.getMediaFilePath());
                        if (!TextUtils.isEmpty(mediaMsg.getMediaFilePath())) {
                            String tag = "";
                            if (imageView.getTag() == null) {
                                tag = "";
                            } else {
                                tag = imageView.getTag().toString();
                            }

                            if (!tag.equals("file://" + mediaMsg.getMediaFilePath())) {
                                mImageLoader.displayImage("file://" + mediaMsg.getMediaFilePath(), imageView, mDisplayImageOptions);
                                imageView.setTag("file://" + mediaMsg.getMediaFilePath());
                            }
                        } else if (!TextUtils.isEmpty(mediaMsg.getMediaUrl())) {
                            String tag = "";
                            if (imageView.getTag() == null) {
                                tag = "";
                            } else {
                                tag = imageView.getTag().toString();
                            }

                            if (!tag.equals(mediaMsg.getMediaUrl())) {
                                mImageLoader.displayImage(mediaMsg.getMediaUrl(), imageView, mDisplayImageOptions);
                                imageView.setTag(mediaMsg.getMediaUrl());
                            }
                        }
                        piv.setMediaMsg(mediaMsg);
                    } else if (mediaMsg.getType() == Message.Type.VOICE) {
                        PopVoicePlayerView pvpv = mv.getPopVoicePlayerView();
                        logger.debug("mediaMsg.getMediaFilePath()==file://" + mediaMsg.getMediaFilePath());
                        if (!TextUtils.isEmpty(mediaMsg.getMediaFilePath())) {
                            pvpv.setMediaMsg(mediaMsg);
                        }
                    }
                }
                //通知消息
                else if (msg instanceof Message.NotifyMsg) {
                    Message.NotifyMsg notifyMsg = (Message.NotifyMsg) msg;
                    NotifyMsgView nmv = mv.getNotifyMsgView();
                    nmv.setNotifyMsg(notifyMsg);
                } else if (msg instanceof Message.NoticeMsg) {
                    Message.NoticeMsg noticeMsg = (Message.NoticeMsg) msg;
                    // The notice view takes its time from the row's created_time column, not from
                    // the message body.
                    noticeMsg.setTime(message.getCreatedTime().getTime());
                    NoticeMsgView ncmv = mv.getNoticeMsgView();
                    ncmv.setNoticeMsg(noticeMsg);
                } else if (msg instanceof Message.TopicMsg) {
                    Message.TopicMsg topicMsg = (Message.TopicMsg) msg;

                    TopicMsgView tmv = mv.getTopicMsgView();
                    tmv.setTopicMsg(topicMsg);

                    logger.debug("--------------------------->" + topicMsg.getTopicId() + "," + topicMsg.getIllness());
                }

                TextView timeTv = (TextView) view.findViewById(R.id.time_tv);
                String timeStr = "";
                try {
                    // Formatted as "yyyy/MM/dd HH:mm". The time view is hidden if formatting
                    // throws.
                    timeStr = DateUtil.getDateStr(message.getCreatedTime(), "yyyy/MM/dd HH:mm");
                    timeTv.setVisibility(View.VISIBLE);
                    timeTv.setText(timeStr);
                } catch (Exception e) {
                    timeTv.setVisibility(View.GONE);
                }

                ImageView mFromIv = (ImageView) view.findViewById(R.id.from_iv);
                ImageView mMeIv = (ImageView) view.findViewById(R.id.me_iv);
                // Both avatars are hidden first, so recycled rows do not keep a stale one. Only
                // text, media and topic messages show an avatar: the contact's icon for incoming
                // messages and the user's icon for outgoing ones. The tag check skips reloading an
                // icon that is already shown.
                mMeIv.setVisibility(View.GONE);
                mFromIv.setVisibility(View.GONE);

                if (msg instanceof Message.TextMsg || msg instanceof Message.MediaMsg || msg instanceof Message.TopicMsg) {
                    if (msg.isInMsg()) {
                        String tag = "";
                        if (mFromIv.getTag() == null) {
                            tag = "";
                        } else {
                            tag = mFromIv.getTag().toString();
                        }

                        if (!tag.equals(mContact.getIconUrl())) {
                            mImageLoader.displayImage(mContact.getIconUrl(), mFromIv, mDisplayIconImageOptions);
                            mFromIv.setTag(mContact.getIconUrl());
                        }
                        mFromIv.setVisibility(View.VISIBLE);
                    } else {
                        String tag = "";
                        if (mMeIv.getTag() == null) {
                            tag = "";
                        } else {
                            tag = mMeIv.getTag().toString();
                        }
                        logger.debug("tag=" + tag + ",mUserInfo.getIconUrl()=" + mUserInfo.getIconUrl());
                        if (!tag.equals(mUserInfo.getIconUrl())) {
                            mImageLoader.displayImage(mUserInfo.getIconUrl(), mMeIv, mDisplayIconImageOptions);
                            mMeIv.setTag(mUserInfo.getIconUrl());
                        }
                        mMeIv.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        /**
         * Holds the nine message views of one row, and is stored as the row view's tag. Each
         * getter first calls resetViews with its own key, so getting a view makes it the only one
         * visible.
         */
        private class MsgViews {

            /**
             * These keys are used only by the resetViews switch. They are not the message type
             * values stored in the database.
             */
            private static final int MSG_TYPE_SINGLE_ARTICLE = 0;
            private static final int MSG_TYPE_MULTI_ARTICLE = 1;
            private static final int MSG_TYPE_TEXT = 2;
            private static final int MSG_TYPE_IMAGE = 3;
            private static final int MSG_TYPE_VOICE = 4;
            private static final int MSG_TYPE_NOTIFY = 5;
            private static final int MSG_TYPE_TIP = 6;
            private static final int MSG_TYPE_NOTICE = 7;
            private static final int MSG_TYPE_TOPIC = 8;
            private TipView mTipView;
            private SingleArticleView mSingleArticleView;
            private MultiArticleView mMultiArticleView;

            private PopTextView mPopTextView;
            private PopImageView mPopImageView;
            private PopVoicePlayerView mPopVoicePlayerView;

            private NotifyMsgView mNotifyMsgView;
            private NoticeMsgView mNoticeMsgView;

            /**
             * Hides all nine views, for rows whose message could not be decoded.
             */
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
                if (mTopicMsgView != null) {
                    mTopicMsgView.setVisibility(View.GONE);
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

            private TopicMsgView mTopicMsgView;

            public TopicMsgView getTopicMsgView() {
                resetViews(MSG_TYPE_TOPIC);
                return mTopicMsgView;
            }

            /**
             * Each case makes exactly one of the nine views visible and hides the rest. An unknown
             * key hides all nine. The null checks let a row layout omit a view without a crash.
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
                        if (mTopicMsgView != null) {
                            mTopicMsgView.setVisibility(View.GONE);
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
                        if (mTopicMsgView != null) {
                            mTopicMsgView.setVisibility(View.GONE);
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
                        if (mTopicMsgView != null) {
                            mTopicMsgView.setVisibility(View.GONE);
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
                        if (mTopicMsgView != null) {
                            mTopicMsgView.setVisibility(View.GONE);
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
                        if (mTopicMsgView != null) {
                            mTopicMsgView.setVisibility(View.GONE);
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
                        if (mTopicMsgView != null) {
                            mTopicMsgView.setVisibility(View.GONE);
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
                        if (mTopicMsgView != null) {
                            mTopicMsgView.setVisibility(View.GONE);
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
                        if (mTopicMsgView != null) {
                            mTopicMsgView.setVisibility(View.GONE);
                        }
                        break;
                    case MSG_TYPE_TOPIC:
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
                        if (mTopicMsgView != null) {
                            mTopicMsgView.setVisibility(View.VISIBLE);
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
                        if (mTopicMsgView != null) {
                            mTopicMsgView.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics page for this screen; onPause ends it.
        MobclickAgent.onPageStart("MessageActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any voice playback when the screen goes to the background. The adapter is null if
        // no data has arrived yet or initView never ran.
        if (mMsgAdapter != null) {
            mMsgAdapter.stopVoicePlay();
        }
        MobclickAgent.onPageEnd("MessageActivity");
    }

    @Override
    public void onRefresh() {
        // Asks for mLimit rows, which onLoadFinished last set to the delivered count plus 20.
        loadMore(mLimit);
    }

    @Override
    public void onLoadMore() {

    }

    private void setConvRead() {
        // Reads the extra again with a default of 0, and acts only on positive ids. It then marks
        // the thread read and broadcasts the conversation-refresh action.
        long threadId = getIntent().getLongExtra(PARAM_THREAD_ID, 0);
        if (threadId > 0) {
            Threads.setThreadRead(this, threadId);
            Intent notifyIntent = new Intent("A.BROADCAST.DATA.CONVERSATION.REFRESH");
            sendBroadcast(notifyIntent);
        }
    }

    // 语音小喇叭
    private static final int MAX_VU_SIZE = 5;

    /**
     * Level images 0 to 5, indexed by mPreviousVUMax, so each array has MAX_VU_SIZE + 1 entries.
     */
    private static int[] RES_LEFT_VOICE_SIZE = new int[]{R.mipmap.ic_voice_vol5_l00, R.mipmap.ic_voice_vol5_l01, R.mipmap.ic_voice_vol5_l02, R.mipmap.ic_voice_vol5_l03, R.mipmap.ic_voice_vol5_l04,
            R.mipmap.ic_voice_vol5_l05};
    private static int[] RES_RIGHT_VOICE_SIZE = new int[]{R.mipmap.ic_voice_vol5_r00, R.mipmap.ic_voice_vol5_r01, R.mipmap.ic_voice_vol5_r02, R.mipmap.ic_voice_vol5_r03, R.mipmap.ic_voice_vol5_r04,
            R.mipmap.ic_voice_vol5_r05};

    /**
     * Created while the activity is being built on the main thread, so every runnable posted
     * through it runs on the UI thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Stops reposting as soon as mRecording is false, which ends the meter loop.
     */
    private Runnable mUpdateVUMetur = new Runnable() {
        @Override
        public void run() {
            if (mRecording) {
                updateVUMeterView();
            }
        }
    };

    /**
     * Maps the loudest sample since the last call to a target level from 1 to 5. Amplitude 1000
     * gives 5000 / 3276 = 1, amplitude 0 is raised to 1, and amplitude 20000 gives 30, capped at
     * 5. The shown level then moves one step: up by one when the target is higher, otherwise down
     * by one. It is clamped to 0..5, and the method reposts after 100 ms.
     */
    private void updateVUMeterView() {
        int maxAmplitude = mMediaRecorder.getMaxAmplitude();
        int vuSize = (maxAmplitude * MAX_VU_SIZE) / 3276;
        if (vuSize == 0) {
            vuSize = 1;
        }
        if (vuSize > MAX_VU_SIZE) {
            vuSize = MAX_VU_SIZE;
        }

        // 音量图标每次只升降一级
        if (vuSize > mPreviousVUMax) {
            vuSize = mPreviousVUMax + 1;
            mPreviousVUMax = vuSize;
        } else {
            vuSize = mPreviousVUMax - 1;
            mPreviousVUMax = vuSize;
        }

        if (mPreviousVUMax > MAX_VU_SIZE) {
            mPreviousVUMax = MAX_VU_SIZE;
        } else if (mPreviousVUMax < 0) {
            mPreviousVUMax = 0;
        }

        mLeftVoiceIv.setImageResource(RES_LEFT_VOICE_SIZE[mPreviousVUMax]);
        mRightVoiceIv.setImageResource(RES_RIGHT_VOICE_SIZE[mPreviousVUMax]);

        mHandler.postDelayed(mUpdateVUMetur, 100);
    }

    /**
     * Current level shown on the meter. startVoice does not reset it, so a new take starts from
     * the level left by the previous one.
     */
    private int mPreviousVUMax = 0;

    public int progress() {
        // Whole seconds since mSampleStart, or 0 when not recording. 75 400 ms gives 75.
        return !mRecording ? 0 : (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
    }

    private long mSampleStart = 0;
    private boolean mRecording;
    private Runnable mUpdateTimer = new Runnable() {
        public void run() {
            if (mRecording) {
                updateTimerView();
            }
        }
    };
    private String mTimerFormat;

    private void updateTimerView() {
        long time = progress();
        // Splits the seconds into minutes and remaining seconds, so 75 becomes 1 and 15.
        // Refreshing every 500 ms shows a new second within half a second.
        String timeStr = String.format(mTimerFormat, time / 60, time % 60);
        mVoiceTimeTv.setText(timeStr);
        if (mRecording) {
            mHandler.postDelayed(mUpdateTimer, 500);
        }
    }

    /**
     * Adapter for one page of faces. Each cell's tag is set to the full asset path, which the grid
     * click listener reads. The bitmap is decoded from assets again on every getView call.
     */
    private class FaceGridAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private List<String> items;

        private Context mContext;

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
            convertView.setTag("face/png/" + items.get(position));
            try {
                Bitmap mBitmap = BitmapFactory.decodeStream(mContext.getAssets().open("face/png/" + items.get(position)));
                faceIv.setImageBitmap(mBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    private class FacePageAdapter extends PagerAdapter {
        private List<View> mItems;

        /**
         * Holds the page views prebuilt by buildFacePagerItemView; no page is inflated here.
         */
        private FacePageAdapter(List<View> items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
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

        /**
         * Highlights the dot of the page being scrolled from on every scroll callback. With a
         * single page mDots has no children, and no dot is highlighted.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            for (int i = 0; i < mDots.getChildCount(); i++) {
                mDots.getChildAt(i).setBackgroundResource(R.mipmap.feature_dot);
            }
            if (position < mDots.getChildCount()) {
                mDots.getChildAt(position).setBackgroundResource(R.mipmap.feature_dot_hover);
            }
        }

        @Override
        public void onPageSelected(int i) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    }

    private class ConsultCloseListener implements OnClickListener {
        public void onClick(View v) {
            // Topic status 0 is the value onSuccess writes after a successful close, and it is
            // treated as already ended.
            if (mThreads.getTopicStatus() == 0) {
                ToastUtil.toast(MessageActivity.this, "您已经结束该咨询！");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MessageActivity.this);
                builder.setTitle(R.string.title_tip).setMessage(R.string.tip_whether_consult_close);
                // The negative button carries the "yes" label and sends the close request. The
                // positive button, labelled "no", only dismisses the dialog.
                builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        // The request carries the user's access key, the thread's topic and the
                        // treat id. The values are read when "yes" is tapped, not when the dialog
                        // opens.
                        params.put("accessKey", UserInfo.getUserInfo(MessageActivity.this).getAccessKey());
                        params.put("topicId", mThreads.getTopic());
                        params.put("treatId", mThreads.getTreatId());

                        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_CHAT_CLOSE_CONSULT, params, new CloseConsultResponseListener()));
                    }

                });
                builder.setPositiveButton(R.string.no, null);
                builder.create().show();
            }
        }

    }

    /**
     * Shows the loading dialog before the request runs and dismisses it in onFinish.
     */
    private class CloseConsultResponseListener extends BasicResponseListener<JSONObject> {

        @Override
        public void onPreExecute() {
            mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
            mLoadingDialog.show();
        }

        @Override
        public void onFinish() {
            mLoadingDialog.dismiss();
        }

        @Override
        public void onError(NetroidError error) {
            ToastUtil.toast(MessageActivity.this, R.string.warn_request_fail);
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                // A missing "success" or "msg" key throws JSONException, which is only printed, so
                // the user sees no message.
                boolean success = response.getBoolean("success");
                if (success) {
                    // On success, the in-memory thread and the thread row are both set to topic
                    // status 0. ConsultCloseListener then refuses a second close. A tip message
                    // with the current time, marked unseen, is stored under this thread's id and
                    // address.
                    mThreads.setTopicStatus(0);
                    ContentValues values = new ContentValues();
                    values.put("topic_status", 0);
                    Uri uri = ContentUris.withAppendedId(AppDatas.CONTENT_THREADS_URI, mThreadId);
                    getContentResolver().update(uri, values, null, null);

                    Message.TipMsg tipMsg = Message.TipMsg.newInstance("您已结束咨询");
                    Message tipMessage = Message.buildMessage(tipMsg);
                    tipMessage.setAddress(mAddress);
                    tipMessage.setSeen(false);
                    tipMessage.setThreadId(mThreadId);
                    tipMessage.setCreatedTime(new Date());
                    getContentResolver().insert(AppDatas.CONTENT_MESSAGE_URI, tipMessage.toCV());
                } else {
                    String msg = response.getString("msg");
                    ToastUtil.toast(MessageActivity.this, msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always returns false.
     */
    private boolean isReceivedConsult() {
        return false;
    }
}
