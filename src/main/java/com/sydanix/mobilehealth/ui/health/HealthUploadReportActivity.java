/*
 * Lets the user name an examination report, attach photos from the gallery or camera, and upload
 * them together as one multipart request. Tapping the add button opens a gallery/camera chooser,
 * and each result starts a background CompressImageTask. That task shrinks files over 100 KB and
 * posts the file to mHandler, which adds a thumbnail on the main thread and records the file in
 * images. submit validates the name and images, builds the request, and ResponseListener shows
 * progress and closes the screen on success. mCameraFilePath links the camera launch to its result
 * and is saved across instance state for that reason.
 */
package com.sydanix.mobilehealth.ui.health;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthUploadReportActivity extends LoggedActivity {
	private EditText reportNameET;
	private ImageView addImgIV;
	private FlowLayout imageViewFL;
	private Button confirmBTN;

	/**
	 * Empty or null means the report belongs to the logged-in user; otherwise this id is sent as
	 * refCusId with cusType 1.
	 */
	private String relativeId;
	/**
	 * Keyed by a random opId that is also stored as a tag on the matching thumbnail view, so a
	 * delete can remove both the entry and the view. Being a HashMap, it uploads files in key
	 * order, not in the order they were added.
	 */
	private Map<String, File> images;
	private LoadingDialog mLoadingDialog;
	private UserInfo mUserInfo;
	private LayoutInflater mLayoutInflater;

	/**
	 * 相机照片的路径
	 */
	private String mCameraFilePath;
	/**
	 * 相册和本应用文件的路径
	 */
	private File mFileDir;

	/**
	 * Request codes for startActivityForResult; the HANDLER_ values below reuse the numbers 1 and
	 * 2, but they live in the separate Message.what space.
	 */
	public static final int REQUEST_CODE_OPEN_IMAGE = 1;
	public static final int REQUEST_CODE_OPEN_CAMERA = 2;
	public static final int REQUEST_CODE_VIEW_IMAGE = 3;
	public static final int HANDLER_COMPRESS_FINISH_FROM_IMAGE = 1;
	public static final int HANDLER_COMPRESS_FINISH_FROM_CAMERA = 2;
	/**
	 * Parameter names for the uploaded file array and the account in the multipart body.
	 */
	public static final String DATA = "data";
	public static final String ACCOUNT = "account";

	/**
	 * Created when the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views posted from CompressImageTask's worker thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Runs on the main thread after a CompressImageTask posts its result. The file may be
			// the original, when it was 100 KB or smaller or compression failed, or the compressed thumb.
			case HANDLER_COMPRESS_FINISH_FROM_IMAGE: {
				Bundle bundle = msg.getData();
				File file = (File) bundle.getSerializable("file");
				logger.debug("压缩后，" + file.length());
				Uri uri = Uri.fromFile(file);// 获取图片的uri
				logger.debug("uri=====" + uri);
				// Inflated with attachToRoot false so the layout params come from the flow layout,
				// but the view is inserted manually below at a chosen index.
				final View view = mLayoutInflater.inflate(
						R.layout.item_examine_report_image_view, imageViewFL,
						false);
				ImageView imageIV = (ImageView) view
						.findViewById(R.id.image_iv);
				imageIV.setImageURI(uri);// 设置
				// The random id ties together this view, its images entry and a later delete
				// request from the viewer.
				String opId = UUID.randomUUID().toString();
				view.setTag(R.id.data, file);
				view.setTag(R.id.op_id, opId);
				images.put(opId, file);
				imageIV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Remembers which thumbnail opened the viewer, so REQUEST_CODE_VIEW_IMAGE
						// knows what to remove; the last clicked thumbnail wins.
						imageViewFL.setTag(R.id.view, view);
						Intent intent = new Intent(v.getContext(),
								HealthViewImageActivity.class);
						ViewFile viewFile = new ViewFile();
						viewFile.setFile((File) view.getTag(R.id.data));
						intent.putExtra("viewFile", viewFile);
						startActivityForResult(intent, REQUEST_CODE_VIEW_IMAGE);
					}
				});
				// images already holds the new file, so the index equals the number of earlier
				// thumbnails. For example, with two thumbnails the size becomes 3 and the view
				// goes to index 2, after them. Deletions shrink the map and the views together,
				// which keeps this index in step.
				imageViewFL.addView(view, images.size() - 1);
				break;
			}
			// Same handling as the gallery case; only the message code differs.
			case HANDLER_COMPRESS_FINISH_FROM_CAMERA: {
				Bundle bundle = msg.getData();
				File file = (File) bundle.getSerializable("file");
				logger.debug("压缩后，" + file.length());
				Uri uri = Uri.fromFile(file);// 获取图片的uri
				logger.debug("uri=====" + uri);
				final View view = mLayoutInflater.inflate(
						R.layout.item_examine_report_image_view, imageViewFL,
						false);
				ImageView imageIV = (ImageView) view.findViewById(R.id.image_iv);
				imageIV.setImageURI(uri);// 设置
				String opId = UUID.randomUUID().toString();
				view.setTag(R.id.data, file);
				view.setTag(R.id.op_id, opId);
				images.put(opId, file);
				imageIV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						imageViewFL.setTag(R.id.view, view);
						Intent intent = new Intent(v.getContext(),
								HealthViewImageActivity.class);
						ViewFile viewFile = new ViewFile();
						viewFile.setFile((File) view.getTag(R.id.data));
						intent.putExtra("viewFile", viewFile);
						startActivityForResult(intent, REQUEST_CODE_VIEW_IMAGE);
					}
				});
				imageViewFL.addView(view, images.size() - 1);
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	protected void onLoggedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_health_upload_examine_report);
		setTitle(R.string.health_upload_report);
		initView();
	}

	private void initView() {
		// 验证存储访问权限
		PictureUtil.verifyStoragePermissions(this);

		// Starts empty on each creation; only mCameraFilePath is carried across recreation.
		images = new HashMap<String, File>();
		mUserInfo = UserInfo.getUserInfo(this);
		mLoadingDialog = new LoadingDialog(this);
		mLayoutInflater = LayoutInflater.from(this);
		mFileDir = PictureUtil.getAlbumDir();

		relativeId = getIntent().getStringExtra("relativeId");

		reportNameET = (EditText) findViewById(R.id.report_name_et);
		imageViewFL = (FlowLayout) findViewById(R.id.image_view_fl);
		confirmBTN = (Button) findViewById(R.id.confirm_submit_btn);
		addImgIV = (ImageView) findViewById(R.id.add_img_iv);

		confirmBTN.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
		addImgIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Item 0 opens the gallery picker and item 1 the camera; the index order must
				// match the array.
				new AlertDialog.Builder(v.getContext())
						.setItems(new String[] { "相册", "拍照" },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										switch (which) {
										case 0:
											Intent openAlbumIntent = new Intent(
													Intent.ACTION_PICK,
													MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
											startActivityForResult(
													openAlbumIntent,
													REQUEST_CODE_OPEN_IMAGE);
											break;
										case 1:
											// The camera writes into mFileDir on external storage,
											// so without mounted storage it only shows a toast.
											if (Environment
													.getExternalStorageState()
													.equals(Environment.MEDIA_MOUNTED)) {
												// 拍照
												Intent openCameraIntent = new Intent(
														MediaStore.ACTION_IMAGE_CAPTURE);
												// The file name is built from the current date-time
												// and stored in mCameraFilePath because the camera
												// result branch reads the path from there.
												String filename = DateUtil
														.getCurrDateTime()
														+ ".png";
												File file = new File(mFileDir,
														filename);
												mCameraFilePath = file
														.getAbsolutePath();
												Uri u = Uri.fromFile(file);
												openCameraIntent.putExtra(
														MediaStore.EXTRA_OUTPUT,
														u);
												startActivityForResult(
														openCameraIntent,
														REQUEST_CODE_OPEN_CAMERA);
											} else {
												ToastUtil.toast(
														HealthUploadReportActivity.this,
														"内存卡不存在");
											}
											break;
										default:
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
				// Only the content Uri is known here; resolving it to a file path happens in the
				// worker thread.
				Uri uri = data.getData();
				new Thread(new CompressImageTask(
						HANDLER_COMPRESS_FINISH_FROM_IMAGE, uri)).start();
			}
			break;

		case REQUEST_CODE_OPEN_CAMERA:
			if (resultCode == RESULT_OK) {
				// 更新gallery
				PictureUtil.galleryAddPic(this, mCameraFilePath);
				// 图片压缩
				new Thread(new CompressImageTask(
						HANDLER_COMPRESS_FINISH_FROM_CAMERA, mCameraFilePath))
						.start();
			} else {
				// 删除生成的临时文件
				PictureUtil.deleteTempFile(mCameraFilePath);
			}
			break;

		case REQUEST_CODE_VIEW_IMAGE:
			if (resultCode == RESULT_OK) {
				// HealthViewImageActivity reports through the isDelete extra whether the user
				// deleted the image it showed.
				boolean isDelete = data.getBooleanExtra("isDelete", false);
				if (isDelete) {// 删除照片
					View view = (View) imageViewFL.getTag(R.id.view);
					String opId = (String) view.getTag(R.id.op_id);
					images.remove(opId);
					imageViewFL.removeView(view);
					ToastUtil.toast(this, "删除成功");
				}
			}

			break;
		default:
			break;
		}

	}

	/**
	 * 压缩图片
	 * 
	 * @param curFilePath
	 *            图片路径
	 */
	private File compressImage(String curFilePath) {
		// Downsamples the image with getSmallBitmap and writes it to thumb_ plus the source name
		// in mFileDir, then registers it with the gallery. Picking the same source name twice
		// targets the same thumb file.
		File thumbFile = null;
		try {
			Bitmap bitmap = PictureUtil.getSmallBitmap(curFilePath);
			File curFile = new File(curFilePath);

			String thumbFileName = "thumb_" + curFile.getName();
			thumbFile = new File(mFileDir, thumbFileName);
			if (!thumbFile.exists()) {
				thumbFile.createNewFile();
			}
			BitmapCompressor.compressBitmap(bitmap, 100, thumbFile);
			PictureUtil.galleryAddPic(this, thumbFile.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			logger.debug("压缩图片出错");
			// Falls back to the original file on failure, so the handler always gets a file.
			thumbFile = new File(curFilePath);
		}
		return thumbFile;
	}

	/**
	 * The report name must be non-empty and at least one image must be attached; otherwise it
	 * shows a toast and sends nothing.
	 */
	private void submit() {
		String reportName = reportNameET.getText().toString();
		if (TextUtils.isEmpty(reportName)) {
			ToastUtil.shakeAndToast(this, reportNameET, "请填写报告单名称");
		} else {
			if (images.size() == 0) {
				ToastUtil.toast(this, "请添加照片");
			} else {
				// Copies the map's files into an array of exactly its size, in key-set order.
				File[] files = new File[images.size()];
				int i = 0;
				Set<String> opIds = images.keySet();
				for (String opId : opIds) {
					File curFile = images.get(opId);
					files[i] = curFile;
					i++;
				}

				MultipartRequestParams params = new MultipartRequestParams();
				// cusType is 0 when uploading for the user and 1 for a relative, matching the
				// refCusId choice.
				boolean isSelf = TextUtils.isEmpty(relativeId);
				params.put("refCusId", isSelf ? mUserInfo.getCustomerId()
						: relativeId);
				params.put("cusType", Integer.valueOf(isSelf ? 0 : 1));
				params.put("reportName", reportName);
				params.put(DATA, files);
				params.put(ACCOUNT, mUserInfo.getAccount());
				params.put("reportCategory", Integer.valueOf(2));

				Request<JSONObject> request = new MultipartRequest(
						AppConfig.NetWork.URI_UPLOAD_EXAMINE_REPORT, params,
						new ResponseListener(params));
				// A 30-second timeout with zero retries and a backoff multiplier of 0, so a slow
				// upload fails once rather than being re-sent.
				request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0));
				Netroid.addRequest(request);
			}
		}
	}

	private class ResponseListener extends Listener<JSONObject> {
		@SuppressWarnings("unused")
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
		public void onSuccess(JSONObject response) {
			try {
				// The response must carry a boolean success and a string msg; if either is
				// missing, JSONException leads to the generic failure toast. msg is shown either
				// way, but only success returns RESULT_OK and closes the screen.
				boolean success = response.getBoolean("success");
				String msg = response.getString("msg");
				ToastUtil.toast(HealthUploadReportActivity.this, msg);
				if (success) {
					setResult(RESULT_OK);
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtil.toast(HealthUploadReportActivity.this, "请求失败！");
			}
		}

		@Override
		public void onError(NetroidError error) {
			logger.error(error);
			// A timeout suggests checking the network; every other error, server-side or not,
			// shows the same request-failed message.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(HealthUploadReportActivity.this,
						R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(HealthUploadReportActivity.this,
						R.string.warn_request_fail);
			} else {
				ToastUtil.toast(HealthUploadReportActivity.this,
						R.string.warn_request_fail);
			}
			// Dismisses here as well as in onFinish; dismissing an already closed dialog is
			// repeated work, not a state change.
			mLoadingDialog.dismiss();
		}
	}

	/**
	 * Built with a file path for camera photos or a Uri for gallery picks, and mWhat tells the
	 * handler which branch to run.
	 */
	private class CompressImageTask implements Runnable {
		private String mCurFilePath;
		private Uri mUri;
		private int mWhat;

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
			// Gallery picks only arrive as a Uri, so the path lookup runs off the main thread
			// before the file size is read.
			if (mUri != null) {
				mCurFilePath = PictureUtil.getImageAbsolutePath(
						HealthUploadReportActivity.this, mUri);
			}
			File file = new File(mCurFilePath);
			logger.debug("压缩前，" + file.length());
			// 当文件大小大于100KB时才进行压缩
			if (file.length() > 100 * 1024) {
				// 压缩
				file = compressImage(mCurFilePath);
			}
			// The file goes to the main thread in the message bundle, since this runs on a worker
			// thread.
			Message msg = new Message();
			msg.what = mWhat;
			Bundle data = new Bundle();
			data.putSerializable("file", file);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// If the activity is recreated while the camera app is open, this restores the path the
		// camera result branch needs, which would otherwise be null.
		outState.putString("cameraFilePath", mCameraFilePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mCameraFilePath = savedInstanceState.getString("cameraFilePath");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng page tracking; each onPageStart here is paired with onPageEnd in onPause.
		MobclickAgent.onPageStart("HealthUploadReportActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HealthUploadReportActivity");
	}
}
