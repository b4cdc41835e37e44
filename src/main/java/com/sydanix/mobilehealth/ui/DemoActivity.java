/*
 * Provides a test screen whose buttons are each wired in initViews to one demo action. The actions
 * open other activities, change a row through the contact content provider, run a LoginTask, show
 * a LoadingDialog, pass a sample medical organization to its detail screen, or start the chat
 * service. Page visits are reported to the analytics agent in onResume and onPause.
 */
package com.sydanix.mobilehealth.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.service.IMChatService;
import com.sydanix.mobilehealth.task.LoginTask;
import com.sydanix.mobilehealth.ui.org.MedicalOrgDetailActivity;
import com.sydanix.mobilehealth.ui.org.MedicalOrgTabActivity;
import com.sydanix.mobilehealth.ui.setting.NewFeatureActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

public class DemoActivity extends Activity {

	private final static Log logger = LogFactory.getLog(DemoActivity.class); 
	
	private Button mChooseBtn;
	private Button mNewFeatureBtn;
	private Button mDbNotifyBtn;
	private Button mNewMsgBtn;
	private Button mTestBtn;
	private Button mArcBtn;
	private Button mLoadingBtn;
	private Button mWelcomeBtn;
	private Button mOrgBtn;
	private Button mXmppBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo);
		initViews();
	}

	/**
	 * Must run after setContentView, since findViewById only searches the inflated layout; an id
	 * missing from that layout yields null and the setOnClickListener call then throws.
	 */
	private void initViews() {
		mChooseBtn = (Button) findViewById(R.id.chooseBtn);
		// Logs the found button, so a null lookup shows up in the log.
		logger.debug("-->"+mChooseBtn);
		mChooseBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DemoActivity.this, MedicalOrgTabActivity.class);
				DemoActivity.this.startActivity(intent);
			}
		});
		
		mNewFeatureBtn = (Button) findViewById(R.id.newFeatureBtn);
		mNewFeatureBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DemoActivity.this, NewFeatureActivity.class);
				DemoActivity.this.startActivity(intent);
			}
		});
		
		mDbNotifyBtn = (Button) findViewById(R.id.dbNotifyBtn);
		mDbNotifyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 测试历史联系人通知
				Uri uri = ContentUris.withAppendedId(AppDatas.CONTENT_CONTACT_URI, 2);
				// Writes the current time into row 2's "contact" column, so each click stores a
				// different value and the row really changes.
				ContentValues values = new ContentValues();
				values.put("contact", ""+System.currentTimeMillis());
				// Runs on the UI thread; the log records the thread id next to the change for
				// comparison with observer callbacks.
				getContentResolver().update(uri, values, null, null);
				logger.debug("thread:"+Thread.currentThread().getId()+"->变更数据库");
			}
		});
		
		mNewMsgBtn = (Button) findViewById(R.id.newMsgBtn);
		mNewMsgBtn.setOnClickListener(new View.OnClickListener() {
			
			// Left empty, so this button does nothing when clicked.
			@Override
			public void onClick(View v) {
			}
		});
		
		mTestBtn = (Button) findViewById(R.id.testBtn);
		mTestBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new task is built for each click because an AsyncTask instance can be executed
				// only once.
				LoginTask mLoginTask = new LoginTask(DemoActivity.this);
				UserInfo user = new UserInfo();
				user.setAccount("demo_user");
				user.setPassword("PASSWORD_PLACEHOLDER");
				// A failed login shows up only as the connection-status broadcast sent from the
				// task's onPostExecute.
				mLoginTask.execute(user);
			}
		});
		
		mArcBtn = (Button) findViewById(R.id.arcBtn);
		mArcBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DemoActivity.this, ZrcListViewActivity.class);
				DemoActivity.this.startActivity(intent);
			}
		});
		
		mWelcomeBtn = (Button) findViewById(R.id.welcomeBtn);
		mWelcomeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DemoActivity.this, WelcomeActivity.class);
				DemoActivity.this.startActivity(intent);
			}
		});
		
		mLoadingBtn = (Button) findViewById(R.id.loadingBtn);
		mLoadingBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new dialog is shown on each click, and nothing here dismisses it.
				LoadingDialog dialog = new LoadingDialog(DemoActivity.this);
				dialog.setLoadingText("正在加载...");
				dialog.setLoadingMode(LoadingDialog.LOADING_MODE_VERTICAL);
				// Sets the shortest minimum display time, so the dialog stays up for at least that
				// long.
				dialog.setLoadingMinTime(LoadingDialog.LOADING_MIN_TIME_SHORT);
				dialog.show();
			}
		});
		
		mOrgBtn = (Button) findViewById(R.id.orgBtn);
		mOrgBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DemoActivity.this, MedicalOrgDetailActivity.class);
				// The organization is built in memory and passed as an intent extra, so MedicalOrg
				// must be a type that putExtra accepts.
				MedicalOrg org = new MedicalOrg();
				org.setAccount("fjyxzyy");
				org.setName("福建尤溪中医院");
				org.setGrade(1);
				org.setLevel(1);
				org.setInfo("基础设施：医院位于水东新城闽中大道1号，占地面积26亩，编制床位300张，为二级甲等中医医院和福建省中医药大学临床实习医院。2011年9月新综合大楼正式建成并投入使用，揭开了医院发展的新篇章。新综合大楼建筑面积3万平方米，包括地面14层，地下1层，病房分为套房、单人间、双人间、三人间等四种规格，普通病房均配备有独立的卫生间、中心管道吸氧、壁橱，配置塑钢型手动摇床，每个床单位均配备人性化餐桌板、多功能陪伴椅。同时还按照不同的需求配备电视、电话等；手术室采用先进的层流设备。 诊疗项目：医院专业设置齐全，人才梯队完整。现有在职职工320人，其中高级职称25人，中级职称45人; 设有急诊科、内科、外科、妇产科、儿科、骨伤科、肿瘤科、肛肠科、皮肤科、眼科、耳鼻喉科、口腔科、针灸科、推拿科、康复科、精神科等16个临床科室，药剂科、检验科、放射科、超声诊断科、心电图、内窥镜、病理等7个医技科室，2008年以来新开展了腹腔镜、宫腔镜、肾镜、输尿管镜等微创手术,体外碎石、无痛胃肠镜、无痛人流术等医疗项目等到广泛应用,烧伤专科、精神病专科填补尤溪县空白，并建立了远程会诊中心，与省市级三甲医院建立了良好的业务协作关系。");
				// MedicalOrgDetailActivity reads the organization back under the same
				// PARAM_MEDICAL_ORG key.
				intent.putExtra(MedicalOrgDetailActivity.PARAM_MEDICAL_ORG, org);
				DemoActivity.this.startActivity(intent);
			}
		});
		
		mXmppBtn = (Button) findViewById(R.id.xmppBtn);
		mXmppBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.debug("启动XMPP服务");
				// startService creates the service only if it is not already running; later clicks
				// only deliver the intent to the running instance again.
				DemoActivity.this.startService(new Intent(DemoActivity.this, IMChatService.class));
			}
		});
	}


	@Override
	protected void onResume() {
		super.onResume();
		// These calls report page start and end under the name "DemoActivity", and that name must
		// match in onResume and onPause.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("DemoActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("DemoActivity");
	}

	
	
}
