/*
 * Shows the health section: a title that, for a logged-in user, opens a dialog listing relatives
 * fetched from the server, above a tab strip whose four pages live in a ViewPager. initView binds
 * the views, then resetTitle and refreshFragmengs read mUserInfo and mRelativeId to set the title
 * and build the pages. Picking a relative in the dialog stores its id and rebuilds every page with
 * that id, while refreshLog clears the id and rebuilds both title and pages. Activity results are
 * passed down to the child pages.
 */
package com.sydanix.mobilehealth.ui.health;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.UserLogFragment;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.smarttablayout.SmartTabLayout;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItem;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItems;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentStatePagerItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 健康一级Fragment
 */
public class HealthFragment extends Fragment implements UserLogFragment {

    private Log logger = LogFactory.getLog(HealthFragment.class);

    /**
     * Empty view of the dialog's list; it is rebound every time the dialog opens, and the response
     * listener shows, hides and sets its state.
     */
    private LoadingView mLoadingView;

    /**
     * These keys serve as request parameter names and as Bundle or Intent extra keys; RELATIVE_ID
     * is also the JSON field read from each relative in the response.
     */
    public static final String ACCESS_KEY = "accessKey";
    public static final String CUSTOMER_ID = "customerId";
    public static final String REF_CUS_ID = "refCusId";
    public static final String CUS_TYPE = "cusType";
    public static final String RELATIVE_ID = "relativeId";

