/*
 * Shows article categories in a full-screen popup grid, loading them with one POST request issued
 * from the constructor. The response rows are split into main categories, which have a null or
 * empty parentId, and sub categories, which have a parent. The level given at construction picks
 * what the grid shows: at the main level, the main list plus one appended entry; at any other
 * level, the sub categories whose parent code equals the given one, selected through a Filter.
 * Tapping an item dismisses the popup and then passes the item to the registered listener, and
 * tapping the overlay only dismisses.
 */
package com.sydanix.mobilehealth.ui.article;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleCategoryPopupWindow extends PopupWindow {

    private static final Log logger = LogFactory.getLog(ArticleCategoryPopupWindow.class);

    public static final int LEVEL_MAIN = 0;
    public static final int LEVEL_SUB = 1;

    public interface OnItemClickListener {
        void onClick(CategoryItem categoryItem);
    }

    /**
     * Only LEVEL_MAIN selects the main list in onSuccess; every other value, not just LEVEL_SUB,
     * takes the sub-category filter path.
     */
    private int currentLevel = 0;

    private Context mContext;
    /**
     * Compared with each sub item's pCode using equals on the first successful response at a
     * non-main level.
     */
    private String mParentCategoryCode;

    private View mOverlay;
    private LoadingView mLoadingView;
    private GridView mCategoryGv;

    /**
     * Filled in onSuccess with rows that lack a parentId; at the main level a final entry with a
     * null code is appended after them.
     */
    private List<CategoryItem> mCategoryItems = new ArrayList<CategoryItem>();
    /**
     * The same list object is handed to SubCategoryFilter, so clearing and refilling it here is
     * what a later filter run sees.
     */
    private List<CategoryItem> mSubCategoryAllItems = new ArrayList<CategoryItem>();

    /**
     * Created lazily on the first successful non-main response; until then it stays null and
     * filterSubCategory does nothing.
     */
    private SubCategoryFilter mSubCategoryFilter;

    private OnItemClickListener mOnItemClickListener;

    public ArticleCategoryPopupWindow(Context context, int categoryLevel, String parentCategoryCode) {
        super(context);
        this.mContext = context;
        this.currentLevel = categoryLevel;
        this.mParentCategoryCode = parentCategoryCode;
        init();
    }

    private void init() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.pop_win_article_category, null);
        mOverlay = view.findViewById(R.id.overlay);
        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
        mCategoryGv = (GridView) view.findViewById(R.id.category_gv);
        // While the grid has no adapter or an empty one, the loading view is shown in its place.
        mCategoryGv.setEmptyView(mLoadingView);
        mCategoryGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (mOnItemClickListener != null) {
                    // The adapter is read at click time because it is replaced on every load or
                    // filter publish, so the position always matches what is on screen.
                    CategoryAdapter adapter = (CategoryAdapter) parent.getAdapter();
                    mOnItemClickListener.onClick(adapter.getItem(position));
                }
            }
        });
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setOutsideTouchable(false);
        this.setFocusable(true);
        this.setTouchable(true);
        // The popup is set to fill the screen; the overlay view inside the layout catches taps
        // outside the grid and dismisses.
        this.update();
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
        this.setContentView(view);
        // Runs last, so every view the response listener touches already exists.
        initData();
    }

    private void initData() {
        Map<String, Object> params = new HashMap<String, Object>();
        Request<JSONObject> request = new JsonObjectPostRequest(AppConfig.NetWork.URI_ARTICLE_CATEGORY,
                params, new ArticleCategoryResponseListener());
        // A cached response is reused for 30 days, so category changes on the server may not
        // appear until it expires.
        request.setCacheExpireTime(TimeUnit.DAYS, 30);
        Netroid.addRequest(request);
    }

    /**
     * Re-filters the sub categories already loaded, without a new request; before the first
     * sub-level response arrives, the call has no effect.
     */
    public void filterSubCategory(String parentCode) {
        if (mSubCategoryFilter != null) {
            mSubCategoryFilter.filter(parentCode);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * Fields are set only by the response listener in this class; the entry appended at the main
     * level has a null code and pCode.
     */
    public class CategoryItem {
        private String code;
        private String name;
        private String pCode;

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getpCode() {
            return pCode;
        }
    }

    private class CategoryAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mLayoutInflater;

        private List<CategoryItem> items;

        public CategoryAdapter(Context context, List<CategoryItem> items) {
            this.mContext = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CategoryItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since items carry no numeric key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are built in code and reused, and only the text changes per position; padding
            // is in pixels while the text size is in dip.
            if (convertView == null) {
                TextView nameTv = new TextView(mContext);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
                nameTv.setLayoutParams(lp);
                nameTv.setSingleLine();
                nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                nameTv.setGravity(Gravity.CENTER);
                nameTv.setPadding(10, 15, 10, 15);
                nameTv.setBackgroundColor(Color.parseColor("#F5F5F5"));
                convertView = nameTv;
            }
            TextView nameTv = (TextView) convertView;
            nameTv.setText(getItem(position).name);
            return convertView;
        }
    }

    /**
     * performFiltering runs on a background thread and publishResults on the UI thread, as
     * Android's Filter does; the full list is shared by reference with the popup.
     */
    private class SubCategoryFilter extends Filter {
        private FilterResults mFilterResults = new FilterResults();
        private List<CategoryItem> mCurrentSubCategoryItems = new ArrayList<CategoryItem>();
        private List<CategoryItem> mSubCategoryAllItems;
        public SubCategoryFilter(List<CategoryItem> subCategoryAllItems) {
            mSubCategoryAllItems = subCategoryAllItems;
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // A new FilterResults and list are built on every run, so a published list is never
            // changed afterwards.
            this.mFilterResults = new FilterResults();
            mCurrentSubCategoryItems = new ArrayList<CategoryItem>();
            this.mFilterResults.values = mCurrentSubCategoryItems;
            // An item is kept only when the constraint equals its pCode; with constraint "12",
            // items with pCode "12" stay and those with "7" are dropped.
            for (CategoryItem item : mSubCategoryAllItems) {
                if (charSequence.equals(item.pCode)) {
                    mCurrentSubCategoryItems.add(item);
                }
            }
            return mFilterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // A new adapter is set on each publish instead of notifying the old one.
            CategoryAdapter subCategoryAdapter = new CategoryAdapter(mContext, (List<CategoryItem>) filterResults.values);
            mCategoryGv.setAdapter(subCategoryAdapter);
        }
    }

    private class ArticleCategoryResponseListener extends BasicResponseListener<JSONObject> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Both lists are cleared before each request so a reload does not add duplicate rows.
            mLoadingView.setLoadingState(0);
            mCategoryItems.clear();
            mSubCategoryAllItems.clear();
        }

        @Override
        public void onError(NetroidError error) {
            super.onError(error);
            // The error state is set here; the grid keeps whatever adapter it had.
            mLoadingView.setLoadingState(2);
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                int total = response.getInt("total");
                // Rows are parsed only when total is positive; with total 0, neither list is
                // filled and no adapter is set.
                if (total > 0) {
                    JSONArray jsonArray = response.getJSONArray("rows");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        CategoryItem item = new CategoryItem();
                        item.code = obj.getString("opId");
                        item.name = obj.getString("name");
                        // isNull turns a JSON null into a Java null rather than a string, so
                        // TextUtils.isEmpty treats null and "" alike as top level.
                        item.pCode = obj.isNull("parentId") ? null : obj.getString("parentId");
                        if (TextUtils.isEmpty(item.pCode)) {
                            mCategoryItems.add(item);
                        }
                        else {
                            mSubCategoryAllItems.add(item);
                        }
                    }
                    // At the main level, the appended entry always sits last, after all server
                    // rows, and its null code is what the click listener receives for it.
                    if (currentLevel == LEVEL_MAIN) {
                        CategoryItem itemLast = new CategoryItem();
                        itemLast.code = null;
                        itemLast.name = "健康百科";
                        mCategoryItems.add(itemLast);
                        CategoryAdapter mainCategoryAdapter = new CategoryAdapter(mContext, mCategoryItems);
                        mCategoryGv.setAdapter(mainCategoryAdapter);
                    }
                    else {
                        if (mSubCategoryFilter == null) {
                            // The filter is reused on later loads, and its list reference stays
                            // valid because the popup's list is cleared in place rather than
                            // replaced.
                            mSubCategoryFilter = new SubCategoryFilter(mSubCategoryAllItems);
                        }
                        mSubCategoryFilter.filter(mParentCategoryCode);
                    }

                    // This sets the state the empty view shows if the resulting grid has no items,
                    // such as a parent code with no children.
                    mLoadingView.setLoadingState(R.mipmap.face_nothing, R.string.sorry_no_more_category);
                }
            } catch (JSONException e) {
                // A parse failure leaves the lists partly filled and the loading view in its
                // loading state.
                e.printStackTrace();
            }
        }
    }
}
