/*
 * Runs the health home screen: a header with city, search and scan buttons, module shortcuts that
 * open other screens, a banner slider, an article category grid and a short list of recommended
 * and followed hospitals. initView wires all of it and starts the location lookup and three POST
 * requests, whose listeners fill uriImages or rebuild the hospital adapter. The recommended and
 * followed requests start together and share mRecommendOrg and the adapter's rows, so either reply
 * order ends with the recommended hospital first and no opId listed twice. Row clicks and
 * switchToFirstPage pass a hospital up to a parent FirstPageFragment.
 */
package com.sydanix.mobilehealth.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.broadcast.OrgFocusReceiver;
import com.sydanix.mobilehealth.data.Location;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.data.news.PublishImage;
import com.sydanix.mobilehealth.ui.ImContactInfoActivity;
import com.sydanix.mobilehealth.ui.WebActivity;
import com.sydanix.mobilehealth.ui.article.ArticleListActivity;
import com.sydanix.mobilehealth.ui.base.UserLogFragment;
import com.sydanix.mobilehealth.ui.org.MedicalOrgActivity;
import com.sydanix.mobilehealth.ui.search.AdvanceSearchActivity;
import com.sydanix.mobilehealth.ui.service.consult.FreeConsultInputActivity;
import com.sydanix.mobilehealth.ui.service.department.DepartmentClass;
import com.sydanix.mobilehealth.ui.setting.NewFeatureActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.city.City;
import com.sydanix.mobilehealth.widget.city.CityChooserActivity;
import com.sydanix.mobilehealth.widget.imageslider.Animations.DescriptionAnimation;
import com.sydanix.mobilehealth.widget.imageslider.Indicators.PagerIndicator;
import com.sydanix.mobilehealth.widget.imageslider.SliderLayout;
import com.sydanix.mobilehealth.widget.imageslider.SliderTypes.TextSliderView;
import com.sydanix.mobilehealth.widget.zbar.CaptureActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 健康首页
 */
public class HomeFragment extends Fragment implements UserLogFragment {
	
	private static final Log logger = LogFactory.getLog(HomeFragment.class);
	
	/**
	 * Request codes for startActivityForResult; onActivityResult uses these two values to tell a
	 * city chooser result from a QR scanner result.
	 */
	private static final int REQUEST_CODE_CHOOSE_CITY = 0;
	private static final int REQUEST_CODE_SCAN_QRCODE = 1;

	private Button mSearchBtn;
	private ImageButton mScanIb;
	private View mFreeConsultLL;
	
	private TextView mMedicalOrgTv;
	private TextView mMyDoctorTv;
	private TextView mSmartGuideTv;
	private TextView mDeptCategoryTv;
	private TextView mCityTv;
	private SliderLayout mSliderLayout;
	
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Built in initView and used only by the hospital row adapter: corners rounded by 10, the
	 * launcher icon for empty or failed image URIs, and disk caching.
	 */
	private DisplayImageOptions mDisplayImageOptions;
	/**
	 * Stored location loaded in initLocation; the location listener saves a fresh fix into it, and
	 * onActivityResult switches its city.
	 */
	private Location mLocation;
	
	/**
	 * Created only while a first location is still needed, so it may stay null; onDestroy checks
	 * for that before stopping it.
	 */
	private LocationClient mLocationClient;
	
	//广告默认图片
	private static final Object[][] DEFAULT_BANNERS = {
		{" ", R.mipmap.default_banner_01},
		{"  ", R.mipmap.default_banner_02},
		{"   ", R.mipmap.default_banner_03}
	};
    /**
     * Slide descriptions mapped to either a drawable id (Integer) or an image URL (String), and
     * loadImage checks the type of each value. Because entries are keyed by title, two rows with
     * the same title keep only the later image, and the HashMap decides slide order, not the
     * server. The default banners use keys of one, two and three spaces so that all three stay
     * distinct.
     */
    private Map<String, Object> uriImages = new HashMap<String, Object>();
    
    private GridView mBaikeGridView;
	
    private ListView mRecomendListView;
    private TextView mRecomendLoading;
    private LinearLayout mSignDoctor;
    private LinearLayout mRecomend_ll;
    private RecomendFocusOrgAdapter mRecomendFocusOrgAdapter;
    /**
     * Last recommended hospital parsed by RecommendResponseListener. It stays set across reloads
     * and is put first whenever the list is rebuilt from followed hospitals or shown alone.
     */
    private MedicalOrg mRecommendOrg;
	
