/*
 * Collects a new relative's details and uploads them, together with a square head photo, as one
 * multipart request. Tapping the head button opens the image picker. The chosen image is sent to
 * the system crop activity, and the returned bitmap is saved as a PNG in private storage. Its path
 * is kept in the "temp_photo" preference. The relation comes from ChooseRelationActivity and the
 * birthday from a date dialog. On add, chcekAllSet validates the form, the fields and the stored
 * photo file are posted, and on success the relative list screen is rebuilt before this screen
 * closes.
 */
package com.sydanix.mobilehealth.ui.user.relative;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.mobile.netroid.DefaultRetryPolicy;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Relation;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.Validater;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequest;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequestParams;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加亲属界面
 * 
 * 
 */
public class RelativeAddActivity extends BaseActivity {
	private static final String MY_PHOTO_NAME = "my_photo.png";
	private static final int REQUEST_CODE_OPEN_IMAGE = 1;
	private static final int REQUEST_CODE_CROPPER_IMAGE = 2;
	/**
	 * The three request codes are distinct (0, 1, 2), so onActivityResult can tell the relation,
	 * picker and crop results apart.
	 */
	public static final int REQUEST_CODE_RELATION = 0;
	private EditText mNickname, mPhone, mId;
	private TextView mBirthday;
	private RadioButton mSexMan, mSexWoman;
	private Button mAddFamily, mDeleteFamily;
	private TextView mChooseRelationLL;
	/**
	 * 亲属头像图标
	 */
	private ImageButton mHeadImageBtn;
	/**
	 * 头像图片
	 */
	private Bitmap mBitmap;
	private UserInfo mInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relative_add);
		setTitle(R.string.title_relative);
		initViews();
	}

	private void initViews() {
		mInfo = UserInfo.getUserInfo(this);
		// A photo cropped on an earlier screen is not this relative's.
		AppPreference.putString("temp_photo", "");

		mNickname = (EditText) findViewById(R.id.nickname_et);
		mPhone = (EditText) findViewById(R.id.phone_et);
		mBirthday = (TextView) findViewById(R.id.birthday_date_et);
		mId = (EditText) findViewById(R.id.id_number);
		mSexMan = (RadioButton) findViewById(R.id.radioButtonMan);
		mSexWoman = (RadioButton) findViewById(R.id.radioButtonWoman);
		mAddFamily = (Button) findViewById(R.id.add_family_btn);
		mDeleteFamily = (Button) findViewById(R.id.delete_family_btn);
		mChooseRelationLL = (TextView) findViewById(R.id.choose_relation_ll);
		mHeadImageBtn = (ImageButton) findViewById(R.id.head_ib);
		mHeadImageBtn.setOnClickListener(new OpenImageListener());
		// This screen only adds relatives, so the delete button is hidden.
		mDeleteFamily.setVisibility(View.GONE);
		mChooseRelationLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RelativeAddActivity.this,ChooseRelationActivity.class);
                startActivityForResult(intent,REQUEST_CODE_RELATION);
            }
        });
		mAddFamily.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!chcekAllSet())
					return; // 检测完整
				MultipartRequestParams params = new MultipartRequestParams();
				// The path is the one saved after cropping in onActivityResult, or whatever
				// initViews reset it to.
				String filePath = AppPreference.getString(RelativeAddActivity.this, "temp_photo", "");
				logger.debug("filePath=" + filePath);
				File file = new File(filePath);
				params.put("resData", file);
				params.put("name", mNickname.getText());
				params.put("phone", mPhone.getText());
				params.put("birthday", mBirthday.getText()); // 生日
				params.put("accessKey", mInfo.getAccessKey());
				params.put("id", mId.getText());
                params.put("relationship",mChooseRelationLL.getText());
				// Sex is sent as "1" only when "man" is checked; every other state, including
				// neither button checked, sends "2".
				if (mSexMan.isChecked()) {
					params.put("sex", "1");
				} else {
					params.put("sex", "2");
				}
                logger.debug("name="+mNickname.getText()
	                            + "mPhone=" + mPhone.getText()
	                            + "mBirthday=" + mBirthday.getText()
	                            + mId.getText()
	                            + "mChooseRelationLL="+mChooseRelationLL.getText());
				Request<JSONObject> request = new MultipartRequest(AppConfig.NetWork.URI_USER_ADD_RELATIVE, params,
										new AddRelationshipListener());
				// Uses a 30 s timeout with zero retries and no backoff, so the upload is attempted
				// once.
				request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
				Netroid.addRequest(request);

			}
		});
		// The same Calendar is shared by every opening of the dialog. It starts at today, and
		// after a pick the next dialog opens on the last chosen date.
		final Calendar c = Calendar.getInstance();
		mBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(RelativeAddActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    c.set(year,monthOfYear,dayOfMonth);
					mBirthday.setText(DateFormat.format("yyy-MM-dd", c));
					}
				},c.get(Calendar.YEAR),c.get(Calendar.MONTH), c.get(Calendar.DATE));
					dialog.show();

			}
		});
	}

	/**
	 * 完整性以及合法性检测
	 */
	private boolean chcekAllSet() {
		boolean success = false;
		final String idCard = mId.getText().toString();
        logger.debug("name="+mNickname.getText()
                    + "mPhone=" + mPhone.getText()
                    + "mBirthday=" + mBirthday.getText()
                    + mId.getText()
                    + "mChooseRelationLL="+mChooseRelationLL.getText());
		// The checks run in order, and only the first failing field is shaken and toasted. The
		// phone must be exactly 11 characters, and the birthday at least 3, so any picked date
		// passes. The ID number is optional: an empty one skips both ID checks, while a filled one
		// must pass Validater and be at least 10 characters long.
		if (mNickname.getText().length() < 1) {
			ToastUtil.shakeAndToast(this,mNickname,"姓名信息未正确填写！");
        } else if (mPhone.getText().length() != 11) {
            ToastUtil.shakeAndToast(this,mPhone,"手机信息未正确填写！");
        } else if (mBirthday.getText().length() < 3) {
            ToastUtil.shakeAndToast(this,mBirthday,"出生日期信息未正确填写！");
        } else if (mChooseRelationLL.getText().length() < 1) {
            ToastUtil.shakeAndToast(this,mChooseRelationLL,"关系信息未正确填写！");
        } else if (!TextUtils.isEmpty(idCard) && !Validater.isValidIdCard(idCard)) {
            	ToastUtil.shakeAndToast(this,mId,getString(R.string.warn_invalid_identity_card));
        } else if (!TextUtils.isEmpty(idCard) && idCard.length() < 10) {
            ToastUtil.shakeAndToast(this,mId,getString(R.string.warn_invalid_identity_card));

        }  else
			success = true;
		return success;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The relation result is handled separately from the photo results below. The "data" extra
        // key matches the one ChooseRelationActivity sets.
        if (requestCode == REQUEST_CODE_RELATION && resultCode == RESULT_OK) {
            Relation relation = (Relation) data.getSerializableExtra("data");
            mChooseRelationLL.setText(relation.getName());
        }
		if(resultCode == RESULT_OK){
			if(requestCode == REQUEST_CODE_OPEN_IMAGE){
				Uri uri = data.getData();
				logger.debug("uri=="+uri);
				// A picked image is not used directly. It goes to the cropper first, and its
				// result comes back as REQUEST_CODE_CROPPER_IMAGE.
				cropPhoto(uri);
			}
			else if(requestCode == REQUEST_CODE_CROPPER_IMAGE){
				Bundle parcelable = data.getExtras();
				FileOutputStream fos;
				String photoPath = null;
				if(parcelable != null){
					// Because cropPhoto sets return-data, the cropped bitmap comes back in the
					// "data" extra rather than as a file.
					Bitmap bmp = (Bitmap) parcelable.get("data");
					try {
						// MODE_PRIVATE overwrites the same file each time, so only the latest crop
						// is kept. PNG is lossless, so the quality value of 100 has no effect.
						fos = openFileOutput(MY_PHOTO_NAME, Context.MODE_PRIVATE);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
						fos.write(baos.toByteArray());
						fos.close();
						// The path is rebuilt from getFilesDir, which is where openFileOutput
						// wrote the file, and it is the path the add button later uploads.
						photoPath = getFilesDir().getAbsolutePath() + File.separator + MY_PHOTO_NAME;
						AppPreference.putString("temp_photo", photoPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				// photoPath stays null when there are no extras or when saving throws; either case
				// shows the failure toast.
				if(photoPath != null){
					// The button image is decoded from the saved file, so it shows exactly what
					// will be uploaded.
					mBitmap = BitmapFactory.decodeFile(photoPath);
					mHeadImageBtn.setImageBitmap(mBitmap);
				}
				else
					Toast.makeText(this, R.string.fail_choose_photo, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void cropPhoto(Uri uri) {
		// Asks for a 1:1 crop scaled to 150x150 pixels.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_CROPPER_IMAGE);
	}

	private class AddRelationshipListener extends BasicResponseListener<JSONObject> {
		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A false "success" value is shown as "already added". If the key is missing, a
				// JSONException is thrown and only printed, so the user sees nothing.
				boolean result = response.getBoolean("success");
				if (result) {
					// The existing list screen is closed and a new one is started, so the list is
					// reloaded and includes the new relative.
					RelativeListActivity.instance.finish();
					Intent intent = new Intent(RelativeAddActivity.this, RelativeListActivity.class);
					startActivity(intent);
					finish();
				} else {
					ToastUtil.toast(RelativeAddActivity.this, "添加失败，已添加过该亲友");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onError(NetroidError error) {
			// Only a timeout gets the check-network message; server errors and all other errors
			// get the generic request-failed message.
			if (error instanceof TimeoutError)
				ToastUtil.toast(RelativeAddActivity.this, R.string.warn_check_network);
			else if (error instanceof ServerError)
				ToastUtil.toast(RelativeAddActivity.this, R.string.warn_request_fail);
			else
				ToastUtil.toast(RelativeAddActivity.this, R.string.warn_request_fail);
		}

	}
	private class OpenImageListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Picks from the external images collection; the chosen item's Uri comes back in
			// onActivityResult.
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQUEST_CODE_OPEN_IMAGE);
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("RelativeAddActivity"); 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RelativeAddActivity"); 
	} 
}
