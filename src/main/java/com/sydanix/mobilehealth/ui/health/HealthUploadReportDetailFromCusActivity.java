/*
 * Shows one health report fetched from the server and lets the user rename it, add or remove
 * photos, or delete the whole report. The base activity calls getLoadConfig for the detail
 * request, and onLoadFinish builds the page from the reply. Photos picked from the album or taken
 * with the camera are compressed on a worker thread when large and handed back to mHandler, which
 * adds them as tiles. The images map holds the new files and deleteImages holds ids of server
 * photos removed by the user. submit sends both in one multipart update, and the menu can delete
 * the report; a successful reply from either closes the activity with RESULT_OK.
 */
package com.sydanix.mobilehealth.ui.health;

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
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TextView;

import com.duowan.mobile.netroid.DefaultRetryPolicy;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.HealthReport;
import com.sydanix.mobilehealth.data.HealthUploadFile;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.ViewFile;
import com.sydanix.mobilehealth.ui.base.LoadingBaseActivity;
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
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 体检报告详情
 *
 */
public class HealthUploadReportDetailFromCusActivity extends
		LoadingBaseActivity {
	/** 打开相册的requestCode*/
	public final static int REQUEST_CODE_OPEN_IMAGE = 1;
	/** 打开相机的requestCode*/
	public final static int REQUEST_CODE_OPEN_CAMERA = 2;
	/** 查看图片的的requestCode*/
	public final static int REQUEST_CODE_VIEW_IMAGE = 3;
	
	/** 图片压缩完成后的handle界定*/
	public final static int HANDLER_COMPRESS_FINISH_FROM_IMAGE = 0x01;
	/** 拍照压缩完成后handle界定*/
	public final static int HANDLER_COMPRESS_FINISH_FROM_CAMERA = 0x02;
	
	/** 体检报告参数*/
	public static final String REPORT_FILE = "reportFile";
	/** 账号参数 */
	public static final String ACCOUNT = "account";
	/** 数据参数*/
	public static final String DATA = "data";
	
	/** 按钮开启相机打开相机时的相机拍照地址，保存下来适以备用 */
	private String mCameraFilePath;
	/** 文件目录 */
	private File mFileDir;
	/** 图片等文件 */
	private Map<String, File> images;
	/** 图片异步加载类 */
	private ImageLoader mImageLoader;
	/** 板式加载器 */
	private LayoutInflater mLayoutInflater;
	/** loading控件 */
	private LoadingDialog mLoadingDialog;
	/** 需要删除的图片 */
	private JSONArray deleteImages = new JSONArray();
	/** 报告单对象 */
	private HealthReport mReportVO;

	private EditText reportNameET;
	private FlowLayout imageViewFL;
	private Button confirmBTN;
	private ImageView addImgIV;
	private TextView createTimeTV;
	
	private UserInfo mUserInfo;
	/** 图片显示设置 */
	private DisplayImageOptions mDisplayImageOptions;
	/** 是否是编辑状态 */
	private boolean editing = false;
	
	/**
	 * Builds the detail request from the report passed in by the caller, so mReportVO must already
	 * have been read in onPreLoad.
	 */
	@Override
	protected LoadConfig getLoadConfig() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("reportId", mReportVO.getReportId());
		params.put("reportCategory", mReportVO.getReportCategory());
		LoadConfig config = new LoadConfig(getString(R.string.report_detail), AppConfig.NetWork.URI_GET_REPORT_DETAIL_FROM_CUS, params);
		return config;
	}
	
	@Override
	protected void onPreLoad(Bundle savedInstanceState) {
		super.onPreLoad(savedInstanceState);
		// The caller must put a serialized HealthReport under "reportVO"; without it,
		// getLoadConfig would fail on a null report.
		mReportVO = (HealthReport) getIntent().getSerializableExtra("reportVO");
		
		// Server images whose URI is empty or fails to load show ic_empty_img instead, and
		// downloaded images are cached on disk.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_empty_img)
				.showImageOnFail(R.mipmap.ic_empty_img).cacheOnDisk(true)
				.build();
	}
	
	@Override
	protected void onLoadFinish(Bundle savedInstanceState, JSONObject jsonObject) throws Exception {
		// The layout must be set before initView, because initView looks up its views with
		// findViewById.
		setContentView(R.layout.activity_health_upload_report_detail_from_cus);
		setTitle(R.string.report_detail);
		
		initView();
		initData(jsonObject);
	}

	/**
	 * 初始化页面
	 */
	private void initView() {
		// Keys are the random UUIDs given to photos added on this screen, and values are their
		// files; photos that came from the server are never put here.
		images = new HashMap<String, File>();
		mUserInfo = UserInfo.getUserInfo(this);
		
		mImageLoader = ImageLoader.getInstance();
		mLoadingDialog = new LoadingDialog(this);
		mLayoutInflater = LayoutInflater.from(this);
		// The camera output and compressed thumbnails are both written to this album directory.
		mFileDir = PictureUtil.getAlbumDir();
		
		reportNameET = (EditText) findViewById(R.id.report_name_et);
		imageViewFL = (FlowLayout) findViewById(R.id.image_view_fl);
		confirmBTN = (Button) findViewById(R.id.confirm_submit_btn);
		addImgIV = (ImageView) findViewById(R.id.add_img_iv);
		createTimeTV = (TextView) findViewById(R.id.create_time_tv);
		
		confirmBTN.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		
		addImgIV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Item index 0 opens the gallery picker and index 1 opens the camera.
				new AlertDialog.Builder(v.getContext()).setItems(new String[] {"相册", "拍照"},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									Intent data = new Intent(Intent.ACTION_PICK,
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									startActivityForResult(data, REQUEST_CODE_OPEN_IMAGE);
									break;
								case 1:
									// The camera is started only when external storage is mounted,
									// because its output file lives in the album directory.
									if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
										Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										String fileName = DateUtil.getCurrDateTime() + ".png";
										File image = new File(mFileDir, fileName);
										// The camera result intent does not carry the output path,
										// so the path is kept here and read again in
										// onActivityResult.
										mCameraFilePath = image.getAbsolutePath();
										intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
										startActivityForResult(intent, REQUEST_CODE_OPEN_CAMERA);
									} else {
										ToastUtil.toast(HealthUploadReportDetailFromCusActivity.this, "内存卡不存在");
									}
									break;
								default:
									break;
								}
							}
						}).show();
			}
		});
		
		// The header menu offers edit, which unlocks the form, and delete, which asks for
		// confirmation before deleting the report.
		setOnHeaderRightClickListener(R.drawable.ic_more_items, new OnClickListener() {

			@Override
			public void onClick(final View view) {
				PopupMenu mPopupMenu = new PopupMenu(HealthUploadReportDetailFromCusActivity.this, view);
				mPopupMenu.inflate(R.menu.edit_item);
				
				mPopupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch(item.getItemId()) {
						case R.id.edit:
							if (!editing) {
								transformEditable();
							}
							break;
						case R.id.delete:
							AlertDialog.Builder builder = new AlertDialog.Builder(HealthUploadReportDetailFromCusActivity.this);
							builder.setMessage("是否确定要删除体检报告？")
									   .setCancelable(false)
									   .setPositiveButton("确定", new DialogInterface.OnClickListener() {
										   public void onClick(DialogInterface dialog, int id) {
												// Deletes the report by id and category; the shared
												// JsonResponseListener closes the screen if the
												// server reports success.
												Map<String, Object> params = new HashMap<String, Object>();
												params.put("reportId", mReportVO.getReportId());
												params.put("reportCategory", mReportVO.getReportCategory());
												Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_DELETE_EXAMINE_REPORT, params, new JsonResponseListener()));
											}
									   })
									   .setNegativeButton("取消", new DialogInterface.OnClickListener() {
										   public void onClick(DialogInterface dialog, int id) {
											   dialog.dismiss();
										   }
									   });
							AlertDialog alert = builder.create();
							alert.show();
							break;
						default:
							break;
						}
						return true;
					}
				});
				mPopupMenu.show();
			}
		});
	}
	
	/**
	 * 初始化数据
	 * @param jsonObject
	 */
	@SuppressWarnings("deprecation")
	private void initData(JSONObject jsonObject) {
		try {
			// Nothing is filled in unless the reply's success flag is true; a missing key throws
			// JSONException, is logged, and leaves the page partly filled.
			boolean success = jsonObject.getBoolean("success");
			if (success) {
				JSONObject data = jsonObject.getJSONObject("data");
				String reportName = data.getString("reportName");
				String createTime = data.getString("createTime");
				reportNameET.setText(reportName);
				createTimeTV.setText(createTime);
				
				JSONArray imagesJA = data.getJSONArray("imageList");
				for (int i = 0; i < imagesJA.length(); i++) {
					JSONObject jo = imagesJA.getJSONObject(i);
					String opId = jo.getString("opId");
					String refId = jo.getString("refId");
					String path = jo.getString("path");
					String mediaId = jo.getString("mediaId");
					Integer category = jo.getInt("category");
					
					HealthUploadFile reportFile = new HealthUploadFile();
					reportFile.setOpId(opId);
					reportFile.setRefId(refId);
					reportFile.setPath(path);
					reportFile.setMediaId(mediaId);
					reportFile.setCategory(category);
					
					// The tile is inflated without attaching it, so it can be inserted at a chosen
					// position below.
					View view = mLayoutInflater.inflate(R.layout.item_examine_report_image_view, imageViewFL, false);
					ImageView imageView = (ImageView) view.findViewById(R.id.image_iv);
					
					mImageLoader.displayImage(path, imageView, mDisplayImageOptions);

					// Server tiles carry their server id and is_new false, which tells
					// onActivityResult to queue the id for deletion on the server.
					view.setTag(R.id.op_id, opId);
					view.setTag(R.id.is_new, false);
					imageView.setTag(R.id.view, view);
					imageView.setTag(R.id.path, path);
					
					imageView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The clicked tile is stored on the flow layout, so the viewer's
							// result can tell which tile to remove.
							imageViewFL.setTag(R.id.view, v.getTag(R.id.view));
							
							Intent intent = new Intent(v.getContext(), HealthViewImageActivity.class);
							ViewFile viewFile = new ViewFile();
							viewFile.setPath(v.getTag(R.id.path).toString());
							intent.putExtra("viewFile", viewFile);
							startActivityForResult(intent, REQUEST_CODE_VIEW_IMAGE);
						}
					});
					// Inserting at childCount - 1 keeps the layout's last child last; for example,
					// with 3 children the new tile goes to index 2.
					imageViewFL.addView(view, imageViewFL.getChildCount() - 1);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 改变界面状态
	 */
	private void transformEditable() {
		// The flag makes the switch one-way: the name field, add button and submit button are
		// enabled only once, and nothing turns editing off.
		if (!editing) {
			reportNameET.setEnabled(true);
			addImgIV.setVisibility(View.VISIBLE);
			confirmBTN.setVisibility(View.VISIBLE);
			editing = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera output path if the activity is recreated while the camera app is in
		// front.
		outState.putString("cameraFilePath", mCameraFilePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mCameraFilePath = savedInstanceState.getString("cameraFilePath");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CODE_OPEN_IMAGE:
			if (resultCode == RESULT_OK) {
				// The picked image comes back as a content Uri; CompressImageTask turns it into a
				// file path off the main thread.
				final Uri uri = data.getData();
				new Thread(new CompressImageTask(HANDLER_COMPRESS_FINISH_FROM_IMAGE, uri)).start();
			}
			break;
		case REQUEST_CODE_OPEN_CAMERA:
			if (resultCode == RESULT_OK) {
				// The full-size photo is added to the gallery before compression, and the
				// compressed copy is added again in compressImage.
				PictureUtil.galleryAddPic(HealthUploadReportDetailFromCusActivity.this, mCameraFilePath);
				new Thread(new CompressImageTask(HANDLER_COMPRESS_FINISH_FROM_CAMERA, mCameraFilePath)).start();
			} else {
				// Cancelling the camera removes the empty output file created for it.
				PictureUtil.deleteTempFile(mCameraFilePath);
			}
			break;
		case REQUEST_CODE_VIEW_IMAGE:
			if (resultCode == RESULT_OK) {
				boolean isDelete = data.getBooleanExtra("isDelete", false);
				if (editing && isDelete) {
					// This is the tile that was last clicked before the viewer opened.
					View view = (View) imageViewFL.getTag(R.id.view);
					String opId = (String) view.getTag(R.id.op_id);
					// For a server image the opId is not a key in the map; its id goes to deleteIds
					// so the update removes it on the server too.
					images.remove(opId);
					// Tiles added on this screen never get an is_new tag, so getTag returns null
					// and their UUID is not sent to the server.
					if (Boolean.FALSE.equals(view.getTag(R.id.is_new))) deleteImages.put(opId);
					
					imageViewFL.removeView(view);
					ToastUtil.toast(HealthUploadReportDetailFromCusActivity.this, "删除成功");
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 压缩图片
	 * @param curFilePath	图片路径
	 * @return 压缩后的文件，出错时为null
	 */
	private File compressImage(String curFilePath) {
		// Writes a smaller copy into the album directory and returns it, or null if the write
		// throws IOException.
		File file = null;
		
		try {
			Bitmap bitmap = PictureUtil.getSmallBitmap(curFilePath);
			File curFile = new File(curFilePath);
			// For example, a source named a.png becomes thumb_a.png; an existing file with that
			// name is written over.
			String newFileName = "thumb_" + curFile.getName();
			file = new File(mFileDir, newFileName);
			
			if (!file.exists()) {
				file.createNewFile();
			}
			BitmapCompressor.compressBitmap(bitmap, 100, file);
			PictureUtil.galleryAddPic(this, file.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			logger.debug("压缩图片出错");
			file = null;
		}
		
		return file;
	}
	
	/**
	 * 上传体检报告
	 */
	private void submit() {
		String reportName = reportNameET.getText().toString();
		// An empty name shakes the field and stops here, before the photo check.
		if (TextUtils.isEmpty(reportName)) {
			ToastUtil.shakeAndToast(this, reportNameET, "请填写报告单名称");
		} else if (imageViewFL.getChildCount() == 1) {
			ToastUtil.toast(this, "请添加照片");
		} else {
			// Only photos added on this screen are uploaded; server photos stay on the server
			// unless their ids are in deleteIds.
			File[] files = new File[images.size()];
			
			int i = 0;
			Set<String> set = images.keySet();
	        for (Object key : set) {
	        	File file = images.get(key);
	        	files[i] = file;
	        	i++;
	        }

			MultipartRequestParams params = new MultipartRequestParams();
			params.put("reportId", mReportVO.getReportId());
			params.put("reportName", reportName);
			params.put(DATA, files);
			params.put(ACCOUNT, mUserInfo.getAccount());
			
			// deleteIds is sent as a JSON array string such as ["a","b"], or as null when nothing
			// was removed.
			String deleteIds = null;
			if (deleteImages.length() > 0) {
				deleteIds = deleteImages.toString();
			}
			params.put("deleteIds", deleteIds);
			Request<JSONObject> request = new MultipartRequest(AppConfig.NetWork.URI_UPDATE_UPLOAD_EXAMINE_REPORT, params, new JsonResponseListener());
			// Uploads can be slow, so the timeout is raised to 30,000 ms, and with zero retries a
			// failed upload is not sent again.
			request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 0));
			Netroid.addRequest(request);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page timing for analytics starts here and ends in onPause under the same page name.
		MobclickAgent.onPageStart("HealthUploadReportDetailFromCusActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HealthUploadReportDetailFromCusActivity");
	}

	/** 图片数据处理Runnable */
	private class CompressImageTask implements Runnable {

		/** handler消息类型 */
		private int mWhat;
		/** 图片路径 */
		private String mCurFilePath;
		/** 图片uri */
		private Uri mUri;

		/**
		 * 
		 * @param handleWhat	handler消息类型
		 * @param curFilePath	图片路径
		 */
		public CompressImageTask(int handleWhat, String curFilePath) {
			mWhat = handleWhat;
			mCurFilePath = curFilePath;
		}

		/**
		 * 
		 * @param handleWhat	handler消息类型
		 * @param uri	图片uri
		 */
		public CompressImageTask(int handleWhat, Uri uri) {
			mWhat = handleWhat;
			mUri = uri;
		}

		@Override
		public void run() {
			File file = null;
			// A gallery pick carries only a Uri, so it is resolved to an absolute path here, on
			// the worker thread.
			if (mUri != null) {
				mCurFilePath = PictureUtil.getImageAbsolutePath(HealthUploadReportDetailFromCusActivity.this, mUri);
			}

			file = new File(mCurFilePath);
			logger.debug("压缩前，" + file.length());
			// Only files over 102,400 bytes are compressed; for example, an 80 KB photo is sent as
			// it is, while a 500 KB photo is first replaced by its thumb_ copy.
			if (file.length() > (100 * 1024)) {
				// compressImage returns null on an IOException; no message is then sent, so the
				// picture is not added.
				file = compressImage(mCurFilePath);
				if (file == null) {
					return;
				}
			}

			// The file goes to mHandler because views may only be changed on the main thread; what
			// selects the branch there.
			Message message = new Message();
			message.what = mWhat;
			Bundle bundle = new Bundle();
			bundle.putSerializable("file", file);
			message.setData(bundle);
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Created with no Looper argument while the activity is built on the main thread, so
	 * handleMessage runs on the UI thread and may add tiles.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			/** 从相册上传照片*/
			case HANDLER_COMPRESS_FINISH_FROM_IMAGE:
				File file1 = (File) msg.getData().getSerializable("file");
				
				logger.debug("压缩后，" + file1.length());
				Uri uri1 = Uri.fromFile(file1);
				logger.debug("uri=====" + uri1);
				
				final View view1 = mLayoutInflater.inflate(R.layout.item_examine_report_image_view, imageViewFL, false);
				
				ImageView imageView1 = (ImageView) view1.findViewById(R.id.image_iv);
				imageView1.setImageURI(uri1);
				// A random UUID names this tile both in the images map and in its op_id tag, so a
				// delete from the viewer can remove the matching file.
				final String uuid1 = UUID.randomUUID().toString();
				
				view1.setTag(R.id.data, file1);
				view1.setTag(R.id.op_id, uuid1);
				images.put(uuid1, file1);
				
				imageView1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						imageViewFL.setTag(R.id.view, view1);
						
						Intent intent = new Intent(v.getContext(), HealthViewImageActivity.class);
						ViewFile reportFile = new ViewFile();
						reportFile.setFile((File) view1.getTag(R.id.data));
						intent.putExtra("viewFile", reportFile);
						startActivityForResult(intent, REQUEST_CODE_VIEW_IMAGE);
					}
				});
				
				// As for server tiles, the new tile goes just before the layout's fixed last
				// child.
				imageViewFL.addView(view1, imageViewFL.getChildCount() - 1);
				break;
				
			/** 从相机上传照片*/
			case HANDLER_COMPRESS_FINISH_FROM_CAMERA:
				File file2 = (File) msg.getData().getSerializable("file");
				
				logger.debug("压缩后，" + file2.length());
				Uri uri2 = Uri.fromFile(file2);
				logger.debug("uri=====" + uri2);
				
				final View view2 = mLayoutInflater.inflate(R.layout.item_examine_report_image_view, imageViewFL, false);
				
				ImageView imageView2 = (ImageView) view2.findViewById(R.id.image_iv);
				imageView2.setImageURI(uri2);
				final String uuid2 = UUID.randomUUID().toString();
				
				view2.setTag(R.id.data, file2);
				view2.setTag(R.id.op_id, uuid2);
				images.put(uuid2, file2);
				
				imageView2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						imageViewFL.setTag(R.id.view, view2);
						
						Intent intent = new Intent(v.getContext(), HealthViewImageActivity.class);
						ViewFile reportFile = new ViewFile();
						reportFile.setFile((File) view2.getTag(R.id.data));

						intent.putExtra("viewFile", reportFile);
						startActivityForResult(intent, REQUEST_CODE_VIEW_IMAGE);
					}
				});
				
				imageViewFL.addView(view2, imageViewFL.getChildCount() - 1);
				break;
			default:
				break;
			}
		}
	};

	private class JsonResponseListener extends Listener<JSONObject> {

		/**
		 * Shared by the delete and update requests: it shows the loading dialog while a request
		 * runs and hides it when the request finishes.
		 */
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
				boolean success = response.getBoolean("success");
				String msg = response.getString("msg");

				ToastUtil.toast(HealthUploadReportDetailFromCusActivity.this, msg);

				// The server's msg is always shown, but the screen closes with RESULT_OK only when
				// success is true.
				if (success) {
					setResult(RESULT_OK);
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtil.toast(HealthUploadReportDetailFromCusActivity.this, "请求失败！");
			}
		}

		@Override
		public void onError(NetroidError error) {
			logger.error(error);
			// A timeout asks the user to check the network; a server error or any other error
			// shows the same request-failed message.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(HealthUploadReportDetailFromCusActivity.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(HealthUploadReportDetailFromCusActivity.this, R.string.warn_request_fail);
			} else {
				ToastUtil.toast(HealthUploadReportDetailFromCusActivity.this, R.string.warn_request_fail);
			}
			
			mLoadingDialog.dismiss();
		}
	}
}
