/*
 * A full-screen popup that offers the fixed doctor titles in a grid plus an "all" button. Tapping
 * a grid cell or the button dismisses the popup and then reports a ConItem to the listener with
 * CON_TECHNICAL as the group. Tapping the overlay only dismisses, with no callback. The listener
 * is read at click time, so it can be set any time before a tap.
 */
package com.sydanix.mobilehealth.ui.service.department;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.sydanix.mobilehealth.R;

import java.util.ArrayList;
import java.util.List;

public class DoctorFilterPopupWindow extends PopupWindow {
    private GridView mTechnicalGridView;
    private Button mAllBtn;
    private View  mOverlay;
    private Context mContext;

    /**
     * Each row is {display name, code}. getTechnialItemItems copies the rows in order, so the grid
     * shows these five entries in this order.
     */
    private static final String [][] TECHNICALS = new String[][]{ {"主任医师", "231"}, {"副主任医师", "232"},
            {"主治医师", "233"}, {"医师","234"}, {"住院医师", "235"}};
    /**
     * Group index passed to onChoose. This is the only group the popup offers.
     */
    private static final int CON_TECHNICAL = 0;

    private OnConItemChooseListener mOnConItemChooseListener;

    public interface OnConItemChooseListener {
        /**
         * con says which filter group was used, and conItem is the chosen entry.
         */
        void onChoose(int con, ConItem conItem);
    }

    /**
     * Non-static inner class whose fields are assigned directly by the outer class.
     */
    public class ConItem {
        private String name;

        private String code;

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }
    }

    public DoctorFilterPopupWindow(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.pop_win_doctor_filter, null);

        mTechnicalGridView = (GridView) view.findViewById(R.id.technical_gv);
        mAllBtn = (Button) view.findViewById(R.id.all_btn);
        mAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal happens before the callback, and it happens even when no listener is
                // set.
                dismiss();
                if (mOnConItemChooseListener != null) {
                    // The "all" choice carries a null code, so the listener can tell it apart from
                    // the five coded titles.
                    ConItem item = new ConItem();
                    item.code = null;
                    item.name = "全部";
                    mOnConItemChooseListener.onChoose(CON_TECHNICAL,item);
                }
            }
        });

        List<ConItem> techicalItems = getTechnialItemItems();
        mTechnicalGridView.setAdapter(new TechnicalItemAdapter(mContext, CON_TECHNICAL, techicalItems));

        mOverlay = view.findViewById(R.id.overlay);
        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Matching the parent in both directions makes the overlay cover the whole screen, so a
        // tap anywhere outside the content reaches its dismiss handler.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        // make the popup activity dismiss when return key hit
        setOutsideTouchable(false);
        setFocusable(true);
        setTouchable(true);
        update();

        // A transparent background lets the overlay and layout in the content view show through
        // instead of a default frame.
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        setBackgroundDrawable(dw);

        setContentView(view);
    }

    private List<ConItem> getTechnialItemItems() {
        List<ConItem> items = new ArrayList<ConItem>();
        for (String[] item : TECHNICALS) {
            ConItem ci = new ConItem();
            ci.name = item[0];
            ci.code = item[1];
            items.add(ci);
        }
        return items;
    }

     public void setOnConItemChooseListener(OnConItemChooseListener onConItemChooseListener) {
        mOnConItemChooseListener = onConItemChooseListener;
    }

    private class TechnicalItemAdapter extends BaseAdapter {
        /**
         * Kept so that a click in this adapter reports its group to onChoose.
         */
        private int mCon;
        private List<ConItem> mItems;
        private LayoutInflater mLayoutInflater;

        public TechnicalItemAdapter(Context context, int con, List<ConItem> items) {
            mCon = con;
            mItems = items;
            mLayoutInflater = LayoutInflater.from(context);
        }

        public int getCon() {
            return mCon;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public ConItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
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
                        // position is the final parameter captured for this binding, so the item
                        // reported is the one currently shown in this cell.
                        mOnConItemChooseListener.onChoose(mCon, getItem(position));
                    }
                }
            });

            // The item layout's root must be a Button, or this cast throws.
            Button itemBtn = (Button) convertView ;
            itemBtn.setText(getItem(position).name);
            return convertView;
        }
    }
}
