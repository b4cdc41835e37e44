/*
 * Shows a full-screen popup with a grid of areas for one city: the city itself as a whole-city
 * entry, followed by its grade-2 child areas read from the app's city content provider. Tapping a
 * grid entry dismisses the popup and hands that AreaItem to the choose listener. Tapping the
 * switch-city row only calls the switch listener, and switchCity reloads the grid and the label
 * for another city.
 */
package com.sydanix.mobilehealth.ui.org;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Location;
import com.sydanix.mobilehealth.data.provider.AppDatas;

import java.util.ArrayList;
import java.util.List;

public class ConAreaPopupWindow extends PopupWindow {

    private View mOverlay;
    private Location mLocation;
    private Context mContext;
    private GridView mAreaGv;
    private TextView mCurrentCityTv;
    private OnSwitchCityListener mOnSwitchCityListener;

    private OnConItemChooseListener mOnConItemChooseListener;

    /**
     * Column order matters: getAreaItems reads name at index 1 and code at index 2.
     */
    private static final String[] CITY_PREJECTION=new String[]{
            BaseColumns._ID,
            "name",
            "code",
            "grade",
    };

    public ConAreaPopupWindow(Context context, AreaItem city) {
        super(context);
        mContext = context;
        init(city);
    }

    private void init(AreaItem city) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.pop_win_con_org_area, null);
        mAreaGv = (GridView) view.findViewById(R.id.area_gv);
        List<AreaItem> items = getAreaItems(city);
        mAreaGv.setAdapter(new AreaItemAdapter(mContext, items));
        mOverlay = view.findViewById(R.id.overlay);
        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mCurrentCityTv = (TextView) view.findViewById(R.id.current_city_tv);
        mLocation = Location.getLocation(mContext);
        // With no located city, the label shows the unknown-city string inside the current-city
        // format.
        if (TextUtils.isEmpty(mLocation.getCity())) {
            mCurrentCityTv.setText(mContext.getString(R.string.current_city, mContext.getString(R.string.unkonwn_city)));
        } else {
            mCurrentCityTv.setText(mContext.getString(R.string.current_city, mLocation.getCity()));
        }

        View switchCityLL = view.findViewById(R.id.switch_city_ll);
        switchCityLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSwitchCityListener != null) {
                    mOnSwitchCityListener.openCity();
                }
            }
        });

        // The popup fills the window, and outside touches are off; taps around the grid land on
        // the overlay view, which dismisses the popup.
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setOutsideTouchable(false);
        setFocusable(true);
        setTouchable(true);
        update();

        // A fully transparent background leaves only the inflated layout visible.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        setBackgroundDrawable(dw);

        setContentView(view);
    }

    public void setOnSwitchCityListener(OnSwitchCityListener onSwitchCityListener) {
        mOnSwitchCityListener = onSwitchCityListener;
    }

    public void switchCity(AreaItem city) {
        List<AreaItem> items = getAreaItems(city);
        // Shows the city's bare name, not the current-city format used in init.
        mCurrentCityTv.setText(city.getName());
        mAreaGv.setAdapter(new AreaItemAdapter(mContext, items));
    }

    /**
     * The passed city is always item 0, so the list is never empty; its children are rows whose
     * p_code equals the city's code and whose grade is "2", ordered by code.
     */
    private List<AreaItem> getAreaItems(AreaItem city) {
        List<AreaItem> items = new ArrayList<AreaItem>();
        items.add(city);
        String selection = "p_code=? AND grade=?";
        String sortOrder = "code asc ";
        Cursor cursor = mContext.getContentResolver().query(AppDatas.CONTENT_CITY_URI, CITY_PREJECTION, selection, new String[]{city.getCode(), "2"}, sortOrder);
        while (cursor.moveToNext()) {
            AreaItem item = new AreaItem();
            item.name = cursor.getString(1);
            item.code = cursor.getString(2);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    private class AreaItemAdapter extends BaseAdapter {

        private List<AreaItem> mItems;
        private LayoutInflater mLayoutInflater;

        public AreaItemAdapter(Context context, List<AreaItem> items) {
            mItems = items;
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public AreaItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_popwindow_con_item, parent, false);
            }
            // 复用的视图也要绑定当前位置
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (mOnConItemChooseListener != null) {
                        mOnConItemChooseListener.onChoose(getItem(position));
                    }
                }
            });
            // The root of the item layout must be a Button, or this cast fails.
            Button itemBtn = (Button) convertView;
            // Position 0 is the city itself, labelled 全城 (whole city) instead of by its name.
            if (position == 0) {
                itemBtn.setText("全城");
            } else {
                itemBtn.setText(getItem(position).name);
            }
            return convertView;
        }
    }

    /**
     * Name and code of a city or an area; getAreaItems fills the fields directly, and a city's
     * code is the parent key used to look up its child areas.
     */
    public static class AreaItem {
        private String name;
        private String code;

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }

    public void setOnConItemChooseListener(OnConItemChooseListener onConItemChooseListener) {
        mOnConItemChooseListener = onConItemChooseListener;
    }

    public interface OnSwitchCityListener {
        public void openCity();
    }

    public interface OnConItemChooseListener {
        public void onChoose(AreaItem item);
    }
}
