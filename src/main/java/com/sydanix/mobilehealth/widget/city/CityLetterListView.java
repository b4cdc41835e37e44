/*
 * Draws the 31 labels of LETTERS in a vertical strip and turns touches into label choices.
 * onTouchEvent feeds each down and move y into chooseAt, which maps it to a slice, remembers it in
 * mChoose and calls the listener only when the slice changes; onDraw then colours and bolds that
 * label and tints the whole view while pressed. Up or cancel clears the choice and the tint
 * without notifying the listener.
 */
package com.sydanix.mobilehealth.widget.city;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 城市列表右侧的字母索引条。
 * The entries are the section labels CityChooserActivity's getAlpha gives its rows: the four
 * header rows (定位, 最近, 热门, 全部), then A-Z and "#". Each entry gets an equal slice of the
 * height; touching or sliding over a slice reports its label once, until the finger moves to
 * another slice.
 */
public class CityLetterListView extends View {

    /**
     * 字母改变的回调
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    private static final String[] LETTERS = { "定位", "最近", "热门", "全部", "A", "B", "C", "D", "E", "F", "G",
            "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

    private static final int COLOR_NORMAL = Color.parseColor("#FF666666");
    private static final int COLOR_SELECTED = Color.parseColor("#FF1E88E5");
    private static final int COLOR_PRESSED_BG = Color.parseColor("#33000000");

    private OnTouchingLetterChangedListener mOnTouchingLetterChangedListener;
    // 当前按下的索引, -1 表示没有
    private int mChoose = -1;
    private boolean mPressed = false;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 最大字号(px), 条目较多而高度不足时缩小
    private float mMaxTextSize;

    public CityLetterListView(Context context) {
        super(context);
        init();
    }

    public CityLetterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CityLetterListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mMaxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.mOnTouchingLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPressed) {
            canvas.drawColor(COLOR_PRESSED_BG);
        }
        int width = getWidth();
        // Padding is removed so the slices share only the inner height; with no room left nothing
        // is drawn.
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            return;
        }
        // Example: 620 px of inner height gives 20 px slices, so textSize is the smaller of 12sp
        // and 16 px, then capped at width / 2.2.
        float singleHeight = (float) height / LETTERS.length;
        // 文字不超过每格的高度, 也不超过宽度(两个汉字的标签最宽)
        float textSize = Math.min(mMaxTextSize, singleHeight * 0.8f);
        textSize = Math.min(textSize, width / 2.2f);
        mPaint.setTextSize(textSize);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // fm.top is negative, so subtracting it moves from the top of the text box down to the
        // baseline; the box itself is centred in its slice.
        float baselineOffset = (singleHeight - (fm.bottom - fm.top)) / 2 - fm.top;
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == mChoose ? COLOR_SELECTED : COLOR_NORMAL);
            mPaint.setFakeBoldText(i == mChoose);
            float y = getPaddingTop() + singleHeight * i + baselineOffset;
            canvas.drawText(LETTERS[i], width / 2f, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action is masked so pointer index bits from multi-touch do not hide the action type.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mPressed = true;
                chooseAt(event.getY());
                // Returning true on down is what makes the view receive the following move and up
                // events.
                return true;
            case MotionEvent.ACTION_MOVE:
                chooseAt(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPressed = false;
                mChoose = -1;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Maps a y position to its entry; a new entry is reported to the listener and redrawn.
     */
    private void chooseAt(float y) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            return;
        }
        // With no top padding and 620 px of inner height, y = 95 gives 95 / 620 * 31 = 4.75,
        // truncated to 4, the label A.
        int index = (int) ((y - getPaddingTop()) / height * LETTERS.length);
        if (index < 0 || index >= LETTERS.length) {
            // Outside the strip the previous choice is kept, so sliding back onto the same slice
            // does not report it again.
            invalidate();
            return;
        }
        if (index != mChoose) {
            mChoose = index;
            if (mOnTouchingLetterChangedListener != null) {
                mOnTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
            }
        }
        invalidate();
    }
}
