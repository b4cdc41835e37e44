/*
 * Runs a sign-up screen that collects a nickname, phone number, SMS code, password and a cropped
 * head photo, then registers the account in one multipart upload. Tapping the head image opens the
 * gallery, and the chosen Uri goes to the system crop action; the returned 150x150 bitmap is saved
 * as a private PNG whose path is kept in the "temp_photo" preference. The code button sends the
 * phone number and, on success, counts down 60 seconds before it can be tapped again. The register
 * button validates every field before it posts, and on success it stores the user, moves the photo
 * to the account's photo path and opens the main tabs. "temp_photo" is the state the steps share:
 * initView clears it, the crop result sets it, and validate, onClick and onSuccess read it.
 */
package com.sydanix.mobilehealth.ui.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.mobile.netroid.DefaultRetryPolicy;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;
import com.sydanix.mobilehealth.util.BitmapCompressor;
import com.sydanix.mobilehealth.util.Encrypt;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.PictureUtil;
import com.sydanix.mobilehealth.util.ResourceManager;
import com.sydanix.mobilehealth.util.TelecomUtil;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequest;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequestParams;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页面。
 * 
 */
public class UserRegisterActivity extends BaseActivity {
	private static final Log logger = LogFactory.getLog(UserRegisterActivity.class);
	private static final String MY_PHOTO_NAME = "my_photo.png";
	/**
	 * Request codes let onActivityResult tell the gallery pick from the crop step; the pick result
	 * starts the crop, and the crop result fills temp_photo.
	 */
	private static final int REQUEST_CODE_OPEN_IMAGE = 1;
	private static final int REQUEST_CODE_CROPPER_IMAGE = 2;
	/**
	 * CompressImageTask sends its own mWhat, so it must be built with this value for the preview
	 * update to run.
	 */
	private static final int HANDLER_COMPRESS_PHOTO = 1;
	private EditText mNicknameEt;
	private EditText mPhoneEt;
	private EditText mValidateCodeEt;
	private EditText mPasswordEt;
	private EditText mConfirmPwdEt;
	private ImageButton mHeadImageBtn;
	private Button mGetValidateCodeBtn;
	private Button mRegisterBtn;
	private TextView mHasAccountTv;
	private CheckBox mAgreeCb;
	private LoadingDialog mLoadingDialog;
	/**
	 * 用户选择图片时，生成的图片文件目录
	 */
	private File mFileDir = PictureUtil.getAlbumDir();
	/**
	 * 延迟任务
	 */
	private Handler mHandler = new Handler();
	/**
	 * Created on the UI thread, so CompressImageTask can run on another thread and still update
	 * the ImageButton here through a Bundle holding the result under key "file".
	 */
	private Handler mCompressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case HANDLER_COMPRESS_PHOTO:
				File file = (File) msg.getData().getSerializable("file");
				logger.debug("压缩后，" + file.length());

