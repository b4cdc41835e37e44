/*
 * Shows the hospitals the current user follows in a paged list with pull-to-refresh and
 * pull-to-load-more. onViewCreated sets up the list, adapter and image options, then calls
 * onRefresh. onRefresh and onLoadMore post the user's access key with start and limit paging
 * values. A JsonResponseListener, whose cookie marks refresh or load-more, turns the returned
 * "rows" into MedicalOrg items: a refresh replaces the list and resets mStart, while load-more
 * appends and advances it. Tapping a row opens the hospital screen with the org stored in that
 * row's view tag.
 */
package com.sydanix.mobilehealth.ui.org;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.main.HospitalMainTabWrapActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FocusHospitalFragment extends Fragment implements XListView.IXListViewListener {
    private UserInfo mUserInfo;
    private static final Log logger = LogFactory.getLog(FocusHospitalFragment.class);

    /**
     * Used only by getDistanceStr: this pattern rounds metre distances to whole numbers, for
     * example 734.6 becomes "735".
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("0");
    /**
     * Formats kilometre distances to two decimals, for example 2567 metres becomes 2.567 and then
     * "2.57".
     */
    private DecimalFormat mDecimalFormat2 = new DecimalFormat("0.00");
    private static final String PARAM_START = "start";
    private static final String PARAM_LIMIT = "limit";

    private static final int DEFAULT_LIMIT = 20;
    private static final int DEFAULT_START = 0;
    /**
     * Page size sent with every request; a refresh also compares the server total against it to
     * decide whether more pages exist.
     */
    private int mLimit = DEFAULT_LIMIT;
    /**
     * Offset of the next page to request. A refresh resets it to zero, and each successful
     * response advances it by the number of rows received.
     */
    private int mStart = DEFAULT_START;

    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private DisplayImageOptions mDisplayImageOptions;

    private XListView mXListView;
    private LoadingView mLoadingView;

    private Adapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xlistview_default, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Rows with an empty cover URI, or whose cover fails to load, show the default hospital
        // image. Covers are cached on disk and drawn with corners rounded by 10.
        mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.default_hsp_img)
                .showImageOnFail(R.mipmap.default_hsp_img).cacheOnDisc().displayer(new RoundedBitmapDisplayer(10))
                .build();
        mXListView = (XListView) view.findViewById(android.R.id.list);
        mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);

        // While the adapter has no items, the list shows the LoadingView in its place, so loading,
        // empty and error states appear there.
        mXListView.setEmptyView(mLoadingView);
        mXListView.setOnItemClickListener(new ChooseOrgListener());

        mAdapter = new Adapter(getActivity());
        mXListView.setXListViewListener(this);
        mXListView.setPullLoadEnable(true);
        mXListView.setPullRefreshEnable(true);
        mXListView.setAdapter(mAdapter);

        // Must be assigned before the onRefresh call below, because both request methods read the
        // access key from it.
        mUserInfo = UserInfo.getUserInfo(getActivity());

        // When a load has failed, tapping the LoadingView retries the first page.
        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
            @Override
            public void onClick() {
                onRefresh();
            }
        });
        // Starts the first page load as soon as the view exists.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("accessKey", mUserInfo.getAccessKey());
        // Resets the offset before it goes into the params, so a refresh always asks for the first
        // page, even after earlier load-more calls.
        mStart = DEFAULT_START;
        params.put(PARAM_START, "" + mStart);
        params.put(PARAM_LIMIT, "" + mLimit);
        // The cookie true tells the shared listener that the response replaces the list rather
        // than extending it.
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_MY_FOCUS_HOSPITAL, params,
                new JsonResponseListener(true)));
    }

    @Override
    public void onLoadMore() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("accessKey", mUserInfo.getAccessKey());
        // Sends the offset left by the last successful response. mStart is not changed here;
        // onSuccess advances it.
        params.put(PARAM_START, "" + mStart);
        params.put(PARAM_LIMIT, "" + mLimit);
        // The cookie false makes onSuccess append the rows and advance mStart.
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_MY_FOCUS_HOSPITAL, params,
                new JsonResponseListener(false)));
    }

    /**
     * The Boolean cookie chooses between the refresh and load-more paths in onSuccess.
     */
    private class JsonResponseListener extends BasicResponseListener<JSONObject> {
        public JsonResponseListener(Object cookie) {
            super(cookie);
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onFinish() {
            mXListView.stopAll();
        }

        @Override
        public void onError(NetroidError error) {
            // The LoadingView shows state 3 for a failed request, state 2 for a response that
            // cannot be parsed, and state 1 for a refresh that finds nothing.
            mLoadingView.setLoadingState(3);
        }

        @Override
        public void onSuccess(JSONObject response) {
            boolean isRefresh = false;
            // A null cookie is treated as load-more, so the list is appended rather than replaced.
            if (getCookie() != null) {
                isRefresh = (Boolean) getCookie();
            }

            try {
                int total = response.getInt("total");
                if (total > 0) {
                    if (isRefresh) {
                        // If the server's total fits in one page, there is nothing more to load.
                        // For example, total 15 with limit 20 turns load-more off, and total 45
                        // turns it on.
                        if (total <= mLimit) {
                            mXListView.setPullLoadEnable(false);
                        } else {
                            mXListView.setPullLoadEnable(true);
                        }
                        JSONArray jsonArray = response.getJSONArray("rows");
                        // Sets the offset to the number of rows actually returned, for example 20,
                        // so the next load-more starts after them.
                        mStart = jsonArray.length();
                        List<MedicalOrg> orgs = new ArrayList<MedicalOrg>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // A missing key or wrong type throws JSONException, which the catch
                            // block below turns into state 2. Rows are collected in a local list,
                            // so the adapter is left unchanged if parsing fails partway.
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            MedicalOrg org = new MedicalOrg();
                            org.setOrgId(obj.getString("opId"));
                            org.setName(obj.getString("name"));
                            org.setOrgGrade(obj.getString("gradeName"));
                            org.setFirstCover(obj.getString("covers"));
                            org.setOrgGradeDesc("" + obj.getString("level"));
                            org.setDistance(obj.getDouble("distance"));
                            org.setDoctorCount(obj.getInt("doctorCount"));
                            org.setAddress(obj.getString("address"));
                            org.setInfo(obj.getString("info"));
                            org.setCode("" + obj.getString("code"));
                            org.setPhone(obj.getString("phone"));
                            org.setBusLine(obj.getString("busLine"));
                            org.setLon(obj.getDouble("lon"));
                            org.setLan(obj.getDouble("lan"));
                            org.setFocusCount(obj.getInt("focusCount"));
                            org.setMedicareType(obj.getInt("medicareType"));
                            orgs.add(org);
                        }
                        // The old items are swapped for the new ones between the invalidate and
                        // change notifications.
                        mAdapter.notifyDataSetInvalidated();
                        mAdapter.getItems().clear();
                        mAdapter.getItems().addAll(orgs);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        JSONArray jsonArray = response.getJSONArray("rows");
                        // Advances the offset and stops load-more once every row is fetched. For
                        // example, mStart 20 plus 20 rows gives 40, which is below a total of 45;
                        // the next 5 rows reach 45, which turns load-more off.
                        mStart += jsonArray.length();
                        if (mStart >= total) {
                            mXListView.setPullLoadEnable(false);
                        }

                        List<MedicalOrg> orgs = new ArrayList<MedicalOrg>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            MedicalOrg org = new MedicalOrg();
                            org.setOrgId(obj.getString("opId"));
                            org.setName(obj.getString("name"));
                            org.setOrgGrade(obj.getString("gradeName"));
                            org.setFirstCover(obj.getString("covers"));
                            org.setOrgGradeDesc("" + obj.getString("level"));
                            org.setDistance(obj.getDouble("distance"));
                            org.setDoctorCount(obj.getInt("doctorCount"));
                            org.setAddress(obj.getString("address"));
                            org.setInfo(obj.getString("info"));
                            org.setCode("" + obj.getString("code"));
                            org.setPhone(obj.getString("phone"));
                            org.setBusLine(obj.getString("busLine"));
                            org.setLon(obj.getDouble("lon"));
                            org.setLan(obj.getDouble("lan"));
                            org.setFocusCount(obj.getInt("focusCount"));
                            org.setMedicareType(obj.getInt("medicareType"));
                            orgs.add(org);
                        }
                        mAdapter.notifyDataSetInvalidated();
                        mAdapter.getItems().addAll(orgs);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    // An empty total on refresh clears the list so the empty view shows state 1.
                    // On load-more, an empty total leaves everything as it is.
                    if (isRefresh) {
                        mAdapter.notifyDataSetInvalidated();
                        mAdapter.getItems().clear();
                        mAdapter.notifyDataSetChanged();
                        mLoadingView.setLoadingState(1);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mLoadingView.setLoadingState(2);
            }
        }
    }

    /**
     * Holds the MedicalOrg items that the response listener fills through getItems.
     */
    private class Adapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private List<MedicalOrg> mItems;

        public Adapter(Context context) {
            this(context, new ArrayList<MedicalOrg>());
        }

        public Adapter(Context context, List<MedicalOrg> items) {
            mLayoutInflater = LayoutInflater.from(context);
            mItems = items;
        }

        /**
         * Creates the list if it is null, so callers can always clear or add to it. getCount and
         * getItem read mItems directly and depend on a constructor having set it.
         */
        public List<MedicalOrg> getItems() {
            if (mItems == null) {
                mItems = new ArrayList<MedicalOrg>();
            }
            return mItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public MedicalOrg getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id; the items have no id of their own here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and looks up the child views only for a new row. Recycled rows reuse the
            // holder stored under the R.id.holder tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_medical_org, parent, false);
                holder = new ViewHolder();
                holder.iconIV = (ImageView) convertView.findViewById(R.id.icon);
                holder.orgNameTv = (TextView) convertView.findViewById(R.id.tv_org_name);
                holder.orgGradeTv = (TextView) convertView.findViewById(R.id.grade_tv);
                holder.doctorCountTv = (TextView) convertView.findViewById(R.id.doctor_count_tv);
                holder.distanceTv = (TextView) convertView.findViewById(R.id.distance_tv);
                convertView.setTag(R.id.holder, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.holder);
            }
            MedicalOrg org = getItem(position);
            // Stores the bound item under R.id.data on every bind. This keeps a recycled view's
            // tag current, so ChooseOrgListener opens the org the row now shows.
            convertView.setTag(R.id.data, org);

            mImageLoader.displayImage(org.getFirstCover(), holder.iconIV, mDisplayImageOptions);
            holder.orgNameTv.setText(org.getName());
            // TextUtils.isEmpty also covers null, so a missing grade hides the field and does not
            // show empty text.
            if (!TextUtils.isEmpty(org.getOrgGrade())) {
                holder.orgGradeTv.setText(org.getOrgGrade());
                holder.orgGradeTv.setVisibility(View.VISIBLE);
            } else {
                holder.orgGradeTv.setVisibility(View.GONE);
            }
            // Fills the R.string.doctor_count format string with the org's doctor count.
            holder.doctorCountTv.setText(getString(R.string.doctor_count, org.getDoctorCount()));
            holder.distanceTv.setText(getDistanceStr(org.getDistance()));
            return convertView;
        }

        private class ViewHolder {
            private ImageView iconIV;
            private TextView orgNameTv;
            private TextView orgGradeTv;
            private TextView doctorCountTv;
            private TextView distanceTv;
        }
    }

    /**
     * Chooses the text by distance in metres. Values above 500000 show the very-far string. Values
     * below 1000 show metres, for example 734.6 shows "735". Anything else shows kilometres, for
     * example 2567 shows "2.57".
     */
    private String getDistanceStr(double distance) {
        return distance > 500000 ? getString(R.string.distance_very_far) : distance < 1000 ? getString(
                R.string.distance_meter, mDecimalFormat.format(distance)) : getString(R.string.distance_kilometer,
                mDecimalFormat2.format(distance / 1000));
    }

    private class ChooseOrgListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), HospitalMainTabWrapActivity.class);
            // Reads the org from the tag that getView set on the clicked row, not from the
            // position argument.
            MedicalOrg org = (MedicalOrg) view.getTag(R.id.data);
            logger.debug("view===" + view);
            logger.debug("view==tag=" + org);
            // putExtra accepts this object only because MedicalOrg is Serializable or Parcelable.
            intent.putExtra("org", org);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPageEnd in onPause, using the same page name, so the analytics agent
        // records the time spent on this screen.
        MobclickAgent.onPageStart("FocusHospitalFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FocusHospitalFragment");
    }
}
