/*
 * Shows one relative's saved details, received as a serialized RelativeItem extra, read-only at
 * first, and lets the user switch to editing, change photo, relation, birthday and other fields,
 * then submit or delete. mStatus gates the flow: it starts at 0, confirming "edit" in the header
 * menu enables the fields, reveals the submit button and sets it to 1, and only then does that
 * button send a multipart request. A new photo goes pick, then crop, then save to a private file
 * whose path is kept under the "temp_photo" preference, which the submit handler reads back. Edit
 * and delete responses both go to AddRelationshipListener, which replaces the list screen with a
 * fresh one and closes this one.
 */
package com.sydanix.mobilehealth.ui.user.relative;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.mobile.netroid.DefaultRetryPolicy;
import com.duowan.mobile.netroid.Request;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Relation;
import com.sydanix.mobilehealth.data.RelativeItem;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequest;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The launching intent must carry a RelativeItem under ADD_RELATIVE, because initViews calls its
 * getters directly.
 */
public class RelativeInfoActivity extends BaseActivity {


    /**
     * Extra key for the RelativeItem; RelativeListActivity uses it when it opens this screen for a
     * tapped relative.
     */
    public static final String ADD_RELATIVE = "RelativeItem";

    /**
     * Request code for ChooseRelationActivity; it differs from the image codes 1 and 2, so
     * onActivityResult can tell the three results apart.
     */
    public static final int REQUEST_CODE_RELATION = 0;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private DisplayImageOptions mDisplayImageOptions;

    private EditText mNickname;
    private TextView mBirthday;
    private EditText mId;
    //手机号
    private EditText mPhone;

    private ImageButton mHeadImageBtn;
    private UserInfo mInfo;
    //性别单选按钮组
    private RadioGroup mRadioGroup;
    //选择关系
    private TextView mChooseRelationLL;
    //男
    private RadioButton mSexMan;
    //女
    private RadioButton mSexWoman;
    //添加亲友按钮
    private Button mAddFamily;
    //删除
    private Button mDeleteFamily;

    /**
     * 亲友的相关信息
     */
    private RelativeItem mRelativeItem;

    /* 请求CODE */
    private static final int REQUEST_CODE_OPEN_IMAGE = 1;
    private static final int REQUEST_CODE_CROPPER_IMAGE = 2;
    /**
     * Name of the file in app-private storage where the cropped photo is written; each new crop
     * overwrites it.
     */
    private static final String MY_PHOTO_NAME = "my_photo.png";