				Uri uri = Uri.fromFile(file);
				mHeadImageBtn.setImageURI(uri);
				break;

			}

		}
	};
	/**
	 * 裁剪后的头像位图
	 */
	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_register);
		initView();

	}

	private void initView() {
		setTitle(R.string.title_register);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);// 键盘隐藏

		mLoadingDialog = new LoadingDialog(this);

		mRegisterBtn = (Button) findViewById(R.id.register_btn);
		mRegisterBtn.setOnClickListener(new RegisterListener());
		mGetValidateCodeBtn = (Button) findViewById(R.id.validate_btn);
		mGetValidateCodeBtn.setOnClickListener(new GetValidateCodeListener());
		mPhoneEt = (EditText) findViewById(R.id.phone_et);
		mHeadImageBtn = (ImageButton) findViewById(R.id.head_ib);
		mHeadImageBtn.setOnClickListener(new OpenImageListener());
		mNicknameEt = (EditText) findViewById(R.id.nickname_et);
		mValidateCodeEt = (EditText) findViewById(R.id.validate_code_et);
		mPasswordEt = (EditText) findViewById(R.id.password_et);
		mConfirmPwdEt = (EditText) findViewById(R.id.confirm_password_et);

		// Clears any path left from an earlier visit, so validate refuses to register until a new
		// crop result has been stored.
		AppPreference.putString("temp_photo", "");

		mHasAccountTv = (TextView) findViewById(R.id.has_account_tv);
		mHasAccountTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The "already have an account" link only closes this screen.
				finish();
			}
		});
		mAgreeCb = (CheckBox) findViewById(R.id.agree_cb);

	}

	/**
	 * The gallery result comes back to onActivityResult as REQUEST_CODE_OPEN_IMAGE and goes
	 * straight on to cropping.
	 */
	private class OpenImageListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQUEST_CODE_OPEN_IMAGE);

		}

	}

	private class RegisterListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (validate()) {
				String nickname = mNicknameEt.getText().toString();
				String number = mPhoneEt.getText().toString();
				String validateCode = mValidateCodeEt.getText().toString();
				String password = mPasswordEt.getText().toString();

				// validate has already checked that this path is non-empty; it points to the
				// cropped PNG written in onActivityResult.
				String filePath = AppPreference.getString(UserRegisterActivity.this, "temp_photo", "");
				logger.debug("filePath=" + filePath);
				File file = new File(filePath);

				MultipartRequestParams param = new MultipartRequestParams();
				param.put("customer.nickname", nickname);
				param.put("customer.account", number);
				param.put("customer.password", password);
				param.put("code", validateCode);
				param.put("data", file);

				// The same params object goes to the listener, so onSuccess reads the account and
				// password from what was sent, not from the fields.
				Request<JSONObject> request = new MultipartRequest(AppConfig.NetWork.URI_REGISTER_USER, param,
						new RegisterResponseListener(param));
				// Arguments are a 40-second timeout, zero retries and a zero backoff multiplier,
				// so a slow upload fails rather than being sent again.
				request.setRetryPolicy(new DefaultRetryPolicy(40 * 1000, 0, 0));
				Netroid.addRequest(request);
			}
		}

		/**
		 * Stops at the first failing field, shaking that view and showing its warning. The order
		 * is nickname, phone format, code, password, confirmation, match, photo chosen, agreement
		 * ticked. The empty-confirmation case reuses the empty-password message.
		 */
		private boolean validate() {
			String nickname = mNicknameEt.getText().toString();
			if (TextUtils.isEmpty(nickname)) {
				ToastUtil.shakeAndToast(UserRegisterActivity.this, mNicknameEt, getString(R.string.warn_empty_nickname));
				return false;
			}
			String number = mPhoneEt.getText().toString();
			if (!TelecomUtil.isValidCellPhoneNumer(number)) {
				ToastUtil.shakeAndToast(UserRegisterActivity.this, mPhoneEt, getString(R.string.warn_invalid_input_phone));
				return false;
			}
			String validateCode = mValidateCodeEt.getText().toString();
			if (TextUtils.isEmpty(validateCode)) {
				ToastUtil.shakeAndToast(UserRegisterActivity.this, mValidateCodeEt, getString(R.string.warn_empty_validate_code));
				return false;
			}

			String password = mPasswordEt.getText().toString();
			if (TextUtils.isEmpty(password)) {
				ToastUtil.shakeAndToast(UserRegisterActivity.this, mPasswordEt, getString(R.string.warn_empty_password));
				return false;
			}

			String confirmPwd = mConfirmPwdEt.getText().toString();
			if (TextUtils.isEmpty(confirmPwd)) {
				ToastUtil.shakeAndToast(UserRegisterActivity.this, mConfirmPwdEt, getString(R.string.warn_empty_password));
				return false;
			}
			if (!confirmPwd.equals(password)) {
				ToastUtil.shakeAndToast(UserRegisterActivity.this, mConfirmPwdEt, getString(R.string.warn_password_unsame));
				return false;
			}

			String filePath = AppPreference.getString(UserRegisterActivity.this, "temp_photo", "");
			if (TextUtils.isEmpty(filePath)) {
				ToastUtil.shakeAndToast(UserRegisterActivity.this, mHeadImageBtn, getString(R.string.warn_empty_photo));
				return false;
			}
			if (!mAgreeCb.isChecked()) {
				ToastUtil.shakeAndToast(UserRegisterActivity.this, mAgreeCb, getString(R.string.warn_need_agree_license));
				return false;
			}
			return true;
		}

		/**
		 * The loading dialog opens in onPreExecute and closes in onFinish, and onError also
		 * dismisses it.
		 */
		private class RegisterResponseListener extends Listener<JSONObject> {
			private MultipartRequestParams param;

			public RegisterResponseListener(MultipartRequestParams param) {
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
					// A missing key throws JSONException, which ends in the catch with a generic
					// failure toast; the server's msg is shown whether or not success is true.
					boolean success = response.getBoolean("success");
					String msg = response.getString("msg");
					ToastUtil.toast(UserRegisterActivity.this, msg);
					if (success) {
						JSONObject dataJsonObj = response.getJSONObject("data");
						String im = dataJsonObj.getString("im");
						String nickname = dataJsonObj.getString("nickname");
						String accessKey = dataJsonObj.getString("accessKey");
						String iconUrl = dataJsonObj.getString("iconUrl");

						// Only the MD5 digest of the entered password is kept in the stored
						// UserInfo.
						String number = param.get("customer.account");
						String pwd = param.get("customer.password");
						String encryptedPwd = Encrypt.md5(pwd);
						UserInfo user = new UserInfo();
						user.setAccount(number);
						user.setPassword(encryptedPwd);
						user.setAccessKey(accessKey);
						user.setNickname(nickname);
						user.setIconUrl(iconUrl);
						// IM信息
						user.setIm(im);
						logger.debug("user=" + user);
						UserInfo.saveUserInfo(user);

						// The uploaded crop is moved to the file ResourceManager gives for this
						// account, and that path is recorded under "my_photo".
						String filePath = AppPreference.getString(UserRegisterActivity.this, "temp_photo", "");
						File myTempPhotoFile = new File(filePath);
						File myPhotoFile = ResourceManager.getMyPhoto(number);
						myTempPhotoFile.renameTo(myPhotoFile);

						AppPreference.putString("my_photo", myPhotoFile.toString());
						// 进入主界面
						Intent mainIntent = new Intent(getApplicationContext(), MainTabActivity.class);
						// NEW_TASK with CLEAR_TASK empties the back stack, so pressing back from
						// the main screen does not return to registration.
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(mainIntent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.toast(UserRegisterActivity.this, "请求失败！");
				}

			}

			@Override
			public void onError(NetroidError error) {
				logger.error(error);
				// A timeout asks the user to check the network; every other error gets the generic
				// request-failure message.
				if (error instanceof TimeoutError) {
					ToastUtil.toast(UserRegisterActivity.this, R.string.warn_check_network);
				} else if (error instanceof ServerError) {
					ToastUtil.toast(UserRegisterActivity.this, R.string.warn_request_fail);
				} else {
					ToastUtil.toast(UserRegisterActivity.this, R.string.warn_request_fail);
				}
				mLoadingDialog.dismiss();
			}
		}

	}

	/**
	 * 压缩图片的任务
	 * 
	 */
	private class CompressImageTask implements Runnable {
		/**
		 * 图片在本地文件系统中的位置
		 */
		private String mCurFilePath;
		/**
		 * 标识，填充Hanlder用
		 */
		private int mWhat;
		/**
		 * 用户选择的图片路径
		 */
		private Uri mUri;

		/**
		 * 构造器
		 * 
		 * @param handleWhat
		 *            handler标识
		 * @param curFilePath
		 *            当前文件路径
		 */
		public CompressImageTask(int handleWhat, String curFilePath) {
			this.mWhat = handleWhat;
			this.mCurFilePath = curFilePath;
		}

		/**
		 * 构造器 
		 * 
		 * @param handleWhat handler标识
		 * @param uri 用户选择的图片
		 */
		public CompressImageTask(int handleWhat, Uri uri) {
			this.mWhat = handleWhat;
			this.mUri = uri;
		}

		@Override
		public void run() {
			// The Uri form resolves the image's filesystem path on the thread running the task;
			// the path form uses the given string as is.
			if (mUri != null) {
				// 获取图片的绝对路径
				mCurFilePath = PictureUtil.getImageAbsolutePath(UserRegisterActivity.this, mUri);
			}
			File file = new File(mCurFilePath);
			logger.debug("压缩前，" + file.length());
			// The threshold is 100 KB. A 250,000-byte file exceeds 102,400 and is replaced by its
			// compressed copy, while an 80,000-byte file is passed on unchanged.
			final int COMPRESS_SIZE = 1024 * 100;
			if (file.length() > COMPRESS_SIZE) {

				file = compressImage(mCurFilePath);
			}
			/**
			 * 发消息更新UI
			 */
			Message message = new Message();
			message.what = mWhat;
			Bundle bundle = new Bundle();
			bundle.putSerializable("file", file);
			message.setData(bundle);
			// The message is handled on the UI thread by mCompressHandler, which shows the file in
			// the ImageButton.
			mCompressHandler.sendMessage(message);
		}

	}

	/**
	 * 压缩图片
	 * 
	 * @param curFilePath
	 *            原始图片文件路径
	 * @return 压缩后的文件
	 */
	private File compressImage(String curFilePath) {
		File compressFile = null;
		try {
			// Decodes a reduced bitmap and writes it as "thumb_" plus the original name in the
			// album directory, then adds it to the media library; an IOException makes the method
			// return null.
			Bitmap bitmap = PictureUtil.getSmallBitmap(curFilePath);

			File curFile = new File(curFilePath);
			// For a source at /x/IMG_1.jpg the copy is thumb_IMG_1.jpg in mFileDir, and a file
			// already there under that name is reused.
			String compressFileName = "thumb_" + curFile.getName();
			compressFile = new File(mFileDir, compressFileName);
			if (!compressFile.exists()) {
				compressFile.createNewFile();
			}
			BitmapCompressor.compressBitmap(bitmap, 100, compressFile);
			// 把文件添加到媒体库
			PictureUtil.galleryAddPic(UserRegisterActivity.this, compressFile.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			logger.debug("压缩图片出错");
			compressFile = null;
		}

		return compressFile;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		logger.debug(item.getItemId());
		switch (item.getItemId()) {

		// The action-bar home arrow closes the screen, the same as back.
		case android.R.id.home:
			finish();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled pick or crop leaves the current preview and temp_photo as they were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_OPEN_IMAGE:
				Uri uri = data.getData();
				logger.debug("uri==" + uri);
				cropPhoto(uri);
				break;
			case REQUEST_CODE_CROPPER_IMAGE:
				// The crop activity returns the bitmap inline under "data" because cropPhoto asks
				// for return-data.
				Bundle bundle = data.getExtras();
				String filePath = null;
				if (bundle != null) {
					Bitmap bitmap = (Bitmap) bundle.get("data");
					try {
						// Writes the PNG to app-private storage as my_photo.png, replacing any
						// earlier crop; the path built below is where openFileOutput puts that
						// file.
						FileOutputStream fos = this.openFileOutput(MY_PHOTO_NAME, Context.MODE_PRIVATE);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
						fos.write(baos.toByteArray()); // 写一份到本地
						fos.close();
						filePath = this.getFilesDir().getAbsolutePath() + File.separator + MY_PHOTO_NAME;
						// temp_photo is set only after the write completes; any exception leaves
						// filePath null, and the failure toast is shown.
						AppPreference.putString("temp_photo", filePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (filePath != null) {

					File file = new File(filePath);
					logger.debug("压缩前：" + file.length());
					// The preview is decoded from the saved file, which is the file the upload
					// sends; it is kept in mBitmap so onDestroy can recycle it.
					mBitmap = BitmapFactory.decodeFile(filePath);

					mHeadImageBtn.setImageBitmap(mBitmap);

				} else {
					Toast.makeText(this, R.string.fail_choose_photo, Toast.LENGTH_SHORT).show();
				}

				break;
			}
		}
	}

	private void cropPhoto(Uri uri) {
		// Asks the system crop action for a 1:1 area scaled to 150x150 pixels and returned inline;
		// the result arrives as REQUEST_CODE_CROPPER_IMAGE.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_CROPPER_IMAGE);
	}

	private class GetValidateCodeListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			String number = mPhoneEt.getText().toString();
			// Uses the same phone check as validate, so no code is requested for a malformed
			// number.
			if (!TelecomUtil.isValidCellPhoneNumer(number)) {
				ToastUtil.shakeAndToast(UserRegisterActivity.this, mPhoneEt, getString(R.string.warn_invalid_input_phone));
				return;
			}

			Map<String, Object> param = new HashMap<String, Object>();
			param.put("customer.account", number);
			mLoadingDialog.setLoadingText(getString(R.string.loading_get_validate_code));
			mLoadingDialog.show();
			Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_REGISTER_VALIDATE_CODE, param, new JsonResponseListener()));

		}

		private class JsonResponseListener extends BasicResponseListener<JSONObject> {

			@Override
			public void onPreExecute() {
				// The button stays disabled while the request is in flight; the failure branches
				// re-enable it, and on success it stays off until the countdown ends.
				mGetValidateCodeBtn.setEnabled(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					boolean success = response.getBoolean("success");
					if (success) {
						// 开始倒计时
						validateCodeCountDown();
					} else {
						String msg = response.getString("msg");
						ToastUtil.toast(UserRegisterActivity.this, msg);
						resetGetValidateCodeBtn();
					}
				} catch (Exception e) {
					ToastUtil.toast(UserRegisterActivity.this, "请求失败！");
					resetGetValidateCodeBtn();
				}

				mLoadingDialog.dismiss();
			}

			@Override
			public void onError(NetroidError error) {
				super.onError(error);
				mGetValidateCodeBtn.setEnabled(true);
				mLoadingDialog.dismiss();
				logger.debug(error);
				if (error instanceof TimeoutError) {
					ToastUtil.toast(UserRegisterActivity.this, R.string.warn_check_network);
				} else if (error instanceof ServerError) {
					ToastUtil.toast(UserRegisterActivity.this, R.string.warn_request_fail);
				} else {
					ToastUtil.toast(UserRegisterActivity.this, R.string.warn_request_fail);
				}
			}

		}

	}

	private class CountDownTask implements Runnable {
		/**
		 * With a start of 60, the label shows 60 one second after success, then 59 and so on; the
		 * tick after showing 1 finds 0 and restores the button about 61 seconds in.
		 */
		private int count = 60;

		@Override
		public void run() {
			if (count > 0) {
				mGetValidateCodeBtn.setText(getString(R.string.resend_check_code, "" + count));
				count--;
				// Reposts this same instance, so count carries over from one tick to the next.
				mHandler.postDelayed(this, 1000L);
			} else {
				resetGetValidateCodeBtn();
			}
		}

	}

	private void validateCodeCountDown() {
		Runnable task = new CountDownTask();
		mGetValidateCodeBtn.setEnabled(false);
		// A new task starts at 60 on each call, and the label first changes after one second;
		// until then the button keeps its old text while disabled.
		mHandler.postDelayed(task, 1000L);
	}

	private void resetGetValidateCodeBtn() {
		mGetValidateCodeBtn.setText(R.string.get_validate_code);
		mGetValidateCodeBtn.setEnabled(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mBitmap is null unless a crop completed, so this guard covers the case where no photo
		// was chosen.
		if (mBitmap != null) {
			mBitmap.recycle();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page start and end calls report this screen to the analytics agent by name and must
		// stay paired across resume and pause.
		MobclickAgent.onPageStart("UserRegisterActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UserRegisterActivity");
	}

}
