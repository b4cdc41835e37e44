/*
 * Runs a form for uploading a medical record: a name, a date, a hospital, a result text and one or
 * more photos, sent together as one multipart request. Photos come from the gallery or the camera,
 * and a background CompressImageTask shrinks each one. The task hands the final File to mHandler
 * on the UI thread, which adds a thumbnail and records the file in images under a random id.
 * Tapping a thumbnail opens a viewer, and if the viewer reports a delete, the photo is removed.
 * submit checks the fields in a fixed order, then posts everything; ResponseListener drives the
 * loading dialog and closes the screen on success.
 */
package com.sydanix.mobilehealth.ui.health;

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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.mobile.netroid.DefaultRetryPolicy;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.ViewFile;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.ui.org.MedicalOrgActivity;
import com.sydanix.mobilehealth.util.BitmapCompressor;
import com.sydanix.mobilehealth.util.DateUtil;
import com.sydanix.mobilehealth.util.PictureUtil;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequest;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequestParams;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.flowLayout.FlowLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthUploadMedicalRecordActivity extends LoggedActivity {
	/**
	 * Request codes for onActivityResult; the hospital picker uses the literal 2, which must stay
	 * distinct from 10, 11 and 12.
	 */
	public static final int REQUEST_CODE_OPEN_CAMERA = 11;
	public static final int REQUEST_CODE_OPEN_IMAGE = 10;
	public static final int REQUEST_CODE_VIEW_IMAGE = 12;
	// Handler约定常量
	public static final int HANDLER_COMPRESS_FINISH_FROM_IMAGE = 0x01;
	public static final int HANDLER_COMPRESS_FINISH_FROM_CAMERA = 0x02;
	// POST请求参数约定常量
	public static final String DATA = "data";;
	public static final String ACCOUNT = "account";
	private Calendar mCalendar;
	/**
	 * Set just before the camera is launched and kept in onSaveInstanceState, because the camera
	 * returns no data and the activity may be recreated while the camera app is in front.
	 */
	private String mCameraFilePath;
	private File mFileDir;
	private LayoutInflater mLayoutInflater;
	private LoadingDialog mLoadingDialog;
	/**
	 * Photos to upload, keyed by a UUID that is also stored as the thumbnail's R.id.op_id tag, so
	 * a delete can find its entry; the map's size also gives the index at which each new thumbnail
	 * is inserted.
	 */
	private Map<String, File> images;
	private UserInfo mUserInfo;
	/**
	 * Null or empty means the record belongs to the logged-in user; otherwise the record is filed
	 * for this person.
	 */
	private String relativeId;// 就医人Id
	/* View控件 */
	private Button confirmBTN;// 确认提交
	private EditText nameET;
	private TextView timeTV;
	private ImageView addImgIV;
	private FlowLayout imageViewFL;
	private TextView hospitalTV;
	/**
	 * Filled from the hospital picker result; submit refuses to send while hospitalId is empty.
	 */
	private String hospitalId;
	private String hospitalName;
	private EditText resultET;
	/**
	 * Created with the default constructor on the main thread, so it is bound to the main Looper
	 * and handleMessage may touch views posted from CompressImageTask threads.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_COMPRESS_FINISH_FROM_IMAGE:
				File file1 = (File) msg.getData().getSerializable("file");
				logger.debug("压缩后，" + file1.length());
				Uri uri = Uri.fromFile(file1);
				logger.debug("uri=====" + uri);
				// 新建View
				final View view = mLayoutInflater.inflate(R.layout.item_examine_report_image_view, imageViewFL, false);
				ImageView imageValue = (ImageView) view.findViewById(R.id.image_iv);
				imageValue.setImageURI(uri);
				// A random id keeps keys unique even if the same file is added twice.
				String opId = UUID.randomUUID().toString();
				view.setTag(R.id.data, file1);
				view.setTag(R.id.op_id, opId);
				images.put(opId, file1);
				imageValue.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 保存当前操作的View
						imageViewFL.setTag(R.id.view, view);
						Intent intent = new Intent(v.getContext(), HealthViewImageActivity.class);
						ViewFile viewFile = new ViewFile();
						viewFile.setFile((File) view.getTag(R.id.data));
						intent.putExtra("viewFile", viewFile);
						startActivityForResult(intent, REQUEST_CODE_VIEW_IMAGE);
					}
				});
				// After put, the size already counts this photo; with two thumbnails shown, the
				// third makes the size 3 and is inserted at index 2, after the existing ones and
				// before any later children.
				imageViewFL.addView(view, (images.size() - 1));
				break;
			// Same steps as the gallery case, with its own variables.
			case HANDLER_COMPRESS_FINISH_FROM_CAMERA:
				File file2 = (File) msg.getData().getSerializable("file");
				logger.debug("压缩后，" + file2.length());
				Uri uri2 = Uri.fromFile(file2);
				logger.debug("uri=====" + uri2);
				// 新建View
				final View view2 = mLayoutInflater.inflate(R.layout.item_examine_report_image_view, imageViewFL, false);
				ImageView imageValue2 = (ImageView) view2.findViewById(R.id.image_iv);
				imageValue2.setImageURI(uri2);
				String opId2 = UUID.randomUUID().toString();
				view2.setTag(R.id.data, file2);
				view2.setTag(R.id.op_id, opId2);
				images.put(opId2, file2);
				imageValue2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 保存当前操作的View
						imageViewFL.setTag(R.id.view, view2);
						Intent intent = new Intent(v.getContext(), HealthViewImageActivity.class);
						ViewFile viewFile = new ViewFile();
						viewFile.setFile((File) view2.getTag(R.id.data));
						intent.putExtra("viewFile", viewFile);
						startActivityForResult(intent, REQUEST_CODE_VIEW_IMAGE);
					}
				});
				imageViewFL.addView(view2, (images.size() - 1));
				break;
			}
		}
	};
	@Override
	protected void onLoggedCreate(Bundle savedInstanceState) {
		// 设置视图
		setContentView(R.layout.activity_health_upload_medical_record);
		// 设置标题
		setTitle(R.string.health_upload_report);
		initView();
		// Restores the camera target path so a camera result that arrives after recreation still
		// finds its file.
		if (savedInstanceState != null) {
			mCameraFilePath = savedInstanceState.getString("cameraFilePath");
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cameraFilePath", mCameraFilePath);
	}
	private void initView() {
		images = new HashMap<String, File>();
		mUserInfo = UserInfo.getUserInfo(this);
		mLoadingDialog = new LoadingDialog(this);
		mLayoutInflater = LayoutInflater.from(this);
		// 存放拍照图片的目录
		mFileDir = PictureUtil.getAlbumDir();
		relativeId = getIntent().getStringExtra("relativeId");
		nameET = (EditText) findViewById(R.id.name_et);
		hospitalTV = (TextView) findViewById(R.id.hospital_tv);
		resultET = (EditText) findViewById(R.id.result_et);
		timeTV = (TextView) findViewById(R.id.time_tv);
		addImgIV = (ImageView) findViewById(R.id.add_img_iv);
		imageViewFL = (FlowLayout) findViewById(R.id.image_view_fl);
		confirmBTN = (Button) findViewById(R.id.confirm_submit_btn);
		// Starts at today, seeds the date picker and keeps the last picked date for the next time
		// the picker opens.
		mCalendar = Calendar.getInstance();// 获得当前日期
		confirmBTN.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		// 就医机构
		hospitalTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), MedicalOrgActivity.class);
				intent.putExtra("channel", 1);
				// Result arrives under request code 2 with hospitalName and hospitalId extras.
				startActivityForResult(intent, 2);
			}
		});
		// 时间
		timeTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(HealthUploadMedicalRecordActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
						// monthOfYear is zero-based, like Calendar.MONTH, so it can be passed
						// straight in.
						mCalendar.set(year, monthOfYear, dayOfMonth);
						// This text is read back by submit and sent as recordTime, so the field
						// fails validation until a date is set.
						timeTV.setText(DateFormat.format("yyy-MM-dd", mCalendar));
					}
				}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});
		// 添加图片
		addImgIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Item 0 picks from the gallery, item 1 takes a new photo.
				new AlertDialog.Builder(v.getContext()).setItems(new String[] { "相册", "拍照" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(i, REQUEST_CODE_OPEN_IMAGE);
							break;
						case 1:
							// The photo is written under the album directory, so the camera is
							// offered only while external storage is mounted.
							if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// 保存图片到指定路径
								String fileName = DateUtil.getCurrDateTime() + ".png";
								File file = new File(mFileDir, fileName);
								mCameraFilePath = file.getAbsolutePath();
								// With EXTRA_OUTPUT the camera writes the full image to this file,
								// which is why the path has to be kept in a field.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
								startActivityForResult(intent, REQUEST_CODE_OPEN_CAMERA);
							}else{
								ToastUtil.toast(HealthUploadMedicalRecordActivity.this, "内存卡不存在");
							}
							break;
						}
					}
				}).show();
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_OPEN_IMAGE:
			if (resultCode == RESULT_OK) {
				// The gallery returns a content Uri; CompressImageTask turns it into a file path
				// off the UI thread.
				Uri uri = data.getData();
				new Thread(new CompressImageTask(HANDLER_COMPRESS_FINISH_FROM_IMAGE, uri)).start();
			}
			break;
			case REQUEST_CODE_OPEN_CAMERA:
				if (resultCode == RESULT_OK) {
					// 将拍摄的照片加入相册
					PictureUtil.galleryAddPic(HealthUploadMedicalRecordActivity.this, mCameraFilePath);
					// 压缩图片
					new Thread(new CompressImageTask(HANDLER_COMPRESS_FINISH_FROM_CAMERA, mCameraFilePath)).start();
				} else{
					// 删除临时图片
					PictureUtil.deleteTempFile(mCameraFilePath);
				}
				break;
			case REQUEST_CODE_VIEW_IMAGE :
				if(resultCode == RESULT_OK){
					boolean isDelete = data.getBooleanExtra("isDelete", false);
					if(isDelete){// 删除图片
						// The view saved by the thumbnail's click listener; removing its op id
						// from images keeps the upload list and the layout in step.
						View reportView = (View) imageViewFL.getTag(R.id.view);
						String opId = (String) reportView.getTag(R.id.op_id);
						images.remove(opId);
						imageViewFL.removeView(reportView);
						ToastUtil.toast(HealthUploadMedicalRecordActivity.this, "删除成功");
					}
				}
				break;
			// Result of the hospital picker opened with request code 2.
			case 2 :
			if (resultCode == RESULT_OK) {
				hospitalName = data.getStringExtra("hospitalName");
				hospitalId = data.getStringExtra("hospitalId");
				hospitalTV.setText(hospitalName);
			}
			break;
		}
	}
	// 压缩图片(质量压缩)
	private File compressImage(String path) {
		File file = null;
		try {
			Bitmap bm = PictureUtil.getSmallBitmap(path);
			File srcfile = new File(path);
			String name = srcfile.getName();
			name = "thumb_" + name;
			file = new File(mFileDir, name);
			if (!file.exists()) {
				file.createNewFile();
			}
			BitmapCompressor.compressBitmap(bm, 100, file);
			// 广播：产生相册中独立的压缩图片
			PictureUtil.galleryAddPic(HealthUploadMedicalRecordActivity.this,file.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			logger.debug("压缩图片出错");
			file = null;
		}
		return file;
	}
	private void submit() {
		String name = nameET.getText().toString();
		String time = timeTV.getText().toString();
		String result = resultET.getText().toString();
		// Checks name, date, hospital, result and photos in that order, and only the first failure
		// is shown.
		if (TextUtils.isEmpty(name)) {
			ToastUtil.shakeAndToast(HealthUploadMedicalRecordActivity.this, nameET, getString(R.string.hint_record_name));
		} else if(TextUtils.isEmpty(time)){
			ToastUtil.shakeAndToast(HealthUploadMedicalRecordActivity.this, timeTV, getString(R.string.hint_record_time));
		}else if(TextUtils.isEmpty(hospitalId)){
			ToastUtil.shakeAndToast(HealthUploadMedicalRecordActivity.this, hospitalTV, getString(R.string.hint_health_hospital));
		}else if(TextUtils.isEmpty(result)){
			ToastUtil.shakeAndToast(HealthUploadMedicalRecordActivity.this, resultET, getString(R.string.hint_record_result));
		}else if(images.size() == 0){
			ToastUtil.toast(HealthUploadMedicalRecordActivity.this, "请添加照片");
		}else {
			// Copies the files into an array in HashMap iteration order, which is not necessarily
			// the order the photos were added.
			int i = 0;
			File[] files = new File[images.size()];
			Set<String> set = images.keySet();
			for (String key : set) {
				File file = images.get(key);
				files[i] = file;
				i++;
			}
			/** 提交病历上传请求 */
			MultipartRequestParams params = new MultipartRequestParams();
			// For the user's own record, refCusId is the user's customer id and cusType is 0; for
			// a relative, it is relativeId and 1.
			boolean isSelf = TextUtils.isEmpty(relativeId);
			params.put("refCusId", isSelf ? mUserInfo.getCustomerId() : relativeId);
			params.put("cusType", isSelf ? 0 : 1);
			params.put("name", name);
			params.put(DATA, files);
			params.put(ACCOUNT, mUserInfo.getAccount());
			params.put("hospitalOrgId", hospitalId);
			params.put("hospitalOrgName", hospitalName);
			params.put("category", 1);
			params.put("recordTime", time);
			params.put("result", result);
			Request<JSONObject> request = new MultipartRequest(AppConfig.NetWork.URI_UPLOAD_MEDICAL_RECORD, params, new ResponseListener(params));
			// 30-second timeout with zero retries and no backoff, so a slow multipart upload is
			// not sent a second time.
			request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0));
			Netroid.addRequest(request);
		}
	}
	private class ResponseListener extends Listener<JSONObject> {
		private MultipartRequestParams param;
		public ResponseListener(MultipartRequestParams param) {
			this.param = param;
		}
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
		public void onSuccess(JSONObject jsonObject) {
			try {
				boolean success = jsonObject.getBoolean("success");
				String msg = jsonObject.getString("msg");
				ToastUtil.toast(HealthUploadMedicalRecordActivity.this, msg);
				if (success) {
					setResult(RESULT_OK);
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtil.toast(HealthUploadMedicalRecordActivity.this, "请求失败！");
			}
		}
		@Override
		public void onError(NetroidError error) {
			logger.error(error);
			if (error instanceof TimeoutError) {
				ToastUtil.toast(HealthUploadMedicalRecordActivity.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(HealthUploadMedicalRecordActivity.this, R.string.warn_request_fail);
			} else {
				ToastUtil.toast(HealthUploadMedicalRecordActivity.this, R.string.warn_request_fail);
			}
			mLoadingDialog.dismiss();
		}
	}
	/**
	 * Runs on a plain Thread: the path constructor serves camera files, the Uri constructor serves
	 * gallery picks, and run resolves a Uri to a path first.
	 */
	private class CompressImageTask implements Runnable {
		private int mWhat;
		private Uri mUri;
		private String mCurFilePath;
		/** 根据原图路径压缩图片 */
		public CompressImageTask(int handleWhat, String curFilePath) {
			mWhat = handleWhat;
			mCurFilePath = curFilePath;
		}
		/** 根据URI压缩图片 */
		public CompressImageTask(int handleWhat, Uri uri) {
			mWhat = handleWhat;
			mUri = uri;
		}
		@Override
		public void run() {
			if (mUri != null) {
				// mUri is set only by the Uri constructor, so camera tasks skip this lookup.
				mCurFilePath = PictureUtil.getImageAbsolutePath(HealthUploadMedicalRecordActivity.this, mUri);
			}
			File curFile = new File(mCurFilePath);
			logger.debug("压缩前，" + curFile.length());
			// Files of 100 KB (102400 bytes) or less are sent as they are. Larger ones are
			// replaced by a thumb_ copy in mFileDir, and if compression throws an IOException no
			// file is sent to the handler.
			if (curFile.length() > 100 * 1024) {
				curFile = compressImage(mCurFilePath);
				if (curFile == null) {
					return;
				}
			}
			// what carries the source tag back to mHandler, and the File travels as a Serializable
			// in the bundle.
			Message msg = new Message();
			msg.what = mWhat;// 标识哪个线程传过来的结果
			Bundle b = new Bundle();
			b.putSerializable("file", curFile);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The page statistics start here and end in onPause, so the two calls stay paired for each
		// visible period.
		MobclickAgent.onPageStart("HealthUploadMedicalRecordActivity");// 统计页面
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HealthUploadMedicalRecordActivity");
	}
}