    /**
     * Read again in loadFocusHospital before each followed-hospital request; loadRecommendHospital
     * uses whatever copy is held at that moment for its access key.
     */
    private UserInfo mInfo;
    
    /**
     * Registered on the host activity in initView and unregistered from it in onDestroy; it is
     * constructed with this fragment.
     */
    private OrgFocusReceiver mOrgFocusReceiver;
    
	/**
	 * Inflating the view and calling initView here means every listener is wired and the network
	 * loads begin as soon as the view exists.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_home, container, false);
		initView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first-run flag defaults to true, so the feature screen opens only on the first
		// launch; the flag is cleared right after that screen is started.
		boolean isFirstInstall = AppPreference.getBoolean("app_first_install", true);
		if (isFirstInstall) {
			Intent intent = new Intent(getActivity(), NewFeatureActivity.class);
			startActivity(intent);
			AppPreference.putBoolean("app_first_install", false);
		}
	}

	/**
	 * Wires the screen in this order: the receiver, the module click handlers, the hospital list
	 * with its retry label, then location, the article grid, the signed-doctor entry and the three
	 * network loads. mInfo and mCityTv must be set before the loads and initLocation use them,
	 * which is why those calls come last.
	 */
	private void initView(View view) {
        mOrgFocusReceiver = new OrgFocusReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("A.BROADCAST.UI.ORG_FOCUS");
        getActivity().registerReceiver(mOrgFocusReceiver, intentFilter);	

		mFreeConsultLL = view.findViewById(R.id.free_consult_ll);
		mFreeConsultLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), FreeConsultInputActivity.class);
                startActivity(intent);
            }
        });
		
		mDisplayImageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.mipmap.ic_launcher)
			.showImageOnFail(R.mipmap.ic_launcher)
			.cacheOnDisc()
			.displayer(new RoundedBitmapDisplayer(10))
			.build();
		
		mRecomendLoading = (TextView) view.findViewById(R.id.focus_hospital_loading);
        mRecomend_ll = (LinearLayout) view.findViewById(R.id.recomend_ll);
        mRecomendListView = (ListView) view.findViewById(R.id.recomend_list);
        mRecomendFocusOrgAdapter = new RecomendFocusOrgAdapter(getActivity());
        // The loading label doubles as the list's empty view. It shows whenever there are no rows
        // and carries the status or retry text.
        mRecomendListView.setEmptyView(mRecomendLoading);
        mRecomendListView.setAdapter(mRecomendFocusOrgAdapter);
        mRecomendListView.setOnItemClickListener(new ChooseOrgListener());

        // The tag is a Boolean busy flag: both hospital listeners set it TRUE before their request
        // and FALSE after, and the click below reloads only while it holds FALSE, so a tap during
        // a load does nothing. Only the canonical Boolean.TRUE and Boolean.FALSE are ever stored,
        // which lets the identity check in the click work.
        mRecomendLoading.setTag(false);
        mRecomendLoading.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Boolean loading = (Boolean) mRecomendLoading.getTag();
                if (loading == Boolean.FALSE) {
                    mRecomendLoading.setText("数据载入中…");
                    loadRecommendHospital();
                    loadFocusHospital();
                }
            }
        });
        
        // Read here so that loadRecommendHospital, called at the end of initView, has an access
        // key to send.
        mInfo = UserInfo.getUserInfo(getActivity());
		
		mMedicalOrgTv = (TextView) view.findViewById(R.id.module_medical_org_tv);
		mSmartGuideTv = (TextView) view.findViewById(R.id.module_smart_guide_tv);
		mDeptCategoryTv = (TextView) view.findViewById(R.id.module_dept_category_tv);
		mMyDoctorTv = (TextView) view.findViewById(R.id.module_my_doctor_tv);
		
		mMedicalOrgTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), MedicalOrgActivity.class);
				startActivity(intent);
			}
		});
		
		mCityTv = (TextView) view.findViewById(R.id.city_tv);
		mSearchBtn = (Button) view.findViewById(R.id.search_btn);
		mScanIb = (ImageButton) view.findViewById(R.id.scan_ib);
		
		mSearchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AdvanceSearchActivity.class);
				startActivity(intent);
			}
		});
		mCityTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        Intent intent = new Intent(getActivity(), CityChooserActivity.class);
		        startActivityForResult(intent, REQUEST_CODE_CHOOSE_CITY);
			}
		});
		mScanIb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), CaptureActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SCAN_QRCODE);
			}
		});
		
		mDeptCategoryTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), DepartmentClass.class);
				startActivity(intent);
			}
		});
		mSmartGuideTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(getActivity(), "该功能尚未开放！", Toast.LENGTH_SHORT).show();
			}
		});
		mMyDoctorTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), 
						MyDoctorActivity.class);
				startActivity(intent);
			}
		});
		
		mSliderLayout = (SliderLayout)view.findViewById(R.id.slider);
		
		// initLocation also writes the city label, so it must run after mCityTv is found above.
		initLocation();
		initBaikeTopic(view);
		initSignDoctor(view);
		loadRecommendHospital();
		loadFocusHospital();
		loadMainPageImage();
	}
	

	/**
	 * Public reload of both hospital requests with the loading text reset; unlike the retry tap,
	 * it does not check the busy tag first.
	 */
	public void refreshRecommendFocus() {
        mRecomendLoading.setText("数据载入中…");
        loadRecommendHospital();
        loadFocusHospital();
	}
	
	/**
	 * Builds one slide for each uriImages entry, using the key as the description and the value as
	 * either a drawable id or a URL, then configures the slider with a duration of 5000 and starts
	 * it cycling. uriImages must already be filled, so this runs from the banner listener's
	 * onFinish.
	 */
	private void loadImage() {
	    for(String name : uriImages.keySet()){
	    	TextSliderView textSliderView = new TextSliderView(getActivity());
	        // initialize a SliderLayout
	        textSliderView
	                .description(name);
	        
	        Object uri = uriImages.get(name);
	        if (uri instanceof Integer) {
	        	textSliderView.image((Integer)uri);
	        } else {
	        	textSliderView.image((String)uri);
	        }
	        
	        mSliderLayout.addSlider(textSliderView);
	    }
	    
	    mSliderLayout.setPresetTransformer(SliderLayout.Transformer.Default);
        mSliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        mSliderLayout.startAutoCycle();
        mSliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible);
        mSliderLayout.setCustomAnimation(new DescriptionAnimation());
        mSliderLayout.setDuration(5000);
	}
	
	/**
	 * Posts the banner request with a one-day cache expiry, so a cached reply can stand in for a
	 * fresh one within that day.
	 */
	private void loadMainPageImage() {
		Request<JSONObject> mainPageImageRequest = new JsonObjectPostRequest(
				AppConfig.NetWork.URI_LOAD_MAIN_PAGE_IMAGE, new ImageResponseListener());
		mainPageImageRequest.setCacheExpireTime(TimeUnit.DAYS, 1);
		Netroid.addRequest(mainPageImageRequest);
	}
	
	/** 加载推荐医院 */
	public void loadRecommendHospital() {
	    // The recommended hospital's code comes from the int meta-data FOCUS_HOSPITAL on the
	    // application; Bundle.getInt yields 0 when the key is absent. The code is sent as a string
	    // together with the user's access key, and a failed package lookup only prints the stack
	    // trace.
	    try {
    	    PackageManager packageManager = getActivity().getPackageManager();// 获取manager
    	    ApplicationInfo appInfo = packageManager.getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
    	    int metaOrgCode = appInfo.metaData.getInt("FOCUS_HOSPITAL");
		    if (!TextUtils.isEmpty(metaOrgCode+"")) {
		        Map<String, Object> param = new HashMap<String, Object>();
		        param.put("orgCode", metaOrgCode+"");
		        param.put("accessKey", mInfo.getAccessKey());
		        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_ORG_GET_BY_CODE, param, new RecommendResponseListener()));
		    }
	    } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
	}
	
	public void loadFocusHospital() {
        // The user is read again so that a login or logout since the last load is seen. A
        // logged-in user gets a followed-hospital request keyed by access key; otherwise the list
        // shows only the recommended hospital, or no rows if it has not arrived yet.
        mInfo = UserInfo.getUserInfo(getActivity());
        if (mInfo.isLoged()) {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("accessKey", mInfo.getAccessKey());
            Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_MY_FOCUS_HOSPITAL, param, new HospitalResponseListener()));
		} else {
			showRecommendOnly();
		}
	}
	
	/**
	 * Gives a list of zero or one row, so the list height becomes 0dp or 85dp.
	 */
	private void showRecommendOnly() {
		List<MedicalOrg> items = new ArrayList<MedicalOrg>();
		if (mRecommendOrg != null) {
			items.add(mRecommendOrg);
		}
		showRows(items);
	}

	/**
	 * Hands the rows to the adapter and sizes the list to show every row. Each row is assumed to
	 * take 85dp; for example, 3 rows give 255dp, which is 765px at density 3.0.
	 */
	private void showRows(List<MedicalOrg> items) {
		// The adapter keeps this list object itself, and RecommendResponseListener later reads the
		// same list back through getItems.
		mRecomendFocusOrgAdapter.updateItems(items);
		mRecomendFocusOrgAdapter.notifyDataSetChanged();
		ViewGroup.LayoutParams params = mRecomendListView.getLayoutParams();
		params.height = dip2px(mRecomendListView.getContext(), items.size() * 85);
		mRecomendListView.setLayoutParams(params);
	}
	
	/**
	 * Fills uriImages from the banner response and leaves the display to onFinish. A positive
	 * total keeps at most the first three rows; a zero total, a parse error or a network error
	 * falls back to the three default banners.
	 */
	private class ImageResponseListener extends
			BasicResponseListener<JSONObject> {

		@Override
		public void onFinish() {
		    loadImage();
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A missing key throws here or in the loop, and the catch below swaps in the
				// defaults, even when some rows were already put.
				int total = response.getInt("total");
				if(total > 0)
				{
					JSONArray jsonArray = response.getJSONArray("rows");
					List<PublishImage> images = new ArrayList<PublishImage>();
					uriImages.clear();
				    for (int i = 0; i<jsonArray.length() && i<3; i++) {
				    	JSONObject obj = (JSONObject)jsonArray.get(i);
				    	PublishImage image = new PublishImage();
				    	image.setImageSrc(obj.getString("imageSrc"));
				    	image.setTitle(obj.getString("title"));
				    	
				    	logger.debug("==========="+obj.getString("imageSrc"));
				    	uriImages.put(image.getTitle(),image.getImageSrc());
						images.add(image);
					}
				}else
				{
					//加载默认图片
					setDefaultBanner();
				}
			} catch (Exception e) {
				e.printStackTrace();
				//加载默认图片
				setDefaultBanner();
			}
		}

		@Override
		public void onError(NetroidError error) {
		  //加载默认图片
		 setDefaultBanner();
		}
		
		/**
		 * Clears first so that leftover server entries never mix with the defaults; the two casts
		 * match the string and drawable id pairs in DEFAULT_BANNERS.
		 */
		private void setDefaultBanner() {
			uriImages.clear();
			for (Object[] banner : DEFAULT_BANNERS) {
				uriImages.put((String)banner[0], (Integer)banner[1]);
			}
		}

	}
	
	/**
	 * Handles the followed-hospital reply. It parses at most three rows into MedicalOrg objects,
	 * puts the recommended hospital ahead of them without duplicates, and resizes the list. It
	 * also sets and clears the busy tag around the request.
	 */
	private class HospitalResponseListener extends BasicResponseListener<JSONObject> {
        @Override
        public void onPreExecute() {
            mRecomendLoading.setTag(Boolean.TRUE);
        }
        
        @Override
        public void onFinish() {
            mRecomendLoading.setTag(Boolean.FALSE);
        }
        
        @Override
        public void onSuccess(JSONObject response) {
            try {
                // A total of zero means no followed hospitals. That branch shows the recommended
                // hospital alone and reports that none are followed only when no recommendation is
                // known either.
                int total = response.getInt("total");
                if (total > 0) {
                    JSONArray jsonArray = response.getJSONArray("rows");
                    List<MedicalOrg> orgs = new ArrayList<MedicalOrg>();
                    
                    // Every key read below is required. One missing field throws JSONException,
                    // and the catch at the end then drops the whole reply, so the list keeps its
                    // earlier rows.
                    for (int i = 0; i < jsonArray.length() && i < 3; i++) {
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        MedicalOrg org = new MedicalOrg();
                        org.setOrgId(obj.getString("opId"));
                        org.setName(obj.getString("name"));
                        org.setOrgGrade(obj.getString("gradeName"));
                        org.setFirstCover(obj.getString("covers"));
                        org.setOrgGradeDesc( "" +obj.getString("level"));
                        org.setDistance(obj.getDouble("distance"));
                        org.setDoctorCount(obj.getInt("doctorCount"));
                        org.setAddress(obj.getString("address"));
                        org.setInfo(obj.getString("info"));
                        org.setCode( obj.getString("code")+"");
                        org.setPhone(obj.getString("phone"));
                        org.setBusLine(obj.getString("busLine"));
                        org.setLon(obj.getDouble("lon"));
                        org.setLan(obj.getDouble("lan"));
                        org.setFocusCount(obj.getInt("focusCount"));
                        org.setMedicareType(obj.getInt("medicareType"));
                        org.setOrgEmail(obj.getString("orgEmail"));
                        orgs.add(org);
                    }
                    
                    // The list is rebuilt from the recommended hospital and the followed rows, and
                    // then handed to the adapter. Any hospital whose opId is already listed, such
                    // as the recommended one, is dropped from the new rows.
                    List<MedicalOrg> items = new ArrayList<MedicalOrg>();
                    if (mRecommendOrg != null) {
                        items.add(mRecommendOrg);
                    }
                    // 已在列表中的医院不再重复添加
                    if (items.size() > 0) {
                        for (MedicalOrg medicalOrg : items) {
                            for (Iterator<MedicalOrg> iterator = orgs.iterator(); iterator.hasNext();) {
                                MedicalOrg org = iterator.next();
                                if (org.getOrgId().equals(medicalOrg.getOrgId())) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                    // For example, a recommended hospital with opId A and rows A, B and C end up
                    // as A, B, C: the duplicate A row was removed above, and showRows sizes the
                    // list for three rows.
                    items.addAll(orgs);
                    if (items.size() == 0) {
                        mRecomendLoading.setText("您尚未关注任何医院！");
                    }
                    // 更新listview的高度
                    showRows(items);
                } else {
                    showRecommendOnly();
                    if (mRecommendOrg == null) {
                        mRecomendLoading.setText("您尚未关注任何医院！");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public void onError(NetroidError error) {
            // Only the label changes. As the empty view it is seen only when the list has no rows,
            // and tapping it retries once the busy tag reads FALSE again.
            mRecomendLoading.setText("数据载入失败，点击重试");
        }
    }
	
	private void initSignDoctor(View view) {
		// The signed-doctor title row opens the signed-doctor list screen.
		mSignDoctor = (LinearLayout) view.findViewById(R.id.sign_doctor_title_item);
		mSignDoctor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), SignDoctorListActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/** 初始化定位SDK */
	private void initLocation() {
		// The stored city shows at once. The location client is started only while the
		// need_first_location preference, which defaults to true, is set. It then requests a fix
		// every 1000 ms with GPS and address lookup in bd09ll coordinates, until the listener
		// receives a city and stops it.
		mLocation = Location.getLocation(getActivity());
		mCityTv.setText(mLocation.getCity());
		boolean isNeedFirstLocation = AppPreference.getBoolean("need_first_location", true);
		if (isNeedFirstLocation) {
			mLocationClient = new LocationClient(getActivity());
			mLocationClient.registerLocationListener(new MyLocationListenner());
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true); // 是否打开GPS
			option.setCoorType("bd09ll"); // 设置返回值的坐标类型。
			option.setScanSpan(1000); // 设置发起定位请求的间隔时间 ms
			option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
			mLocationClient.setLocOption(option);
			mLocationClient.start();
		}
	}
	
	/**
	 * Each grid item opens the article list with the category's label text and its code; the click
	 * reads the row back from the adapter by position.
	 */
	private void initBaikeTopic(View view) {
		mBaikeGridView = (GridView) view.findViewById(R.id.baike_gv);
		BaikeCategoryAdapter adapter = new BaikeCategoryAdapter(getActivity());
		mBaikeGridView.setAdapter(adapter);
		mBaikeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				BaikeCategoryAdapter baikeCategoryAdapter = (BaikeCategoryAdapter) parent.getAdapter();
				Object[] item = baikeCategoryAdapter.getItem(position);
				Intent intent = new Intent(getActivity(), ArticleListActivity.class);
				intent.putExtra("category", getString((Integer)item[0]));
				intent.putExtra("code", (String)item[2]);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Fixed rows of a label string id, an icon drawable id and a category code string. getItem
	 * returns the raw row, so callers index it as 0, 1 and 2 and cast each value.
	 */
	private class BaikeCategoryAdapter extends BaseAdapter {

		private Object[][] BAIKE_CATEGORYS = new Object[][] {
			{R.string.article_health_bk, R.mipmap.ic_hell, ""},
			{R.string.article_man_disease, R.mipmap.ic_hel_male, "20f964191c0a476290ecb067d6f2bfd5"},
			{R.string.article_women_disease, R.mipmap.ic_hel_female, "08c47893b2630d9a41f4e1d4f1503495"},
			{R.string.article_life, R.mipmap.ic_hel_life, "6cbe976cd8e354ab934e376f8366b698"},
			{R.string.article_sex, R.mipmap.ic_hell_sex, "52dec330d6d84d5e66ae04e34a154202"},
			{R.string.article_mother_baby, R.mipmap.ic_hell_baby, "81cf56bb6b5b5bb5b255498fc6c40f05"},
			{R.string.article_internal_medical, R.mipmap.ic_hell_ste, "dfe13386ef32fccd3f949492f862d310"},
			{R.string.article_chirurgery, R.mipmap.ic_hell_surgery, "910e4e38877b259ad344ce0d334be3b2"},
			{R.string.article_drug, R.mipmap.ic_hell_drug, "fa1c8e9355662f191951e2551acd4c98"}
		};
		
		private Context mContext;
		private LayoutInflater mLayoutInflater;
		
		public BaikeCategoryAdapter(Context context) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return BAIKE_CATEGORYS.length;
		}

		@Override
		public Object[] getItem(int position) {
			return BAIKE_CATEGORYS[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is reused when one is given; the label and icon are set again for every
			// position, so nothing from an old row remains.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_baike_category, parent, false);
			}
			ImageView iconIv = (ImageView) convertView.findViewById(R.id.icon_iv);
			TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
			Object[] item = getItem(position);
			nameTv.setText((Integer)item[0]);
			iconIv.setImageResource((Integer)item[1]);
			return convertView;
		}
		
	}

	/**
	 * Required by UserLogFragment; the body is empty, so calls have no effect.
	 */
	@Override
	public void refreshLog() {	
	}
	
	/**
	 * Takes the first fix that has a city, saves it into mLocation, stops the client and updates
	 * the city label.
	 */
	private class MyLocationListenner implements BDLocationListener {
		
		/**
		 * Guards against callbacks that were already queued before stop took effect, so the
		 * location is saved only once.
		 */
		private boolean isNeedFresh = true;

		@Override
		public void onReceiveLocation(BDLocation location) {
			logger.debug("定位城市：city=" + location.getCity());
			if (isNeedFresh && location.getCity() != null) {
				isNeedFresh = false;
				// The place text joins city, district, street and street number with no separator;
				// the city code and coordinates are saved along with it.
				String place = location.getCity() + location.getDistrict() + location.getStreet() + location.getStreetNumber();
				mLocation.saveLocation(location.getCityCode(), place, location.getLatitude(), location.getLongitude());
				mLocationClient.stop();
				mCityTv.setText(mLocation.getCity());
			}
		}
	}
	
	/**
	 * Stops location updates if they were started, and unregisters the receiver from the same
	 * activity it was registered on in initView.
	 */
	@Override
	public void onDestroy() {
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		if (mOrgFocusReceiver != null) {
            getActivity().unregisterReceiver(mOrgFocusReceiver);
        }
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is read only after RESULT_OK. The chooser returns the chosen City as a Serializable
		// under "data", and that city becomes current both in mLocation and on the label.
		if (requestCode == REQUEST_CODE_CHOOSE_CITY && resultCode == Activity.RESULT_OK) {
			City city = (City) data.getSerializableExtra("data");
			mLocation.switchCity(city.getName(), city.getAreaCode());
			mCityTv.setText(city.getName());
		}
		if (requestCode == REQUEST_CODE_SCAN_QRCODE && resultCode == Activity.RESULT_OK) {
			// The scanner returns its decoded text under "result"; text that is not a valid URL
			// ends in the toast below.
			String result = data.getStringExtra("result");
			logger.debug("yyyyyyyyyyyyyyyyyyy=" + result);
			if (URLUtil.isValidUrl(result)) {
				// A result on the platform's QR code address is checked for an "r" parameter.
				// When present, "r" opens the IM contact page. Any other valid URL opens in
				// WebActivity.
				if (result.startsWith(AppConfig.NetWork.URI_PRE_QRCODE_ADDRESS)) {
					String address = Uri.parse(result).getQueryParameter("r");
					if (!TextUtils.isEmpty(address)) {
						Intent intent = new Intent(getActivity(), ImContactInfoActivity.class);
						intent.putExtra("im", address);
						startActivity(intent);
					}else {
						Intent intent = new Intent(getActivity(), WebActivity.class);
		    	        intent.putExtra("url", result);
		    	        startActivity(intent);
					}
					
				}else {
					Intent intent = new Intent(getActivity(), WebActivity.class);
	    	        intent.putExtra("url", result);
	    	        startActivity(intent);
				}
			}else {
				Toast.makeText(getActivity(), "无法处理该二维码信息！", Toast.LENGTH_SHORT).show();
			}
			logger.debug("result=" + result);
		}
	}
	
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.debug("HomeFragment onDestroyView....");
    }
    
    /**
     * Converts dp to pixels by the screen density, adding 0.5 so the cast rounds to the nearest
     * pixel; for example, 85dp at density 1.5 is 127.5, and adding 0.5 gives 128px.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    
    /**
     * Parses the recommended hospital and stores it in mRecommendOrg. It then rebuilds the list
     * with that hospital first, followed by the adapter's current rows minus any with the same
     * opId. A false success flag only sets the label, and a network error leaves everything
     * unchanged.
     */
    private class RecommendResponseListener extends BasicResponseListener<JSONObject> {
        @Override
        public void onPreExecute() {
            mRecomendLoading.setTag(Boolean.TRUE);
        }
        
        @Override
        public void onFinish() {
            mRecomendLoading.setTag(Boolean.FALSE);
        }
        
        @Override
        public void onSuccess(JSONObject response) {
            try {
                boolean success = response.getBoolean("success");
                try {
                    if (success) {
                        JSONObject orgJSON = (JSONObject) response.get("data");
                        MedicalOrg recommendMedicalOrg = new MedicalOrg();
                        recommendMedicalOrg.setOrgId(orgJSON.getString("opId"));
                        recommendMedicalOrg.setName(orgJSON.getString("name"));
                        recommendMedicalOrg.setOrgGrade(orgJSON.getString("gradeName"));
                        recommendMedicalOrg.setFirstCover(orgJSON.getString("covers"));
                        recommendMedicalOrg.setOrgGradeDesc("" + orgJSON.getString("level"));
                        recommendMedicalOrg.setDistance(orgJSON.getDouble("distance"));
                        recommendMedicalOrg.setDoctorCount(orgJSON.getInt("doctorCount"));
                        recommendMedicalOrg.setAddress(orgJSON.getString("address"));
                        recommendMedicalOrg.setFocusCount(orgJSON.getInt("focusCount"));
                        recommendMedicalOrg.setInfo(orgJSON.getString("info"));
                        recommendMedicalOrg.setCode("" + orgJSON.getString("code"));
                        recommendMedicalOrg.setPhone(orgJSON.getString("phone"));
                        recommendMedicalOrg.setBusLine(orgJSON.getString("busLine"));
                        recommendMedicalOrg.setLon(orgJSON.getDouble("lon"));
                        recommendMedicalOrg.setLan(orgJSON.getDouble("lan"));
                        recommendMedicalOrg.setOrgEmail(orgJSON.getString("orgEmail"));
                        recommendMedicalOrg.setMedicareType(orgJSON.getInt("medicareType"));

                        List<MedicalOrg> newItems = new ArrayList<MedicalOrg>();
                        newItems.add(recommendMedicalOrg);
                        mRecommendOrg = recommendMedicalOrg;

                        // These are the rows from whichever load finished last; for example,
                        // current rows A and B with recommended hospital B give B, A. Because both
                        // loads start together, this merge and the one in HospitalResponseListener
                        // let either reply order end with the recommended hospital first.
                        List<MedicalOrg> items = mRecomendFocusOrgAdapter.getItems();
                        for (MedicalOrg org : items) {
                            if (!org.getOrgId().equals(recommendMedicalOrg.getOrgId())) {
                                newItems.add(org);
                            }
                        }
                        if (newItems.size() == 0) {
                            mRecomendLoading.setText("您尚未关注任何医院！");
                        }
                        
                        // 更新listview的高度
                        showRows(newItems);
                    } else {
                        mRecomendLoading.setText("您尚未关注任何医院！");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        @Override
        public void onError(NetroidError error) {
        }
    }

    /**
     * Page start and page end are reported in matching pairs to the analytics agent under the same
     * page name.
     */
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("HomeFragment"); // 統計頁面
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HomeFragment");
    }

    /**
     * Shows hospital rows from the list handed in through updateItems; the two formats give whole
     * metres and kilometres with two decimals.
     */
    private class RecomendFocusOrgAdapter extends BaseAdapter {
        private List<MedicalOrg> mItems = new ArrayList<MedicalOrg>();
        private DecimalFormat mDecimalFormat = new DecimalFormat("0"); // 格式化工具
        private DecimalFormat mDecimalFormat2 = new DecimalFormat("0.00"); // 格式化工具
        private LayoutInflater mLayoutInflater;
        
        public RecomendFocusOrgAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount() {
            return mItems.size();
        }
        
        public List<MedicalOrg> getItems() {
            return mItems;
        }
        
        public void updateItems(List<MedicalOrg> items) {
            mItems = items;
        }
        
        @Override
        public MedicalOrg getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_medical_org, parent, false);
            }
            MedicalOrg org = getItem(position);
            
            // The row's MedicalOrg is kept on the row view, where ChooseOrgListener reads it back
            // on click.
            convertView.setTag(org);
            ImageView iconIv = (ImageView) convertView.findViewById(R.id.icon);
            // The ImageView tag records the URL last requested for that view. A recycled row
            // showing the same cover skips another displayImage call, and a row with no cover sets
            // the default picture and resets the tag, so a later URL is loaded again.
            String tag;
            if (iconIv.getTag() == null)
                tag = "";
            else
                tag = iconIv.getTag().toString();
            String iconUrl;
            if (TextUtils.isEmpty(org.getFirstCover())) {
                iconUrl = "";
            } else {
            	iconUrl = org.getFirstCover();
			}
            if ("".equals(iconUrl)) {
                iconIv.setImageResource(R.mipmap.default_hsp_img);
                iconIv.setTag("");
            } else {
                if (!tag.equals(iconUrl)) {
                    mImageLoader.displayImage(org.getFirstCover(), iconIv, mDisplayImageOptions);
                    iconIv.setTag(iconUrl);
                }
            }
            
            TextView orgNameTv = (TextView) convertView.findViewById(R.id.tv_org_name);
            orgNameTv.setText(org.getName());
            
            TextView orgGradeTv = (TextView) convertView.findViewById(R.id.grade_tv);
            if (!TextUtils.isEmpty(org.getOrgGrade())) {
                orgGradeTv.setText(org.getOrgGrade());
                orgGradeTv.setVisibility(View.VISIBLE);
            } else {
                orgGradeTv.setVisibility(View.GONE);
            }
            
            TextView doctorCountTv = (TextView) convertView.findViewById(R.id.doctor_count_tv);
            doctorCountTv.setText(getString(R.string.doctor_count, "" + org.getDoctorCount()));
            TextView distanceTv = (TextView) convertView.findViewById(R.id.distance_tv);
            logger.debug("distanceTv==" + distanceTv);
            logger.debug("org==" + org);
            distanceTv.setText(getDistanceStr(org.getDistance()));
            // The distance text is set before the view is made INVISIBLE, so it keeps its layout
            // space but is not seen.
            distanceTv.setVisibility(View.INVISIBLE);
            return convertView;
        }
        
        /**
         * 1千米以内显示：米取整
         * 1千米-500千米显示：千米保留2位小数
         * 大于500千米显示：距离很远
         */
        private String getDistanceStr(double distance) {
            // Distance is in metres, and both bounds are strict: exactly 1000 falls to kilometres
            // as 1.00, and exactly 500000 shows as 500.00; for example, 1234.5 gives 1.23.
            if (distance > 500 * 1000) {
                return getString(R.string.distance_very_far);
            } else if (distance < 1000) { // 1千米以内
                return getString(R.string.distance_meter, mDecimalFormat.format(distance));
            } else {
                return getString(R.string.distance_kilometer, mDecimalFormat2.format(distance / 1000));
            }
        }
        
    }
    
    /**
     * Passes the clicked row's hospital, read from the row view's tag, to the parent
     * FirstPageFragment; with any other parent, or none, the click does nothing.
     */
    private class ChooseOrgListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (getParentFragment() instanceof FirstPageFragment) {
                FirstPageFragment firstPageFragment = (FirstPageFragment) getParentFragment();
                firstPageFragment.homeHospital((MedicalOrg) view.getTag());
            }
        }
    }
    
    /**
     * 交给父级 FirstPageFragment 展示传入的医院
     */
    public void switchToFirstPage(MedicalOrg medicalOrg) {
        // Does the same hand-off as a row click, but with a hospital supplied by the caller;
        // without a FirstPageFragment parent it does nothing.
        if (getParentFragment() instanceof FirstPageFragment) {
            FirstPageFragment firstPageFragment = (FirstPageFragment) getParentFragment();
            firstPageFragment.homeHospital(medicalOrg);
        }
    }

}
