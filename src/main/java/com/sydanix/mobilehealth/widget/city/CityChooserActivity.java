/*
 * Lets the user pick a city and hands it back to the caller as the "data" extra with RESULT_OK,
 * after recording it as a recent choice. One ListView shows four fixed header rows (location,
 * recent, hot, all) followed by every city sorted by the first letter of its pinyin. Typing in the
 * search box runs a Filter whose results replace the list's adapter, and clearing the box restores
 * the grouped adapter. A location client started in initView writes mLocateProcess and
 * mCurrentCity, and the first list row reads them each time it is redrawn. A side letter bar jumps
 * through the list using alphaIndexer, which the main adapter's constructor fills, and briefly
 * shows the touched letter in an overlay.
 */
package com.sydanix.mobilehealth.widget.city;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CityChooserActivity extends Activity {
    private ListView mCityListView;
    private CityLetterListView mCityLetterListView;
    private TextView mBackTv;
    private TextView mOverlayTv;
    private OverlayThread mOverlayThread;
    private LoadingView mLoadingView;
    private EditText mSearchEt;
    private CityListAdapter mCityAdapter;
    private SearchCityListAdapter mSearchCityListAdapter;
    // 热门城市缓存
    private List<City> mHotCitys = new ArrayList<City>();
    // 最近选择缓存
    private List<City> mHisCitys = new ArrayList<City>();
    /** 存放所有的城市数据(包括推荐，最近)，用于展示ListView */
    private List<City> mAllCitys = new ArrayList<City>();
    /**
     * Created in initView on the UI thread; used only to schedule OverlayThread so the letter
     * overlay hides itself after a delay.
     */
    private Handler mHandler;
    // 首字母缓存Map
    private Map<String, Integer> alphaIndexer = new HashMap<String, Integer>();
    // 当前定位城市
    private City mCurrentCity;

    // 缓存
    private SharedPreferences mSharedPreferences;
    private static final String PREF_NAME = "mh_city_chooser_pref";

    private static final Log logger = LogFactory.getLog(CityChooserActivity.class);

    // 搜索过滤器
    private SearchCityFilter mSearchCityFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.abc_city_chooser);
        setTitle("切换城市");

        initView();
    }

    /**
     * Order matters here: initHotCity, initHisCity and initAllCity must fill their lists before
     * CityListAdapter is built, because its constructor indexes mAllCitys into alphaIndexer once.
     * initAllCity also creates mSearchCityFilter, which the search watcher needs before the user
     * types. The location client starts last, after the adapter its listener reinstalls exists.
     */
    private void initView() {
        mSharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mHandler = new Handler();
        mOverlayThread = new OverlayThread();

        mBackTv = (TextView) findViewById(R.id.back_tv);
        mBackTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSearchEt = (EditText) findViewById(R.id.search_et);
        mSearchEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text restores the grouped adapter and the letter bar. Any other text hides
                // the bar, because alphaIndexer positions refer to the full list and not to search
                // results. filter() runs asynchronously, and publishResults swaps in the search
                // adapter later.
                if (TextUtils.isEmpty(s)) {
                    mCityLetterListView.setVisibility(View.VISIBLE);
                    mCityListView.setAdapter(mCityAdapter);
                }
                else {
                    mCityLetterListView.setVisibility(View.GONE);
                    mSearchCityFilter.filter(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mCityListView = (ListView) findViewById(R.id.city_list);
        mCityLetterListView = (CityLetterListView) findViewById(R.id.city_letter_list_view);
        mCityLetterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());

        mOverlayTv = (TextView) findViewById(R.id.overlay);
        mCityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Adapter adapter = parent.getAdapter();
                if (adapter instanceof CityListAdapter) {
                    // Positions 0 to 3 are the header rows, which handle taps on their own inner
                    // views. A city row's position maps straight into mAllCitys because the
                    // adapter is backed by that same list.
                    if(position < 4){
                        return;
                    }
                    City city = mAllCitys.get(position);
                    Toast.makeText(getApplicationContext(), city.getName(), Toast.LENGTH_SHORT).show();
                    City.updateRecentCity(CityChooserActivity.this, city);
                    Intent intent = new Intent();
                    intent.putExtra("data", city);
                    setResult(RESULT_OK, intent);
                    finish();

                } else if (adapter instanceof SearchCityListAdapter) {

                    SearchCityListAdapter searchCityAdapter = (SearchCityListAdapter) adapter;
                    // Here the position indexes the latest search result list, not mAllCitys.
                    City city = searchCityAdapter.getItem(position);
                    Toast.makeText(getApplicationContext(), city.getName(), Toast.LENGTH_SHORT).show();
                    City.updateRecentCity(CityChooserActivity.this, city);
                    Intent intent = new Intent();
                    intent.putExtra("data", city);
                    setResult(RESULT_OK, intent);
                    finish();

                }

            }
        });
        // The LoadingView serves as the list's empty view, so it appears whenever the current
        // adapter has no rows, such as a search with no matches. The full list is never empty
        // because initAllCity always adds four header rows.
        mLoadingView = (LoadingView) findViewById(android.R.id.empty);
        mLoadingView.setLoadingState(1);
        mCityListView.setEmptyView(mLoadingView);

        // 热门、最近及全部城市
        initHotCity();
        initHisCity();
        initAllCity();
        mCityAdapter = new CityListAdapter(this, mAllCitys, mHotCitys, mHisCitys);
        mCityListView.setAdapter(mCityAdapter);
        mSearchCityListAdapter = new SearchCityListAdapter(this);

        // Get location by Baidu
        mLocationClient = new LocationClient(this);
        // The listener is registered before start() so the first location callback is not missed.
        mLocationClient.registerLocationListener(new MyLocationListenner());

        LocationClientOption option = new LocationClientOption();

        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        // Asks for a new fix every 1000 ms. The listener acts only on the first callback after
        // isNeedFresh is set and ignores the rest.
        option.setScanSpan(1000);
        // Address data is requested so that each location carries a city name and city code, both
        // of which the listener reads.
        option.setIsNeedAddress(true);

        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }

    /**
     * Locating state shared by the listener and the first list row. It begins at LOCATING, the
     * listener moves it to SUCCESS or FAIL, and tapping the retry text moves it from FAIL back to
     * LOCATING.
     */
    private static final int LOCATE_PROCESS_LOCATING = 1;
    private static final int LOCATE_PROCESS_SUCCESS = 2;
    private static final int LOCATE_PROCESS_FAIL = 3;
    private int mLocateProcess = LOCATE_PROCESS_LOCATING;
    private LocationClient mLocationClient;
    /**
     * One-shot gate. While true, the next location callback is taken; the listener clears it, and
     * the retry tap sets it again.
     */
    private boolean isNeedFresh = true;

    /**
     * On the first callback after isNeedFresh is set, a null city name means FAIL. Otherwise the
     * city is looked up by its code through City.getCity, and a null lookup (a city missing from
     * local data) also gives FAIL. Setting the adapter again makes the list rebuild row 0 with the
     * new state.
     */
    private class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            logger.debug("定位城市：city=" + location.getCity());
            if (isNeedFresh) {
                isNeedFresh = false;
                if (location.getCity() == null) {
                    mLocateProcess = LOCATE_PROCESS_FAIL;
                }
                else {
                    mCurrentCity = City.getCity(CityChooserActivity.this, location.getCityCode());
                    if (mCurrentCity == null) {
                        logger.error("数据库城市数据不全");
                        mLocateProcess = LOCATE_PROCESS_FAIL;
                    }
                    else {
                        mLocateProcess = LOCATE_PROCESS_SUCCESS;
                    }
                }
                mCityListView.setAdapter(mCityAdapter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stopping the client first keeps further location callbacks from touching views of a
        // finished activity.
        mLocationClient.stop();
        super.onDestroy();
    }

    /**
     * Orders cities by the first character of their pinyin only. Cities sharing a letter, such as
     * "beijing" and "baoding", compare as 0, and Collections.sort is stable, so they keep the
     * order in which City.getAllCitys returned them.
     */
    private Comparator<City> comparator = new Comparator<City>() {

        @Override
        public int compare(City lhs, City rhs) {
            String left = lhs.getPinyi().substring(0, 1);
            String right = rhs.getPinyi().substring(0, 1);
            int flag = left.compareTo(right);
            if (flag == 0) {
                return left.compareTo(right);
            }
            else {
                return flag;
            }
        }
    };

    /**
     * The four placeholder rows come first, so positions 0 to 3 match the header view types. Their
     * pinyin values "0" to "3" make getAlpha return the matching header labels. The filter gets
     * only the sorted real cities, so headers never show up in search results.
     */
    private void initAllCity() {
        // 创建固定项
        City locateCity = new City("定位", "0");
        mAllCitys.add(locateCity);
        City recentCity = new City("最近", "1");
        mAllCitys.add(recentCity);
        City hotCity = new City("热门", "2");
        mAllCitys.add(hotCity);
        City allCity = new City("全部", "3");
        mAllCitys.add(allCity);

        List<City> cityLists = City.getAllCitys(this);
        Collections.sort(cityLists, comparator);

        mSearchCityFilter = new SearchCityFilter(cityLists);

        mAllCitys.addAll(cityLists);
    }

    // 热门城市，写死
    private void initHotCity() {
        // Fixed list of hot cities. Insertion order here is the order they appear in the hot grid.
        City cs = new City("上海", "2", "310000");
        mHotCitys.add(cs);
        City bj = new City("北京", "2", "110000");
        mHotCitys.add(bj);
        City gz = new City("广州", "2", "440100");
        mHotCitys.add(gz);
        City sz = new City("深圳", "2", "440300");
        mHotCitys.add(sz);
        City wh = new City("武汉", "2", "420100");
        mHotCitys.add(wh);
        City tj = new City("天津", "2", "120000");
        mHotCitys.add(tj);
        City xa = new City("西安", "2", "610100");
        mHotCitys.add(xa);
        City nj = new City("南京", "2", "320100");
        mHotCitys.add(nj);
        City hz = new City("杭州", "2", "330100");
        mHotCitys.add(hz);
        City cd = new City("成都", "2", "510100");
        mHotCitys.add(cd);
        City cq = new City("重庆", "2", "500000");
        mHotCitys.add(cq);
    }

    /**
     * Clears before refilling so a repeat call does not duplicate entries. The list is refilled in
     * place rather than replaced because CityListAdapter and the recent-city grid keep a reference
     * to this same object.
     */
    private void initHisCity() {
        mHisCitys.clear();
        mHisCitys.addAll(City.getRecentCity(this));
    }

    // 这个Adapter只针对热门城市的GridView
    private class HotCityAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private List<City> mHotCitys;

        /**
         * Keeps the caller's list by reference, so its contents are read at each layout pass.
         */
        public HotCityAdapter(Context context, List<City> hotCitys) {
            this.mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
            this.mHotCitys = hotCitys;
        }

        @Override
        public int getCount() {
            return mHotCitys.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row each time without reusing convertView; the grid holds only the
            // short hot list.
            convertView = mLayoutInflater.inflate(R.layout.abc_city_chooser_item_city, null);
            TextView tv = (TextView) convertView.findViewById(R.id.city);
            tv.setText(mHotCitys.get(position).getName());
            return convertView;
        }

    }

    // 这个Adapter只针对最近访问城市的GridView
    private class HisCityAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private List<City> hotCitys;

        /**
         * Shares mHisCitys by reference, so the grid shows whatever that list holds when it is
         * laid out.
         */
        public HisCityAdapter(Context context, List<City> hotCitys) {
            this.mContext = context;
            this.mLayoutInflater = LayoutInflater.from(context);
            this.hotCitys = hotCitys;
        }

        @Override
        public int getCount() {
            return hotCitys.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = mLayoutInflater.inflate(R.layout.abc_city_chooser_item_city, null);
            TextView tv = (TextView) convertView.findViewById(R.id.city);
            tv.setText(hotCitys.get(position).getName());
            return convertView;
        }
    }

    /**
     * Backs the main list with mAllCitys: four header rows, each with its own layout, then one
     * reusable row type for cities.
     */
    public class CityListAdapter extends BaseAdapter {
        private Context mContext;
        private List<City> mHotCitys;
        private List<City> mHisCitys;
        private LayoutInflater mLayoutInflater;
        /**
         * Four header types plus one type shared by every city row; this must match the range
         * getItemViewType returns.
         */
        final int VIEW_TYPE = 5;
        private List<City> mAllCitys;

        public CityListAdapter(Context context, List<City> allCitys, List<City> hotCitys, List<City> hisCitys) {
            mLayoutInflater = LayoutInflater.from(context);
            mAllCitys = allCitys;
            mContext = context;
            mHotCitys = hotCitys;
            mHisCitys = hisCitys;
            // Records the first position of each section key. For [定位, 最近, 热门, 全部, anqing, anshan,
            // beijing] this gives 定位→0, 最近→1, 热门→2, 全部→3, A→4, B→6. Position 0 is compared against
            // " ", which getAlpha never returns, so position 0 is always recorded.
            for (int i = 0; i < mAllCitys.size(); i++) {
                String currentStr = getAlpha(mAllCitys.get(i).getPinyi());
                String previewStr = (i - 1) >= 0 ? getAlpha(mAllCitys.get(i - 1).getPinyi()) : " ";
                if (!previewStr.equals(currentStr)) {
                    String name = getAlpha(mAllCitys.get(i).getPinyi());
                    alphaIndexer.put(name, i);
                }
            }
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 0 to 3 get their own type, and every position from 4 on gets type 4. For
            // example, position 2 is the hot grid and position 57 is a city row.
            return position >= 4 ? 4 : position;
        }

        @Override
        public int getCount() {
            return mAllCitys.size();
        }

        @Override
        public Object getItem(int position) {
            return mAllCitys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Header rows are inflated fresh on every call, so they always reflect the current locate
         * state and recent list. Only type 4 reuses convertView through its ViewHolder, and the
         * ListView passes back only views of the same type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int viewType = getItemViewType(position);
            // 当前定位的城市
            if (viewType == 0) {
                convertView = mLayoutInflater.inflate(R.layout.abc_city_chooser_item_first_location, null);
                TextView locateHint = (TextView) convertView.findViewById(R.id.locateHint);
                final TextView cityTv = (TextView) convertView.findViewById(R.id.lng_city);
                cityTv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // On SUCCESS, the located city stored in the tag is returned. On FAIL,
                        // this becomes a retry: the state is set to LOCATING, the adapter is
                        // reinstalled to redraw row 0 with the spinner, and the client is
                        // restarted. A tap while LOCATING does nothing.
                        if (mLocateProcess == LOCATE_PROCESS_SUCCESS) {
                            City city = (City) cityTv.getTag();

                            Toast.makeText(getApplicationContext(), city.getName(), Toast.LENGTH_SHORT).show();
                            City.updateRecentCity(CityChooserActivity.this, city);
                            Intent intent = new Intent();
                            intent.putExtra("data", city);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        else if (mLocateProcess == LOCATE_PROCESS_FAIL) {
                            mLocateProcess = LOCATE_PROCESS_LOCATING;
                            mCityListView.setAdapter(mCityAdapter);
                            mCityAdapter.notifyDataSetChanged();

                            // isNeedFresh must be true before start() so the next callback is
                            // accepted. mCurrentCity is cleared so a stale city is not shown.
                            mLocationClient.stop();
                            isNeedFresh = true;
                            mCurrentCity = null;
                            mLocationClient.start();

                        }
                    }
                });

                ProgressBar pbLocate = (ProgressBar) convertView.findViewById(R.id.pbLocate);
                // Row 0's look for each state: a spinner while locating, the city name on success,
                // and a retry prompt on failure.
                if (mLocateProcess == LOCATE_PROCESS_LOCATING) {
                    locateHint.setText("正在定位");
                    cityTv.setVisibility(View.GONE);
                    pbLocate.setVisibility(View.VISIBLE);
                }
                else if (mLocateProcess == LOCATE_PROCESS_SUCCESS) {
                    locateHint.setText("当前定位城市");
                    cityTv.setVisibility(View.VISIBLE);
                    cityTv.setText(mCurrentCity.getName());
                    cityTv.setTag(mCurrentCity);

                    // The client is stopped once a city is shown. This runs every time row 0 is
                    // drawn in SUCCESS state.
                    mLocationClient.stop();
                    pbLocate.setVisibility(View.GONE);
                }
                else if (mLocateProcess == LOCATE_PROCESS_FAIL) {
                    locateHint.setText("未定位到城市,请选择");
                    cityTv.setVisibility(View.VISIBLE);
                    cityTv.setText("重新选择");
                    pbLocate.setVisibility(View.GONE);
                }

            }
            // 最近访问城市
            else if (viewType == 1) {
                // The recent and hot rows share one layout; only the grid adapter, the click
                // source list and the hint text differ.
                convertView = mLayoutInflater.inflate(R.layout.abc_city_chooser_item_recent_city, null);
                GridView rencentCityGv = (GridView) convertView.findViewById(R.id.recent_city);
                rencentCityGv.setAdapter(new HisCityAdapter(mContext, mHisCitys));
                rencentCityGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A grid position indexes the same list the grid's adapter displays.
                        City city = mHisCitys.get(position);
                        Toast.makeText(getApplicationContext(), city.getName(), Toast.LENGTH_SHORT).show();
                        City.updateRecentCity(CityChooserActivity.this, city);
                        Intent intent = new Intent();
                        intent.putExtra("data", city);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                TextView recentHint = (TextView) convertView.findViewById(R.id.recentHint);
                recentHint.setText("最近访问的城市");
            }
            // 热门
            else if (viewType == 2) {
                convertView = mLayoutInflater.inflate(R.layout.abc_city_chooser_item_recent_city, null);
                GridView hotCityGv = (GridView) convertView.findViewById(R.id.recent_city);
                hotCityGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        City city = mHotCitys.get(position);
                        Toast.makeText(getApplicationContext(), city.getName(), Toast.LENGTH_SHORT).show();
                        City.updateRecentCity(CityChooserActivity.this, city);
                        Intent intent = new Intent();
                        intent.putExtra("data", city);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                hotCityGv.setAdapter(new HotCityAdapter(mContext, mHotCitys));
                TextView recentHint = (TextView) convertView.findViewById(R.id.recentHint);
                recentHint.setText("热门城市");

            }
            // 全部
            else if (viewType == 3) {
                // The "all" row is a fixed label with no data bound to it.
                convertView = mLayoutInflater.inflate(R.layout.abc_city_chooser_item_total, null);
            }
            // 开始填充所以城市
            else {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.abc_city_chooser_item, null);
                    holder = new ViewHolder();
                    holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    convertView.setTag(holder);
                }
                else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // A letter header appears only on the first city of each letter, the same rule the
                // constructor uses for alphaIndexer. At position 4 (anqing) the previous row is
                // 全部, so "A" shows; at position 5 (anshan) the keys match, so it is hidden. The
                // explicit GONE keeps a recycled row from showing an old letter.
                if (position >= 1) {
                    holder.name.setText(mAllCitys.get(position).getName());
                    String currentStr = getAlpha(mAllCitys.get(position).getPinyi());
                    String previewStr = (position - 1) >= 0 ? getAlpha(mAllCitys.get(position - 1).getPinyi()) : " ";
                    if (!previewStr.equals(currentStr)) {
                        holder.alpha.setVisibility(View.VISIBLE);
                        holder.alpha.setText(currentStr);
                    }
                    else {
                        holder.alpha.setVisibility(View.GONE);
                    }
                }

            }

            return convertView;
        }

        private class ViewHolder {
            TextView alpha;
            TextView name;
        }
    }

    /**
     * Lists the latest search results. New data appears because publishResults sets this adapter
     * on the ListView again after updateData.
     */
    private class SearchCityListAdapter extends BaseAdapter {
        private List<City> mSearchCitys = new ArrayList<City>();
        private LayoutInflater mLayoutInflater;

        public SearchCityListAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mSearchCitys.size();
        }

        /**
         * Replaces the list reference with the filter's new result list.
         */
        public void updateData(List<City> citys) {
            this.mSearchCitys = citys;
        }

        @Override
        public City getItem(int position) {
            return mSearchCitys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.abc_city_chooser_item, null);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.name.setText(mSearchCitys.get(position).getName());
            return convertView;
        }

        class ViewHolder {
            TextView name;
        }
    }

    /**
     * Returns the section key for a pinyin string. Null or blank input gives "#". An ASCII first
     * letter, after trimming, gives that letter in upper case: "  xian" becomes "X". The header
     * values "0" to "3" give their labels. Anything else gives "#". The header check uses the
     * untrimmed string, so " 0" gives "#".
     */
    private String getAlpha(String pinyi) {

        String tempStr;
        // 获取拼音的首字符
        if (pinyi == null) {
            tempStr = "#";
        }
        else if (pinyi.trim().length() == 0) {
            tempStr = "#";
        }
        else {
            String str = pinyi.trim().substring(0, 1);
            char s = str.charAt(0);
            Pattern pattern = Pattern.compile("^[A-Za-z]+$");
            if (pattern.matcher(s + "").matches()) {
                tempStr = (s + "").toUpperCase();
            }
            else {
                tempStr = pinyi.equals("0") ? "定位" : pinyi.equals("1") ? "最近" : pinyi.equals("2") ? "热门" : pinyi
                        .equals("3") ? "全部" : "#";
            }
        }
        return tempStr;
    }

    /**
     * A plain Runnable posted on mHandler, so it runs on the UI thread and hides the letter
     * overlay.
     */
    private class OverlayThread implements Runnable {
        @Override
        public void run() {
            mOverlayTv.setVisibility(View.GONE);
        }
    }

    /**
     * Letters with no entry in alphaIndexer are ignored, so touching a letter no city starts with
     * does not move the list.
     */
    private class LetterListViewListener implements CityLetterListView.OnTouchingLetterChangedListener {
        @Override
        public void onTouchingLetterChanged(String letter) {
            if (alphaIndexer.get(letter) != null) {
                int position = alphaIndexer.get(letter);
                mCityListView.setSelection(position);
                mOverlayTv.setText(letter);
                mOverlayTv.setVisibility(View.VISIBLE);

                // 需要先移除，不然mHandler里面有多个mOverlayThread,
                // 第一个mOverlayThread开始计时隐藏mOverlayTextView时，点击第二个，第二个会直接被消失掉
                mHandler.removeCallbacks(mOverlayThread);
                // After each new touch, the overlay stays visible for a full 1000 ms.
                mHandler.postDelayed(mOverlayThread, 1000);
            }
        }
    }

    /**
     * Searches the sorted real cities passed in by initAllCity. Following Filter's contract,
     * performFiltering runs on a worker thread and publishResults on the UI thread.
     */
    private class SearchCityFilter extends Filter {
        private FilterResults mFilterResults = new FilterResults();
        private List<City> mResultCitys = new ArrayList<City>();
        private List<City> mAllCitys;

        public SearchCityFilter(List<City> allCitys) {
            mAllCitys = allCitys;
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // A new FilterResults and result list are built on every call, so the list the search
            // adapter holds is never changed after it is published.
            mFilterResults = new FilterResults();
            mResultCitys = new ArrayList<City>();
            mFilterResults.values = mResultCitys;
            // A city matches if its name contains the query anywhere or its pinyin starts with the
            // query, ignoring case. For example, "北" and "BEI" both match beijing, but "jing"
            // matches it only through a name containing that text. Results keep the sorted order.
            for (City c : mAllCitys) {
                // 优先搜中文
                if (c.getName().contains(charSequence)) {
                    mResultCitys.add(c);
                }
                else if (c.getPinyi().toUpperCase().startsWith(charSequence.toString().toUpperCase())) {
                    mResultCitys.add(c);
                }
            }

            return mFilterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // Casts back the list set in performFiltering. Setting the search adapter on the
            // ListView replaces the grouped list and makes it re-read the results.
            mSearchCityListAdapter.updateData((List<City>) results.values);
            mCityListView.setAdapter(mSearchCityListAdapter);
        }
    }
}
