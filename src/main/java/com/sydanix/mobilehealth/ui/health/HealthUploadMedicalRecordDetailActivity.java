/*
 * Shows one saved medical record and lets the user edit or delete it. The record comes in as a
 * serialized intent extra. Its recordId and category drive the detail request, and the response
 * fills the form and a flow layout of server image thumbnails. Choosing Edit in the header menu
 * unlocks the fields. New photos from the gallery or camera are compressed on a worker thread and
 * passed back through a main-thread Handler, which adds a thumbnail and records the file under a
 * random UUID. Submitting sends a multipart update with the new files and the ids of removed
 * server images, and a successful update or delete finishes with RESULT_OK.
 */
package com.sydanix.mobilehealth.ui.health;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.duowan.mobile.netroid.DefaultRetryPolicy;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.HealthMedicalRecord;
import com.sydanix.mobilehealth.data.HealthUploadFile;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.ViewFile;
import com.sydanix.mobilehealth.ui.base.LoadingBaseActivity;
import com.sydanix.mobilehealth.ui.org.MedicalOrgActivity;
import com.sydanix.mobilehealth.util.BitmapCompressor;
import com.sydanix.mobilehealth.util.DateUtil;
import com.sydanix.mobilehealth.util.PictureUtil;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequest;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequestParams;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.flowLayout.FlowLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout and every view field of this class are set only in onLoadFinish, so those fields stay
 * null until the detail response has been handled.
 */
public class HealthUploadMedicalRecordDetailActivity extends LoadingBaseActivity {

    private EditText nameET;
    private FlowLayout imageViewFL;
    /**
     * Holds the photos added on this screen, keyed by the UUID stored in each thumbnail's op_id
     * tag. Only these files are uploaded on submit; server images are not sent again. The map is
     * created in initView.
     */
    private Map<String, File> images;
    /** Ids of the record's server photos removed in edit mode, sent as deleteIds. */
    private JSONArray deleteImages = new JSONArray();
    private UserInfo mUserInfo;
    private File mFileDir;
    private LoadingDialog mLoadingDialog;
    private Button confirmBTN;
    private LayoutInflater mLayoutInflater;
    private ImageView addImgIV;
    private TextView timeTV, hospitalTV, createTimeTV;
    private EditText resultET;
    /**
     * Set to true once by transformEditable and never reset here. It gates the Edit menu item and
     * whether a delete from the image viewer is applied.
     */
    private Boolean editing = false;
    private HealthMedicalRecord mMedicalRecord;
    private String relativeId;
    /**
     * Filled first from the detail response and then from the MedicalOrgActivity result. submit
     * requires hospitalId to be non-empty.
     */
    private String hospitalId, hospitalName;
    /**
     * Backs the date picker. It starts at the current time and keeps that time of day when only
     * the date is set.
     */
    private Calendar mCalendar;