    private Bitmap mBitmap;
    /**
     * 0 is view-only and 1 is editing; it becomes 1 only in the edit dialog's confirm button and
     * is never reset here, so after that the edit menu item does nothing.
     */
    private int mStatus = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relative_add);
        setTitle(R.string.title_relative);
        initViews();

    }

    /**
     * Order matters: the views are found, filled from mRelativeItem and only then locked by
     * UnableEdit, so the user sees the data but cannot change it until editing is confirmed.
     */
    private void initViews() {
        mInfo = UserInfo.getUserInfo(this);
        // Only a photo cropped on this screen replaces the relative's.
        AppPreference.putString("temp_photo", "");
        // Icon URLs that are missing or fail to load fall back to ic_contact, drawn round by
        // CircleDisplayer and cached on disk.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.ic_contact)
                .showImageOnFail(R.mipmap.ic_contact)
                .cacheOnDisc()
                .displayer(new CircleDisplayer())
                .build();


        //右上角功能选项
        setOnHeaderRightClickListener(R.drawable.ic_more_items, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu mPopupMenu = new PopupMenu(RelativeInfoActivity.this, view);
                mPopupMenu.inflate(R.menu.relative_info_item);
                mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.relative_edit:
                                // The edit dialog is offered only in view mode, so a second "edit"
                                // tap after confirming is ignored.
                                if (mStatus == 0) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(RelativeInfoActivity.this);
                                    builder.setMessage("是否确定要编辑亲友信息？")
                                            .setCancelable(false)
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    ableEdit();
                                                    mAddFamily.setVisibility(View.VISIBLE);
                                                    mAddFamily.setText("确认修改并提交");
                                                    // From here the submit button's click passes its
                                                    // mStatus check.
                                                    mStatus = 1;
                                                }
                                            })
                                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                break;
                            case R.id.relative_delete:
                                // Deletion is not gated by mStatus, so it works in view mode and
                                // in edit mode.
                                AlertDialog.Builder builder = new AlertDialog.Builder(RelativeInfoActivity.this);
                                builder.setMessage("是否确定要删除亲友信息？")
                                        .setCancelable(false)
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                Map<String, Object> params = new HashMap<String, Object>();
                                                // The server is sent only the relative's id and the
                                                // request carries no accessKey here.
                                                params.put("relativeId", mRelativeItem.getmRelationId());
                                                JsonObjectPostRequest request = new JsonObjectPostRequest(AppConfig.NetWork.URI_DELETE_RELATIVE_ACCOUNT, params,
                                                        new AddRelationshipListener());
                                                Netroid.addRequest(request);
                                            }
                                        })
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                final AlertDialog alert = builder.create();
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


        mRelativeItem = (RelativeItem) getIntent().getSerializableExtra(ADD_RELATIVE);
        mNickname = (EditText) findViewById(R.id.nickname_et);
        mPhone = (EditText) findViewById(R.id.phone_et);
        mBirthday = (TextView) findViewById(R.id.birthday_date_et);
        mId = (EditText) findViewById(R.id.id_number);


        //头像
        mHeadImageBtn = (ImageButton) findViewById(R.id.head_ib);

        //性别
        mSexMan = (RadioButton) findViewById(R.id.radioButtonMan);
        mSexWoman = (RadioButton) findViewById(R.id.radioButtonWoman);
        //添加亲友按钮
        mAddFamily = (Button) findViewById(R.id.add_family_btn);
        //删除亲友
        mDeleteFamily = (Button) findViewById(R.id.delete_family_btn);
        // The delete button stays hidden; deletion is reached only through the header menu.
        mDeleteFamily.setVisibility(View.INVISIBLE);
        mChooseRelationLL = (TextView) findViewById(R.id.choose_relation_ll);
        // The chosen relation comes back in onActivityResult and replaces this text; the view is
        // disabled until ableEdit runs.
        mChooseRelationLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RelativeInfoActivity.this, ChooseRelationActivity.class);
                startActivityForResult(intent, REQUEST_CODE_RELATION);
            }
        });


        mImageLoader.displayImage(mRelativeItem.getmIconUrl(), mHeadImageBtn, mDisplayImageOptions);
        mNickname.setText(mRelativeItem.getmName());
        //手机号
        mPhone.setText(mRelativeItem.getmPhone());
        //生日
        mBirthday.setText(mRelativeItem.getmBirthday());
        //身份证
        mId.setText(mRelativeItem.getmIdCard());


        //头像
        mHeadImageBtn.setOnClickListener(new OpenImageListener());

        mChooseRelationLL.setText(mRelativeItem.getmRelativeName());
        // Only sex code 2 checks the woman button; any other value leaves the radio buttons as the
        // layout sets them.
        if (mRelativeItem.getmSex() == 2) {
            mSexWoman.setChecked(true);
        }
        // This text is replaced with the submit label when editing is confirmed; the button stays
        // invisible until then.
        mAddFamily.setText("编辑亲友信息");
        mAddFamily.setVisibility(View.INVISIBLE);
        UnableEdit();

        mAddFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // chcekAllSet returns true, so mStatus alone decides whether the request is sent.
                if (mStatus == 1 && chcekAllSet()) {
                    MultipartRequestParams param = new MultipartRequestParams();
                    // Holds the path saved by the most recent successful crop on this screen,
                    // since initViews reset the key when the screen opened.
                    String filePath = AppPreference.getString(RelativeInfoActivity.this, "temp_photo", "");
                    logger.debug("filePath=" + filePath);
                    File file = new File(filePath);
                    param.put("resData", file);
                    param.put("name", mNickname.getText());
                    param.put("phone", mPhone.getText());
                    //生日
                    param.put("birthday", mBirthday.getText());
                    //访问密钥
                    param.put("accessKey", mInfo.getAccessKey());
                    //身份证
                    param.put("id", mId.getText());

                    //亲友id
                    param.put("relativeId", mRelativeItem.getmRelationId());

                    //关系
                    param.put("relationship", mChooseRelationLL.getText());
                    //性别
                    if (mSexMan.isChecked()) {
                        param.put("sex", "1");
                    } else {
                        param.put("sex", "2");
                    }
                    //请求
                    Request<JSONObject> request = new MultipartRequest(AppConfig.NetWork.URI_USER_EDIT_RELATIVE, param,
                            new AddRelationshipListener());
                    // 30-second timeout, zero retries and a zero backoff multiplier, so the upload
                    // is attempted only once.
                    request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0.0F));
                    Netroid.addRequest(request);

                }
            }
        });
        // Shared by every picker opened here: it starts at today and each picked date is stored
        // back into it, so reopening the picker starts at the last picked date rather than the
        // saved birthday.
        final Calendar c = Calendar.getInstance();
        mBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(RelativeInfoActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // monthOfYear is zero-based as Calendar expects, so picking March
                                // passes 2 and the formatted month shows as 03.
                                c.set(year, monthOfYear, dayOfMonth);
                                mBirthday.setText(DateFormat.format("yyy-MM-dd", c));
                            }
                        }
                        , c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
                dialog.show();
            }
        });

    }

    /**
     * Radio buttons are made unclickable rather than disabled, so they keep their normal look but
     * ignore taps.
     */
    private void UnableEdit() {
        mNickname.setEnabled(false);
        //手机号
        mPhone.setEnabled(false);
        //生日
        mBirthday.setEnabled(false);
        //身份证
        mId.setEnabled(false);


        mChooseRelationLL.setEnabled(false);

        //头像
        mHeadImageBtn.setEnabled(false);

        //性别
        mSexMan.setClickable(false);
        mSexWoman.setClickable(false);


    }

    /**
     * Reverses each change made by UnableEdit for the same views.
     */
    private void ableEdit() {
        mNickname.setEnabled(true);
        //手机号
        mPhone.setEnabled(true);
        //生日
        mBirthday.setEnabled(true);
        //身份证
        mId.setEnabled(true);

        mChooseRelationLL.setEnabled(true);

        //头像
        mHeadImageBtn.setEnabled(true);

        //性别
        mSexMan.setClickable(true);
        mSexWoman.setClickable(true);


    }


    private boolean chcekAllSet() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // ChooseRelationActivity returns its Relation under the "data" extra.
        if (requestCode == REQUEST_CODE_RELATION && resultCode == Activity.RESULT_OK) {
            Relation relation = (Relation) intent.getSerializableExtra("data");
            mChooseRelationLL.setText(relation.getName());
        }
        // The image steps act only on RESULT_OK, so a cancelled pick or crop changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_OPEN_IMAGE) {
                Uri uri = intent.getData();
                logger.debug("uri==" + uri);
                // The picked image is not stored yet; it is handed on to the crop step, and only
                // the crop result is saved.
                cropPhoto(uri);
            } else if (requestCode == REQUEST_CODE_CROPPER_IMAGE) {
                Bundle bundle = intent.getExtras();
                String path = null;
                if (bundle != null) {
                    // The crop activity returns the bitmap inline because cropPhoto asked for
                    // return-data with a 150x150 output.
                    Bitmap bitmap = (Bitmap) bundle.get("data");
                    try {
                        //将Bitmap对象保存到本地
                        //打开输出流，将图片数据填入文件中
                        FileOutputStream fos = openFileOutput(MY_PHOTO_NAME, MODE_PRIVATE);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        fos.write(baos.toByteArray());
                        fos.close();
                        path = getFilesDir().getAbsolutePath() + File.separator + MY_PHOTO_NAME;
                        // The submit handler later reads this key to attach the file to the
                        // multipart request.
                        AppPreference.putString("temp_photo", path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // path stays null when the result has no extras or saving threw; then a toast is
                // shown and the old preview stays.
                if (path != null) {
                    // Decoding the saved file makes the preview show exactly the image that will
                    // be uploaded.
                    mBitmap = BitmapFactory.decodeFile(path);
                    mHeadImageBtn.setImageBitmap(mBitmap);
                } else {
                    Toast.makeText(this, R.string.fail_choose_photo, Toast.LENGTH_SHORT).show();
                }

            }
        }

    }

    private class OpenImageListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Opens a picker over shared-storage images; the result comes back as a content Uri.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQUEST_CODE_OPEN_IMAGE);
        }
    }

    private void cropPhoto(final Uri uri) {
        // Asks a crop activity for a square (aspectX 1, aspectY 1) image scaled to 150 by 150
        // pixels.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_CODE_CROPPER_IMAGE);
    }


    /**
     * Handles successful responses for both the edit and the delete request.
     */
    private class AddRelationshipListener extends BasicResponseListener<JSONObject> {

        @Override
        public void onSuccess(JSONObject response) {
            mAddFamily.setVisibility(View.INVISIBLE);
            //finish掉前面的亲友列表界面
            RelativeListActivity.instance.finish();
            Intent intent = new Intent(RelativeInfoActivity.this, RelativeListActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * onPageStart here and onPageEnd in onPause use the same page name, so each visit is counted
     * as one page view.
     */
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("RelativeInfoActivity"); //统计页面
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("RelativeInfoActivity");
    }
}