    private FragmentStatePagerItemAdapter mAdapter;
    private SmartTabLayout mSmartTabLayout;
    private ViewPager mViewPager;
    /**
     * Each row is {icon resource, title string} for one tab; createTabView indexes rows by tab
     * position, so the row order must match the page order in refreshFragmengs.
     */
    private static final int[][] NAV_RES = {
            {R.mipmap.ic_hl_report, R.string.health_nav_examine},
            {R.mipmap.ic_hl_record, R.string.health_nav_record},
            {R.mipmap.ic_hl_prevent, R.string.health_nav_vaccine},
            {R.mipmap.ic_hl_slow, R.string.health_nav_ncds},
    };
    private UserInfo mUserInfo;
    private ImageButton mInfoIb;
    private TextView mTitleTv;
    private ListView mListView;
    /**
     * Replaced by a new adapter on each successful response; the item click reads from this field,
     * so it must be the adapter set on the current list.
     */
    private MyAdapter mRelationAdapter;
    /**
     * The open relative dialog, kept so a pick can dismiss it.
     */
    private AlertDialog mAlertDialog;
    /**
     * Id of the chosen relative, handed to every page and to the patient info screen; it stays
     * null until a pick and is reset to null by refreshLog.
     */
    private String mRelativeId;
    private LinearLayout titleLL;
    private ImageView titleIV;
    /**
     * Built once in initView; resetTitle attaches it only while logged in.
     */
    private View.OnClickListener titleClickListener;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_health, container, false);

        initView(inflater, view);

        return view;
    }

    /**
     * mUserInfo is loaded first because resetTitle reads it. The title listener keeps the inflater
     * so each click can inflate a fresh list layout.
     */
    private void initView(final LayoutInflater inflater, View view) {
        mUserInfo = UserInfo.getUserInfo(view.getContext());
        mRelationAdapter = new MyAdapter(getActivity());
        mTitleTv = (TextView) view.findViewById(R.id.title_tv);
        titleLL = (LinearLayout) view.findViewById(R.id.title_ll);
        titleIV = (ImageView) view.findViewById(R.id.title_iv);
        titleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click inflates a new list, so onRefreshRelation rebinds mListView and
                // mLoadingView to this dialog's views and sends a fresh request.
                View listView = inflater.inflate(R.layout.listview_default, null);
                onRefreshRelation(listView);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("选择亲友");
                builder.setView(listView);
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                mAlertDialog = builder.show();
            }
        };
        resetTitle();
        mInfoIb = (ImageButton) view.findViewById(R.id.info_ib);
        mInfoIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), HealthPatientInfoActivity.class);
                // The extra is null when no relative has been picked.
                intent.putExtra(RELATIVE_ID, mRelativeId);
                startActivity(intent);
            }
        });

        mSmartTabLayout = (SmartTabLayout) view.findViewById(R.id.smart_tab_layout);
        mSmartTabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                View view = inflater.inflate(R.layout.item_health_nav, container, false);
                ImageView iconIv = (ImageView) view.findViewById(R.id.icon_iv);
                TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
                // The position indexes NAV_RES, so the pager must not hold more pages than it has
                // rows.
                iconIv.setImageResource(NAV_RES[position][0]);
                nameTv.setText(NAV_RES[position][1]);
                return view;
            }
        });
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);

        mViewPager.setOffscreenPageLimit(1);

        refreshFragmengs();
    }

    /**
     * All four pages share one Bundle carrying the current mRelativeId, and the adapter uses the
     * child fragment manager so the pages belong to this fragment. setViewPager comes after
     * setAdapter so the tabs are rebuilt from the new adapter.
     */
    private void refreshFragmengs() {
        // Dropping the old adapter first lets the pager destroy the old pages before the new set
        // is attached.
        mViewPager.setAdapter(null);
        FragmentPagerItems pages = new FragmentPagerItems(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString(HealthFragment.RELATIVE_ID, mRelativeId);
        pages.add(FragmentPagerItem.of(getString(NAV_RES[0][1]), HealthReportPageFragment.class, bundle));
        pages.add(FragmentPagerItem.of(getString(NAV_RES[1][1]), HealthRecordPageFragment.class, bundle));
        pages.add(FragmentPagerItem.of(getString(NAV_RES[2][1]), HealthVaccinePageFragment.class, bundle));
        pages.add(FragmentPagerItem.of(getString(NAV_RES[3][1]), HealthNcdsPageFragment.class, bundle));
        mAdapter = new FragmentStatePagerItemAdapter(getChildFragmentManager(), pages);
        mAdapter.notifyDataSetChanged();
        mViewPager.setAdapter(mAdapter);
        mSmartTabLayout.setViewPager(mViewPager);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.debug("HealthFragment onDestroyView...");
    }

    /**
     * The pages open their add/edit screens through getRootFragment(), so the results land here;
     * each is passed on to the live pages, which refresh on their own request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> pages = getChildFragmentManager().getFragments();
        if (pages != null) {
            for (Fragment page : pages) {
                if (page != null) page.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Reloads the user, then rebuilds the title and pages so a login or logout shows at once;
     * mRelativeId is cleared so no earlier pick carries over.
     */
    @Override
    public void refreshLog() {
        mUserInfo = UserInfo.getUserInfo(getActivity());
        mRelativeId = null;
        resetTitle();
        refreshFragmengs();
    }

    private void resetTitle() {
        String title;
        // Login is judged by a non-empty access key. The title prefers the real name and falls
        // back to the nickname when the real name is empty.
        boolean isLogin = !TextUtils.isEmpty(mUserInfo.getAccessKey());
        if (isLogin) {
            if (TextUtils.isEmpty(mUserInfo.getRealName())) {
                title = mUserInfo.getNickname();
            } else {
                title = mUserInfo.getRealName();
            }
        } else {
            title = getString(R.string.title_health);
        }
        mTitleTv.setText(title);
        // While logged out, the arrow is hidden and the click listener removed, so the relative
        // dialog cannot open.
        if (isLogin) {
            titleIV.setVisibility(View.VISIBLE);
            titleLL.setOnClickListener(titleClickListener);
        } else {
            titleIV.setVisibility(View.GONE);
            titleLL.setOnClickListener(null);
        }
    }

    /**
     * Takes the dialog's freshly inflated layout, binds its list and empty view, and posts the
     * relative request with the access key. The retry handler captures the same params map, so a
     * retry sends an identical request.
     */
    public void onRefreshRelation(View view) {
        Map<String, Object> params = new HashMap<>();
        params.put(ACCESS_KEY, mUserInfo.getAccessKey());
        mListView = (ListView) view.findViewById(R.id.list_view);
        mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
        // The loading view stands in for the list whenever the adapter has no rows.
        mListView.setEmptyView(mLoadingView);
        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
            @Override
            public void onClick() {
                Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_RELATIVE_ACCOUNT_WITH_SELF, params, new JsonResponseListener(true)));
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row comes from the current adapter; the title shows the picked name,
                // the id is stored, and refreshFragmengs rebuilds the pages with that id.
                RelativeItem relativeItem = mRelationAdapter.getItem(position);
                mTitleTv.setText(relativeItem.mName);
                mRelativeId = relativeItem.mRelationId;
                mAlertDialog.dismiss();
                refreshFragmengs();
            }
        });

        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_RELATIVE_ACCOUNT_WITH_SELF, params, new JsonResponseListener(true)));
    }

    /**
     * Shows the loading view before the request and hides it afterwards; the true cookie is handed
     * to the base listener.
     */
    private class JsonResponseListener extends BasicResponseListener<JSONObject> {

        public JsonResponseListener(Object cookie) {
            super(cookie);
        }

        @Override
        public void onPreExecute() {
            mLoadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFinish() {
            mLoadingView.setVisibility(View.GONE);
        }

        /**
         * Only a true success flag leads to parsing. Each data element yields its relativeId, name
         * and relationName; a missing key throws JSONException and ends up in state 2.
         */
        @Override
        public void onSuccess(JSONObject response) {
            try {
                boolean success = response.getBoolean("success");
                if (success) {
                    JSONArray dataJsonArray = response.getJSONArray("data");
                    List<RelativeItem> items = new ArrayList<>();
                    int length = dataJsonArray.length();
                    // An empty data array puts the loading view into state 1 rather than setting
                    // an empty adapter; a false success flag puts it into state 2.
                    if (length > 0) {
                        for (int i = 0; i < length; i++) {
                            JSONObject obj = (JSONObject) dataJsonArray.get(i);
                            RelativeItem item = new RelativeItem();
                            item.mRelationId = obj.getString(RELATIVE_ID);
                            item.mName = obj.getString("name");
                            item.mRelativeName = obj.getString("relationName");
                            items.add(item);
                        }
                        // A new adapter replaces the old one, so the item click, which reads
                        // mRelationAdapter, sees these rows.
                        mRelationAdapter = new MyAdapter(getActivity(), items);
                        mListView.setAdapter(mRelationAdapter);
                    } else {
                        mLoadingView.setLoadingState(1);
                    }
                } else {
                    mLoadingView.setLoadingState(2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mLoadingView.setLoadingState(2);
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

    /**
     * One dialog row: the display name, the id stored as mRelativeId on a pick, and the relation
     * label shown beside the name.
     */
    private class RelativeItem {
        private String mName;
        private String mRelationId;
        private String mRelativeName;
    }

    /**
     * List adapter over RelativeItem rows, where each row's id is its position.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        private List<RelativeItem> mItems;

        /**
         * Starts with an empty list, so the dialog shows its empty view until a response arrives.
         */
        public MyAdapter(Context context) {
            this(context, new ArrayList<RelativeItem>());
        }

        public MyAdapter(Context context, List<RelativeItem> items) {
            this.mLayoutInflater = LayoutInflater.from(context);
            this.mItems = items;
        }

        /**
         * Creates the list on demand, so this getter never returns null.
         */
        public List<RelativeItem> getItems() {
            if (mItems == null) {
                mItems = new ArrayList<>();
            }
            return mItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public RelativeItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_select_relative_list, parent, false);
                holder = new ViewHolder();
                holder.nameTV = (TextView) convertView.findViewById(R.id.name_tv);
                holder.relationTV = (TextView) convertView.findViewById(R.id.relation_tv);
                convertView.setTag(R.id.holder, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.holder);
            }
            RelativeItem relative = mItems.get(position);
            holder.nameTV.setText(relative.mName);
            holder.nameTV.setTag(R.id.data, relative);
            holder.relationTV.setText(relative.mRelativeName);

            return convertView;
        }

        private class ViewHolder {
            private TextView nameTV;
            private TextView relationTV;
        }

    }
}