    /**
     * These are multipart field names: ACCOUNT carries the user's account and DATA carries the
     * array of new photo files.
     */
    public static final String ACCOUNT = "account";
    public static final String DATA = "data";
    private DisplayImageOptions mDisplayImageOptions;
    private ImageLoader mImageLoader;
    /**
     * The hospital picker uses the literal request code 2, which stays clear of these three codes.
     */
    public static final int REQUEST_CODE_OPEN_IMAGE = 10;
    public static final int REQUEST_CODE_OPEN_CAMERA = 11;
    public static final int REQUEST_CODE_VIEW_IMAGE = 12;
    /**
     * These values are used as Message.what, so each CompressImageTask selects one case of
     * mHandler.
     */
    public static final int HANDLER_COMPRESS_FINISH_FROM_IMAGE = 1;
    public static final int HANDLER_COMPRESS_FINISH_FROM_CAMERA = 2;
    /**
     * Absolute path that the camera app writes to. It is saved in the instance state because the
     * activity can be recreated while the camera is open, and onActivityResult reads it back.
     */
    private String mCameraFilePath;
    /**
     * The Handler is created during activity construction on the main thread and uses that
     * thread's Looper. handleMessage therefore runs there and may touch views, even though the
     * messages are sent from a worker thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Both cases do the same work: show the compressed file as a thumbnail, register
                // it in images under a fresh UUID, and open the viewer when it is tapped.
                case HANDLER_COMPRESS_FINISH_FROM_IMAGE: {
                    File file = (File) msg.getData().getSerializable("file");
                    logger.debug("压缩后，" + file.length());
                    Uri uri = Uri.fromFile(file);
                    logger.debug("uri=====" + uri);
                    final View view = mLayoutInflater.inflate(R.layout.item_examine_report_image_view, imageViewFL, false);
                    ImageView imageView = (ImageView) view.findViewById(R.id.image_iv);
                    imageView.setImageURI(uri);
                    String uuid = UUID.randomUUID().toString();
                    view.setTag(R.id.data, file);
                    view.setTag(R.id.op_id, uuid);
                    images.put(uuid, file);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Records which thumbnail was opened, so the REQUEST_CODE_VIEW_IMAGE
                            // result knows which view to remove.
                            imageViewFL.setTag(R.id.view, view);
                            Intent intent = new Intent(v.getContext(), HealthViewImageActivity.class);
                            ViewFile viewFile = new ViewFile();
                            viewFile.setFile((File) view.getTag(R.id.data));
                            intent.putExtra("viewFile", viewFile);
                            startActivityForResult(intent, REQUEST_CODE_VIEW_IMAGE);
                        }
                    });
                    // Inserting at childCount - 1 keeps the layout's last child at the end. For
                    // example, with two thumbnails plus that child, the new view goes to index 2.
                    imageViewFL.addView(view, imageViewFL.getChildCount() - 1);
                }
                break;

                case HANDLER_COMPRESS_FINISH_FROM_CAMERA:
                    File file = (File) msg.getData().getSerializable("file");
                    logger.debug("压缩后，" + file.length());
                    Uri uri = Uri.fromFile(file);
                    logger.debug("uri=====" + uri);
                    final View view = mLayoutInflater.inflate(R.layout.item_examine_report_image_view, imageViewFL, false);
                    ImageView imageView = (ImageView) view.findViewById(R.id.image_iv);
                    imageView.setImageURI(uri);
                    String uuid = UUID.randomUUID().toString();
                    view.setTag(R.id.data, file);
                    view.setTag(R.id.op_id, uuid);
                    images.put(uuid, file);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imageViewFL.setTag(R.id.view, view);
                            Intent intent = new Intent(v.getContext(), HealthViewImageActivity.class);
                            ViewFile viewFile = new ViewFile();
                            viewFile.setFile((File) view.getTag(R.id.data));
                            intent.putExtra("viewFile", viewFile);
                            startActivityForResult(intent, REQUEST_CODE_VIEW_IMAGE);
                        }
                    });
                    imageViewFL.addView(view, imageViewFL.getChildCount() - 1);
                    break;
            }
        }
    };

    @Override
    protected LoadConfig getLoadConfig() {
        Map<String, Object> params = new HashMap<>();
        params.put("recordId", mMedicalRecord.getRecordId());
        params.put("category", mMedicalRecord.getCategory());
        LoadConfig config = new LoadConfig(getString(R.string.record_detail), AppConfig.NetWork.URI_GET_MEDICAL_RECORD_DETAIL, params);
        return config;
    }

    @Override
    protected void onPreLoad(Bundle savedInstanceState) {
        super.onPreLoad(savedInstanceState);
        // Every request on this screen takes its recordId and category from this object.
        mMedicalRecord = (HealthMedicalRecord) getIntent().getSerializableExtra("recordVO");
        // Server thumbnails show the empty-image icon when the URI is missing or fails to load,
        // and they are cached on disk.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.ic_empty_img)
                .showImageOnFail(R.mipmap.ic_empty_img)
                .cacheOnDisk(true)
                .build();
        mImageLoader = ImageLoader.getInstance();
    }

    @Override
    protected void onLoadFinish(Bundle savedInstanceState, JSONObject jsonObject) throws Exception {
        // The order matters: initView looks up the views and creates the images map, and initData
        // then fills both.
        setContentView(R.layout.activity_health_upload_medical_record_detail);
        setTitle(R.string.record_detail);
        initView();
        initData(jsonObject);
    }

    private void initView() {
        images = new HashMap<>();
        mUserInfo = UserInfo.getUserInfo(this);
        mLoadingDialog = new LoadingDialog(this);
        mLayoutInflater = LayoutInflater.from(this);
        mFileDir = PictureUtil.getAlbumDir();
        relativeId = getIntent().getStringExtra("relativeId");

        nameET = (EditText) findViewById(R.id.name_et);
        imageViewFL = (FlowLayout) findViewById(R.id.image_view_fl);
        confirmBTN = (Button) findViewById(R.id.confirm_submit_btn);
        addImgIV = (ImageView) findViewById(R.id.add_img_iv);
        hospitalTV = (TextView) findViewById(R.id.hospital_tv);
        resultET = (EditText) findViewById(R.id.result_et);
        timeTV = (TextView) findViewById(R.id.time_tv);
        mCalendar = Calendar.getInstance();
        createTimeTV = (TextView) findViewById(R.id.create_time_tv);

        confirmBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // The hospital and date fields get listeners here but are made non-clickable below;
        // transformEditable turns them on.
        hospitalTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), MedicalOrgActivity.class);
                intent.putExtra("channel", 1);
                // onActivityResult matches request code 2 and reads hospitalName and hospitalId
                // from the result.
                startActivityForResult(intent, 2);
            }
        });
        hospitalTV.setClickable(false);

        timeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(HealthUploadMedicalRecordDetailActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based like Calendar.MONTH, so it is passed through
                        // unchanged.
                        mCalendar.set(year, monthOfYear, dayOfMonth);
                        timeTV.setText(DateFormat.format("yyy-MM-dd", mCalendar));
                    }
                }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
        timeTV.setClickable(false);

        addImgIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item 0 opens the gallery and item 1 opens the camera.
                new AlertDialog.Builder(v.getContext()).setItems(new String[]{"相册", "拍照"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent, REQUEST_CODE_OPEN_IMAGE);
                                break;
                            case 1:
                                // The camera branch needs mounted external storage because the
                                // photo is written into the album directory.
                                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The file is named from the current date and time. Its path
                                    // is kept so that the camera result, which is matched only by
                                    // request code, can find the file.
                                    String fileName = DateUtil.getCurrDateTime() + ".png";
                                    File file = new File(mFileDir, fileName);
                                    mCameraFilePath = file.getAbsolutePath();
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                                    startActivityForResult(cameraIntent, REQUEST_CODE_OPEN_CAMERA);
                                } else {
                                    ToastUtil.toast(HealthUploadMedicalRecordDetailActivity.this, "内存卡不存在");
                                }
                                break;
                        }
                    }
                }).show();
            }
        });

        setOnHeaderRightClickListener(R.drawable.ic_more_items, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu mPopupMenu = new PopupMenu(HealthUploadMedicalRecordDetailActivity.this, view);
                mPopupMenu.inflate(R.menu.edit_item);
                mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.edit:
                                // Edit works as a one-way switch; choosing it again has no effect.
                                if (!editing) {
                                    transformEditable();
                                }
                                break;
                            case R.id.delete:
                                AlertDialog.Builder builder = new AlertDialog.Builder(HealthUploadMedicalRecordDetailActivity.this);
                                builder.setMessage("是否确定要删除体检报告？").setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Deletion sends the same recordId and category as the
                                        // detail request. JsonResponseListener closes the screen
                                        // with RESULT_OK when the server reports success.
                                        Map<String, Object> params = new HashMap<>();
                                        params.put("recordId", mMedicalRecord.getRecordId());
                                        params.put("category", mMedicalRecord.getCategory());
                                        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_DELETE_MEDICAL_RECORD, params, new JsonResponseListener()));
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                                break;
                        }
                        return true;
                    }
                });
                mPopupMenu.show();
            }
        });
    }

    private void initData(JSONObject jsonObject) {
        try {
            // When success is false, nothing is filled in. getString throws if a key is missing,
            // so filling stops at that key and the exception is only printed.
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                JSONObject data = jsonObject.getJSONObject("data");
                String recordName = data.getString("name");
                String createTime = data.getString("createTime");
                String recordTime = data.getString("recordTime");
                String result = data.getString("result");
                hospitalId = data.getString("hospitalOrgId");
                hospitalName = data.getString("hospitalOrgName");


                nameET.setText(recordName);
                createTimeTV.setText(createTime);
                timeTV.setText(recordTime);
                hospitalTV.setText(hospitalName);
                resultET.setText(result);

                JSONArray imagesJA = data.getJSONArray("imageList");
                for (int i = 0; i < imagesJA.length(); i++) {
                    JSONObject jo = imagesJA.getJSONObject(i);
                    String opId = jo.getString("opId");
                    String refId = jo.getString("refId");
                    String path = jo.getString("path");
                    String mediaId = jo.getString("mediaId");
                    Integer category = jo.getInt("category");

                    HealthUploadFile uploadFile = new HealthUploadFile();
                    uploadFile.setOpId(opId);
                    uploadFile.setRefId(refId);
                    uploadFile.setPath(path);
                    uploadFile.setMediaId(mediaId);
                    uploadFile.setCategory(category);
                    // Server thumbnails are tagged with their opId and with is_new set to false.
                    // The view and path are stored on the ImageView, so the shared listener reads
                    // them from v instead of capturing loop variables.
                    View view = mLayoutInflater.inflate(R.layout.item_examine_report_image_view, imageViewFL, false);
                    ImageView imageView = (ImageView) view.findViewById(R.id.image_iv);
                    mImageLoader.displayImage(path, imageView, mDisplayImageOptions);
                    view.setTag(R.id.op_id, opId);
                    view.setTag(R.id.is_new, false);
                    imageView.setTag(R.id.view, view);
                    imageView.setTag(R.id.path, path);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The viewer gets the URL path here, while new photos hand it a File.
                            imageViewFL.setTag(R.id.view, v.getTag(R.id.view));
                            Intent intent = new Intent(v.getContext(), HealthViewImageActivity.class);
                            ViewFile viewFile = new ViewFile();
                            viewFile.setPath(v.getTag(R.id.path).toString());
                            intent.putExtra("viewFile", viewFile);
                            startActivityForResult(intent, REQUEST_CODE_VIEW_IMAGE);
                        }
                    });
                    imageViewFL.addView(view, imageViewFL.getChildCount() - 1);
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Unlocks the read-only form. The text fields become enabled, the date and hospital fields
     * become clickable with hints and a right arrow, and the add-photo and submit controls appear.
     * The inner check makes a second call do nothing.
     */
    private void transformEditable() {
        if (!editing) {
            nameET.setEnabled(true);
            timeTV.setClickable(true);
            timeTV.setHint(R.string.hint_record_time);
            timeTV.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.ic_arrow_right), null);
            hospitalTV.setClickable(true);
            hospitalTV.setHint(R.string.hint_record_hospital);
            hospitalTV.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.ic_arrow_right), null);
            resultET.setEnabled(true);
            resultET.setHint(R.string.hint_record_result);
            addImgIV.setVisibility(View.VISIBLE);
            confirmBTN.setVisibility(View.VISIBLE);
            editing = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera target across recreation, for example when the system reclaims
        // the activity while the camera app is in front.
        outState.putString("cameraFilePath", mCameraFilePath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the path so that a camera result delivered to a recreated activity still finds
        // its file.
        mCameraFilePath = savedInstanceState.getString("cameraFilePath");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // The id is what submit validates; the name is shown and also sent as
                    // hospitalOrgName.
                    hospitalName = data.getStringExtra("hospitalName");
                    hospitalId = data.getStringExtra("hospitalId");
                    hospitalTV.setText(hospitalName);
                }

                break;

            case REQUEST_CODE_OPEN_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // A gallery result is a content URI, which the task resolves to a file path
                    // off the main thread.
                    Uri uri = data.getData();
                    new Thread(new CompressImageTask(HANDLER_COMPRESS_FINISH_FROM_IMAGE, uri)).start();
                }
                break;

            case REQUEST_CODE_OPEN_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    // The full-size photo is added to the gallery before compression. On cancel,
                    // the target file is deleted instead.
                    PictureUtil.galleryAddPic(this, mCameraFilePath);
                    new Thread(new CompressImageTask(HANDLER_COMPRESS_FINISH_FROM_CAMERA, mCameraFilePath)).start();
                } else {
                    PictureUtil.deleteTempFile(mCameraFilePath);
                }
                break;

            case REQUEST_CODE_VIEW_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    boolean isDelete = data.getBooleanExtra("isDelete", false);
                    // A delete from the viewer takes effect only in edit mode.
                    if (editing && isDelete) {
                        // Removes the thumbnail last opened in the viewer. For a new photo, its
                        // UUID also drops the file from images so it is not uploaded. A server
                        // image's opId goes to deleteIds so the update removes it on the server.
                        View view = (View) imageViewFL.getTag(R.id.view);
                        String opId = (String) view.getTag(R.id.op_id);
                        images.remove(opId);
                        if (Boolean.FALSE.equals(view.getTag(R.id.is_new))) deleteImages.put(opId);
                        imageViewFL.removeView(view);
                        ToastUtil.toast(HealthUploadMedicalRecordDetailActivity.this, "删除成功");
                    }
                }
                break;
        }
    }

    /**
     * Decodes a downscaled bitmap through PictureUtil and writes it at quality 100 as thumb_ plus
     * the original name in the album directory, so IMG_1.jpg becomes thumb_IMG_1.jpg. That file is
     * then added to the gallery. An IOException returns null, which makes CompressImageTask drop
     * the photo.
     */
    private File compressImage(String curFilePath) {
        File file;
        try {
            Bitmap bitmap = PictureUtil.getSmallBitmap(curFilePath);
            File curFile = new File(curFilePath);
            String newFileName = "thumb_" + curFile.getName();
            file = new File(mFileDir, newFileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            BitmapCompressor.compressBitmap(bitmap, 100, file);
            PictureUtil.galleryAddPic(HealthUploadMedicalRecordDetailActivity.this, file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            logger.debug("压缩图片出错");
            file = null;
        }
        return file;
    }

    /**
     * Runs on a plain Thread. Each constructor fills one source, a file path for the camera or a
     * URI for the gallery, and mWhat picks the Handler case that shows the result.
     */
    private class CompressImageTask implements Runnable {
        private Uri mUri;
        private int mWhat;
        private String mCurFilePath;

        public CompressImageTask(int handleWhat, String curFilePath) {
            mWhat = handleWhat;
            mCurFilePath = curFilePath;
        }

        public CompressImageTask(int handleWhat, Uri uri) {
            mWhat = handleWhat;
            mUri = uri;
        }

        @Override
        public void run() {
            // Only the gallery constructor sets mUri, so the camera path passed in is used as is.
            if (mUri != null) {
                mCurFilePath = PictureUtil.getImageAbsolutePath(HealthUploadMedicalRecordDetailActivity.this, mUri);
            }
            File file = new File(mCurFilePath);
            logger.debug("压缩前，" + file.length());
            // Only files over 100 KiB (102400 bytes) are recompressed. A 250000-byte photo goes
            // through compressImage, while an 80000-byte one is shown and uploaded unchanged.
            if (file.length() > 100 * 1024) {
                file = compressImage(mCurFilePath);
                // On failure no message is sent, so no thumbnail appears and nothing is added to
                // images.
                if (file == null) {
                    return;
                }
            }
            // The File travels in the message Bundle from this worker thread to the main-thread
            // Handler.
            Message message = new Message();
            message.what = mWhat;
            Bundle bundle = new Bundle();
            bundle.putSerializable("file", file);
            message.setData(bundle);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Validates in a fixed order and shakes the first empty field: name, date, hospital id,
     * result, and then at least one thumbnail. Only when all of them pass does it build the
     * multipart update.
     */
    private void submit() {
        String name = nameET.getText().toString();
        String time = timeTV.getText().toString();
        String result = resultET.getText().toString();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.shakeAndToast(this, nameET, getString(R.string.hint_record_name));
        } else if (TextUtils.isEmpty(time)) {
            ToastUtil.shakeAndToast(this, timeTV, getString(R.string.hint_record_time));
        } else if (TextUtils.isEmpty(hospitalId)) {
            ToastUtil.shakeAndToast(this, hospitalTV, getString(R.string.hint_health_hospital));
        } else if (TextUtils.isEmpty(result)) {
            ToastUtil.shakeAndToast(this, resultET, getString(R.string.hint_record_result));
        } else if (imageViewFL.getChildCount() == 1) {
            ToastUtil.toast(this, "请添加照片");
        } else {
            // Only new photos go into files. Because images is a HashMap, the array does not
            // follow the order in which photos were added.
            File[] files = new File[images.size()];
            int i = 0;
            Set<String> set = images.keySet();
            for (Object key : set) {
                File file = images.get(key);
                files[i] = file;
                i++;
            }
            MultipartRequestParams params = new MultipartRequestParams();
            params.put("recordId", mMedicalRecord.getRecordId());
            params.put("name", name);
            params.put(DATA, files);
            params.put(ACCOUNT, mUserInfo.getAccount());
            params.put("hospitalOrgId", hospitalId);
            params.put("hospitalOrgName", hospitalName);
            params.put("recordTime", time);
            params.put("result", result);
            // deleteIds is the JSON array string of removed server opIds, for example ["a","b"],
            // or null when nothing was removed.
            params.put("deleteIds", deleteImages.length() > 0 ? deleteImages.toString() : null);

            Request<JSONObject> request = new MultipartRequest(AppConfig.NetWork.URI_UPDATE_UPLOAD_MEDICAL_RECORD, params, new JsonResponseListener());
            // The arguments are timeout, retry count and backoff multiplier. The upload gets 30
            // seconds and is never retried, so a timed-out upload is not sent twice.
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 0));
            Netroid.addRequest(request);
        }
    }

    /**
     * Shared by the delete and update requests. It shows a processing dialog while a request runs,
     * toasts the server's msg, and on success returns RESULT_OK and closes the activity.
     */
    private class JsonResponseListener extends Listener<JSONObject> {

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
        public void onSuccess(JSONObject response) {
            try {
                // A missing success or msg key lands in the catch block and shows a generic
                // failure toast.
                boolean success = response.getBoolean("success");
                String msg = response.getString("msg");
                // The server message is shown for failures as well, so the user sees why an update
                // or delete was refused.
                ToastUtil.toast(HealthUploadMedicalRecordDetailActivity.this, msg);
                if (success) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.toast(HealthUploadMedicalRecordDetailActivity.this, "请求失败！");
            }
        }

        @Override
        public void onError(NetroidError error) {
            logger.error(error);
            // Timeouts ask the user to check the network. Server errors and all other errors show
            // the same request-failed message.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(HealthUploadMedicalRecordDetailActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(HealthUploadMedicalRecordDetailActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(HealthUploadMedicalRecordDetailActivity.this, R.string.warn_request_fail);
            }
            mLoadingDialog.dismiss();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Start and end use the same page name, so the analytics page view is paired across
        // onResume and onPause.
        MobclickAgent.onPageStart("HealthUploadMedicalRecordDetailActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HealthUploadMedicalRecordDetailActivity");
    }
}
