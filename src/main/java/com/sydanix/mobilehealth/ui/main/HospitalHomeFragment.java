/*
 * Shows one hospital's home screen: a grid of service tiles, a rotating notice line and a count of
 * the user's bound hospital cards. The hospital comes from the fragment arguments, and two POST
 * requests are sent when the view is built. One fetches notices, which fill the news lists and
 * start a five-second ticker. The other, only sent when the user is logged in, fetches card
 * accounts and sets the card count. Several tiles read that count to decide whether to open a
 * screen or show a toast, so it is refreshed whenever a login or add-card screen returns a
 * successful result.
 */
package com.sydanix.mobilehealth.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.CardInfoVO;
import com.sydanix.mobilehealth.data.news.MedicalNews;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.health.HealthPageActivity;
import com.sydanix.mobilehealth.ui.index.MyJoinServiceTeamActivity;
import com.sydanix.mobilehealth.ui.org.ques.QuestionnaireMoreActivity;
import com.sydanix.mobilehealth.ui.user.UserInfoActivity;
import com.sydanix.mobilehealth.ui.user.UserLoginActivity;
import com.sydanix.mobilehealth.util.AutoTextView;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospitalHomeFragment extends Fragment {

	/**
	 * Key used both to read the MedicalOrg from this fragment's arguments and to pass the same org
	 * to every screen started from here.
	 */
	public static final String EXTRA_ORG = "org";

	private static final Log logger = LogFactory.getLog(HospitalHomeFragment.class);

	private LoadingView mLoadingView;
	private ListView mRecomendListView;

	/**
	 * Number of card rows returned by the last successful card query. It stays 0 while logged out,
	 * because checkCard sends nothing then, so the check-report and payment tiles only toast.
	 */
	private int mCardNum = 0;
	private UserInfo mUserInfo;
	/**
	 * True when the stored access key is non-empty. It is set in initView and recomputed after a
	 * successful login result.
	 */
	private boolean isLogin = false;

	private View mAppointment;
	private TextView mCityTv;
	private View mCard;
	private View mHospitalTeam;
	private View mQuestionReport;
	private View mSignDoctorTeam;
	private View mCheckReport;
	private View mDrugList;
	private View mPaymentList;
	private View mBuildingSearch;
	private View mCureGuide;
	private View mPrice;
	private AutoTextView mNews;
	private View mOrgNewsLl;
	private LinearLayout mSignDoctor;
	private TextView mCardTitle;
	private UserInfo mInfo;
	private DisplayImageOptions mDisplayImageOptions;
	private MedicalOrg mMedicalOrg;

	private ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Notices shown by the ticker, capped at three per response, while orgNewsExtra keeps every
	 * row received.
	 */
	private List<MedicalNews> orgNews = new ArrayList<MedicalNews>();
	private List<MedicalNews> orgNewsExtra = new ArrayList<MedicalNews>();
	private Handler handler = new Handler();
	/**
	 * Ticker that cycles mNews through orgNews. Worked trace with three notices and sCount at 0:
	 * ticks show items 0, 1 and 2 while sCount climbs to 3. The next tick shows nothing new and
	 * resets sCount to 0. With one notice, sCount is reset every tick, so the same title is shown
	 * again.
	 */
	private Runnable task = new Runnable() {

		@Override
		public void run() {
			// Re-posting itself first keeps the cycle running every five seconds until
			// handler.removeCallbacks(task) is called.
			handler.postDelayed(this, 5000);// 每五秒执行一次runnable.
			if (sCount < orgNews.size()) {
				mNews.next();
				MedicalNews news = orgNews.get(sCount);
				mNews.setText(news.getNewsTitle());
			}
			// The increment needs more than one notice; otherwise the index wraps to 0.
			if (sCount < orgNews.size() && orgNews.size() > 1) {
				sCount++;
			} else {
				sCount = 0;
			}
		}
	};
	/**
	 * Static, so its value persists across fragment instances within the process.
	 */
	private static int sCount = 0;

	private static final int REQUEST_CODE_LOGIN = 1;
	private static final int REQUEST_CODE_ADD = 2;

	/**
	 * Inflates the layout and wires everything in initView, which also starts both network
	 * requests.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_hospital_home, container,
				false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		// Login state is read once here; afterwards only onActivityResult updates it.
		mUserInfo = UserInfo.getUserInfo(getActivity());
		String accessKey = mUserInfo.getAccessKey();
		isLogin = !TextUtils.isEmpty(accessKey);
		// Precondition: the arguments must hold a MedicalOrg under EXTRA_ORG. Nearly every click
		// handler and both requests dereference it.
		mMedicalOrg = (MedicalOrg) getArguments().getSerializable(
				HospitalHomeFragment.EXTRA_ORG);
		mAppointment = view.findViewById(R.id.appointment_ll);
		mCardTitle = (TextView) view.findViewById(R.id.card_title);
		mAppointment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Appointments open only for the single org code compared here; any other hospital
				// gets a not-yet-available toast.
				if (mMedicalOrg.getCode().equals("yxxyy")) {
					Intent intent = new Intent(getActivity(),
							HospitalAppointmentActivity.class);
					intent.putExtra(EXTRA_ORG, mMedicalOrg);
					startActivity(intent);
				} else {
					ToastUtil.toast(getActivity(), "该医院尚未开通此业务！");
				}
			}
		});

		mCard = view.findViewById(R.id.hospital_card);
		mCard.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Card tile flow: logged-out users go to login, users with no bound cards go to
				// the add-card screen, and others see their cards. The first two are started for a
				// result, so onActivityResult can refresh the count.
				if (mMedicalOrg.getCode().equals("yxxyy")) {
					if (!isLogin) {
						Intent intent = new Intent(getActivity(),
								UserLoginActivity.class);
						startActivityForResult(intent, REQUEST_CODE_LOGIN);
					} else {
						if (mCardNum == 0) {
							Intent intent = new Intent(getActivity(),
									HospitalAddCardActivity.class);
							intent.putExtra(EXTRA_ORG, mMedicalOrg);
							startActivityForResult(intent, REQUEST_CODE_ADD);
						} else {
							Intent intent = new Intent(getActivity(),
									HospitalCardActivity.class);
							intent.putExtra(EXTRA_ORG, mMedicalOrg);
							startActivity(intent);
						}

					}
				} else {
					ToastUtil.toast(getActivity(), "该医院尚未开通此业务！");
				}
			}
		});

		mHospitalTeam = view.findViewById(R.id.hospital_team);
		mHospitalTeam.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						MyJoinServiceTeamActivity.class);
				startActivity(intent);
			}
		});

		mSignDoctorTeam = view.findViewById(R.id.sign_doctor);
		mSignDoctorTeam.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null real name is the test for an incomplete profile. In that case the user is
				// sent to the profile screen instead of the doctor list.
				if (mUserInfo.getRealName() == null) {
					ToastUtil.toast(getActivity(), "尚未完善个人信息，请先完善个人信息！");
					Intent intent = new Intent(getActivity(),
							UserInfoActivity.class);
					startActivity(intent);

				} else {
					Intent intent = new Intent(getActivity(),
							SignDoctorListActivityWithHospital.class);
					intent.putExtra(EXTRA_ORG, mMedicalOrg);
					startActivity(intent);
				}

			}
		});

		mQuestionReport = view.findViewById(R.id.answer_reserch);
		mQuestionReport.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						QuestionnaireMoreActivity.class);
				intent.putExtra(EXTRA_ORG, mMedicalOrg);
				startActivity(intent);
			}
		});

		mCheckReport = view.findViewById(R.id.check_report);
		mCheckReport.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Depends on mCardNum, which is only correct after the card query has answered.
				// Before that, even a user with cards gets the toast.
				if (mCardNum == 0) {
					ToastUtil.toast(getActivity(), "尚未绑定卡，请先绑定医院卡！");
				} else {
					Intent intent = new Intent(getActivity(),
							HealthPageActivity.class);
					intent.putExtra(EXTRA_ORG, mMedicalOrg);
					startActivity(intent);
				}
			}
		});

		mPaymentList = view.findViewById(R.id.payment_list);
		mPaymentList.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCardNum == 0) {
					ToastUtil.toast(getActivity(), "尚未绑定卡，请先绑定医院卡！");
				} else {
					Intent intent = new Intent(getActivity(),
							HospitalPaymentActivity.class);
					intent.putExtra(EXTRA_ORG, mMedicalOrg);
					startActivity(intent);
				}
			}
		});

		mBuildingSearch = view.findViewById(R.id.building_search);
		mBuildingSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						HospitalBuildingSearchActivity.class);
				intent.putExtra(EXTRA_ORG, mMedicalOrg);
				startActivity(intent);
			}
		});

		mCureGuide = view.findViewById(R.id.cure_guide);
		mCureGuide.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						HospitalGuideActivity.class);
				intent.putExtra(EXTRA_ORG, mMedicalOrg);
				startActivity(intent);
			}
		});

		mPrice = view.findViewById(R.id.price_public);
		mPrice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						HospitalPriceSearchActivity.class);
				intent.putExtra(EXTRA_ORG, mMedicalOrg);
				startActivity(intent);
			}
		});

		mDrugList = view.findViewById(R.id.drugList_ll);
		mDrugList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						SignDoctorListActivityWithHospital.class);
				intent.putExtra(EXTRA_ORG, mMedicalOrg);
				startActivity(intent);
			}
		});

		mNews = (AutoTextView) view.findViewById(R.id.switcher);
		// Placeholder heading until the notice response arrives.
		mNews.setText("医院公告");
		mOrgNewsLl = view.findViewById(R.id.hospital_news);

		// Both requests are asynchronous, and their responses can arrive in either order.
		loadNews();
		checkCard();
	}

	/**
	 * After a successful login the stored user is re-read so that isLogin and the access key used
	 * by checkCard are current. After a successful add, only the card count is re-queried.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQUEST_CODE_LOGIN == requestCode && resultCode == Activity.RESULT_OK) {
			mUserInfo = UserInfo.getUserInfo(getActivity());
			String accessKey = mUserInfo.getAccessKey();
			isLogin = TextUtils.isEmpty(accessKey) ? false : true;
			checkCard();
		}
		
		if(REQUEST_CODE_ADD == requestCode && resultCode == Activity.RESULT_OK){
			checkCard();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the org id is sent. The response is handled by HospitalResponseListener.
	 */
	private void loadNews() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("orgId", mMedicalOrg.getOrgId());
		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URI_HOSPITAL_PUBLISH, param,
				new HospitalResponseListener()));
	}

	// 检查是否已经绑定过卡
	private void checkCard() {
		// Does nothing when logged out, leaving mCardNum and the card title as they were.
		if (isLogin) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("accessKey", mUserInfo.getAccessKey());
			params.put("orgId", mMedicalOrg.getOrgId());
			// The value 3 is sent unchanged in the type field of the request.
			params.put("type", 3);
			Netroid.addRequest(new JsonObjectPostRequest(
					AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_QUERY,
					params, new CardResponseListener(true)));
		}
	}

	/**
	 * Opens the general signed-doctor list, with no org extra, when the title item in the given
	 * view is clicked.
	 */
	private void initSignDoctor(View v) {
		mSignDoctor = (LinearLayout) v.findViewById(R.id.sign_doctor_title_item);
		mSignDoctor.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						SignDoctorListActivity.class);
				startActivity(intent);
			}
		});
	}

	private class HospitalResponseListener extends
			BasicResponseListener<JSONObject> {

		@SuppressWarnings("deprecation")
		@Override
		public void onSuccess(JSONObject response) {
			try {
				try {
					int total = response.getInt("total");
					if (total > 0) {
						JSONArray jsonArray = response.getJSONArray("rows");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							MedicalNews news = new MedicalNews();
							news.setNewsTitle(obj.getString("title"));
							news.setNewsInfo(obj.getString("content"));
							news.setOpId(obj.getString("opId"));
							news.setCreateTime(obj.getString("createTime"));
							orgNewsExtra.add(news);
							if (i < 3) {
								// 最多展示三条新闻
								orgNews.add(news);
							}
						}
						logger.debug("===" + orgNews.size());
						// Removing any pending tick before posting keeps a second response from
						// running two tickers at once. The getView check avoids starting the
						// ticker once the view is gone.
						handler.removeCallbacks(task);
						if (getView() != null) {
							handler.postDelayed(task, 5000);
						}

						// The notice area only becomes clickable once at least one notice has
						// arrived.
						mOrgNewsLl.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(getActivity(),
										HospitalNewsActivity.class);
								intent.putExtra(EXTRA_ORG, mMedicalOrg);
								startActivity(intent);
							}
						});

					} else {
						// A total of zero or less leaves the ticker unstarted and shows a
						// no-notices message.
						mNews.setText("暂无医院公告.");
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// A missing or mistyped field shows a load-failure message in the notice line.
					// Any other exception is only logged by the outer catch.
					mNews.setText("消息载入失败...");
				}
			} catch (Exception e) {
				logger.error(e);
				return;
			}

		}
	}

	/**
	 * Parses the card-account rows and updates mCardNum and the card title.
	 */
	private class CardResponseListener extends BasicResponseListener<JSONObject> {

		public CardResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onPreExecute() {

		}

		@Override
		public void onFinish() {

		}

		@Override
		public void onSuccess(JSONObject response) {
			try {

				try {
					int total = response.getInt("total");
					if (total > 0) {
						JSONArray jsonArray = response.getJSONArray("rows");
						List<CardInfoVO> orgs = new ArrayList<CardInfoVO>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							CardInfoVO card = new CardInfoVO();
							card.setAccount(obj.getString("account"));
							card.setChannel(obj.getInt("channel"));
							card.setHospitalOrgId(obj.getString("hospitalOrgId"));
							card.setInnerAccountId(obj.getString("innerAccountId"));
							card.setIsStop(obj.getInt("isStop"));
							card.setIsValidate(obj.getInt("isValidate"));
							card.setMark(obj.getString("mark"));
							card.setOpId(obj.getString("opId"));
							card.setName(obj.getString("name"));
							card.setPatientId(obj.getString("patientId"));
							card.setType(obj.getInt("type"));
							orgs.add(card);
						}
						// The count is the number of rows parsed, not the total field.
						mCardNum = orgs.size();
						mCardTitle.setText("已绑定" + mCardNum + "张卡");

					} else {
						mCardTitle.setText("暂无绑定卡信息！");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} finally {
			}
			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			if (error instanceof TimeoutError) {
				ToastUtil.toast(getActivity(), R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(getActivity(), R.string.warn_request_fail);
			} else {
				ToastUtil.toast(getActivity(), R.string.warn_request_fail);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HospitalHomeFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HospitalHomeFragment");
	}

	@Override
	public void onDestroyView() {
		// Stops the ticker before the view is destroyed so it no longer updates mNews.
		handler.removeCallbacks(task);
		super.onDestroyView();
	}

}
