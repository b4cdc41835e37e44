/*
 * Draws a line chart on a plain View. It draws an x axis with y tick labels, a y axis with one x
 * label per value, and the data points joined by straight lines or cubic curves. A value text sits
 * above each point, and a row of legends runs along the bottom. Callers pass values, labels, a
 * maximum and a tick step through setData. Each value is then scaled against that maximum inside
 * the axis height fixed in onSizeChanged.
 */
package com.sydanix.mobilehealth.widget.mylinechart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.sydanix.mobilehealth.R;

import java.util.ArrayList;
import java.util.List;

public class LineChartView extends View {
	private Paint mPaint; // 画笔
	/**
	 * Point diameter. Circles are drawn with radius circleSize/2 in integer division, so 15 gives
	 * 7.
	 */
	private int circleSize = 15;
	/**
	 * This and the other colour fields hold colour resource ids, which are resolved through
	 * res.getColor at draw time rather than being ARGB values.
	 */
	private int circleColor = R.color.color_green;
	private int lineColor = R.color.color_green;
	private int valueTextColor = R.color.color_font_black;
	private int labelColor = R.color.color_font_black;
	private int axisColor = R.color.color_font_black;
    private float lineSize = 5f;
    private float axisLineSize = 1f;
    private int labelTextSize = 20;
    private int valueTextSize = 20;
	/**
	 * Rebuilt from getPoints on every onDraw.
	 */
	private Point[] mPoints;
	private enum Linestyle {
		Line, Curve
	}
    private Linestyle mStyle = Linestyle.Curve;
	//画布宽度和高度
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * Stays zero until onSizeChanged or setBheight sets it. Once it is non-zero, onSizeChanged
	 * keeps it.
	 */
	private int bheight = 0;// 坐标系的高度(不加刻度值)
	/**
	 * Only the first size change is recorded; later resizes leave the canvas size, bheight and
	 * blwidh as they were.
	 */
	private boolean isMeasure = true;// 用于在测量时改变值
	private int maxValue,averageValue;// y坐标值最大值, 刻度间隔值
	private int marginTop = 20;// 表格坐标系距离顶部的距离
	private int marginBottom = 140;// 表格坐标系距离底部的距离
	/**
	 * When circleColors is non-empty, it needs one resource id per point, indexed in the same
	 * order as the y values.
	 */
	private int[] circleColors, lineColors;
	private List<Double> yRawDatas = new ArrayList<Double>();// y的值的原始数据
	private List<String> xRawDatas = new ArrayList<String>();// x坐标轴标签的
	private List<Integer> xList = new ArrayList<Integer>();// 每个点的x坐标值
	private int spacingHeight = 0;// Y轴的间隔数
	private Resources res;
	private DisplayMetrics dm;
	private List<Legend> legends = new ArrayList<Legend>();
	private Context mContext;
	public LineChartView(Context context) {
		this(context,null);
	}

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initView();
	}

	private void initView() {
		res = mContext.getResources();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Example: a height of 500 with the default margins gives bheight = 500 - 140 - 20 = 340.
		if (isMeasure) {
			canvasHeight =  getHeight();
			canvasWidth =  getWidth();
			if(bheight==0){
				bheight = canvasHeight - marginBottom
						- marginTop;
			}
			// This fixed 60 px is the left offset of the y axis. The x axis also stops 60 px short
			// of the right edge.
			blwidh = 60;
			isMeasure = false;
		}
	}
	protected void onDraw(android.graphics.Canvas canvas) {
		//首先画X轴
		mPaint.setColor(res.getColor(axisColor));
		mPaint.setStrokeWidth(axisLineSize);
		drawAllXLine(canvas);
		drawAllYLine(canvas);
		// This must follow drawAllYLine, which refills the xList that getPoints reads for each
		// point's x.
		mPoints = getPoints();
		
		mPaint.setColor(res.getColor(lineColor));
		mPaint.setStrokeWidth(lineSize);
		mPaint.setStyle(Paint.Style.STROKE);
		// 首先要由点确定线,该方法有个判断曲线还是直线的
		if (mStyle == Linestyle.Curve) {
			drawScrollLine(canvas);
		} else {
			drawLine(canvas);
		}
		// 将点和值画出来
		mPaint.setStyle(Paint.Style.FILL);
		drawValues(canvas);
		drawLegends(canvas);
	}

	private void drawValues(Canvas canvas) {
		MPPointF pointF =  MPPointF.getInstance(0, 0);
		pointF.x = 0.5f;
		pointF.y = 0.0f;
		for (int i = 0; i < mPoints.length; i++) {
			if(circleColors!=null&&circleColors.length!=0){
				mPaint.setColor(res.getColor(circleColors[i]));
			}else{
				mPaint.setColor(res.getColor(circleColor));
			}
			canvas.drawCircle(mPoints[i].x, mPoints[i].y, circleSize/2, mPaint);
			// The first value is drawn left-aligned 20 px above its point through drawText. The
			// others are centred over their point 40 px above it, through drawValue with the
			// anchor (0.5, 0).
			if(i==0){
				drawFirstValue(canvas, "" + String.valueOf(yRawDatas.get(i)), mPoints[i].x, mPoints[i].y-20);
			}else{
				drawValue(canvas, "" + String.valueOf(yRawDatas.get(i)), mPoints[i].x, mPoints[i].y-40, pointF, 0.f);
			}
		}
	}
	/**
	 * Horizontal inset of the axes, set in onSizeChanged.
	 */
	private int blwidh;
	/*** 画X轴及Y轴上的刻度值 */
	private void drawAllXLine(Canvas canvas) {
		MPPointF pointF =  MPPointF.getInstance(0, 0);
		pointF.x = 0.0f;
		pointF.y = 0.5f;
		canvas.drawLine(blwidh, bheight+marginTop, canvasWidth- blwidh, bheight+marginTop, mPaint);
		// 按Y轴的间隔数画出刻度值
		if(spacingHeight>0){
			for (int i = 0; i < (spacingHeight+1); i++) {
					Rect rect = new Rect();
					mPaint.getTextBounds(String.valueOf(averageValue*i), 0, String.valueOf(averageValue*i).length(), rect);
					int textH = rect.height();
					drawText(String.valueOf(averageValue*i), blwidh/3, bheight
							- (bheight / spacingHeight) * i + marginTop + (textH/2),canvas);
			}
		}
	}

	/*** 画Y轴及X轴上的标签 */
	private void drawAllYLine(Canvas canvas) {
		MPPointF pointF =  MPPointF.getInstance(0, 0);
		pointF.x = 0.5f;
		pointF.y = 0.0f;
		canvas.drawLine(blwidh, marginTop,blwidh,bheight+marginTop, mPaint);
		xList.clear();
		for (int i = 0; i < yRawDatas.size(); i++) {
			// Each point gets an equal share of the width right of the y axis. With width 660,
			// blwidh 60 and four values the step is 150, giving x = 60, 210, 360 and 510.
			int x = blwidh+((canvasWidth- blwidh)/yRawDatas.size())*i;
			xList.add(x);
			// xRawDatas needs at least as many entries as yRawDatas, since it is read with the
			// same index.
			drawLabel(canvas, xRawDatas.get(i), x, bheight+marginTop+10, pointF, 0.f);
		}
	}
	
	protected void drawLabel(Canvas c, String formattedLabel, float x, float y,
            MPPointF anchor, float angleDegrees) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(labelTextSize);
		p.setColor(res.getColor(labelColor));
        Utils.drawXAxisValue(c, formattedLabel, x, y, p, anchor, angleDegrees);
    }
	
	/**
	 * Lays the legends out left to right on one row, 30 px above the bottom margin. Each one is a
	 * circle with its text 15 px to the right, and the next starts text width plus 60 px further
	 * on.
	 */
	private void drawLegends(Canvas canvas) {
		if(legends.size()>0){
			int i = 0;
			int width = blwidh;
			for (Legend legend : legends) {
				Rect rect = new Rect();
				mPaint.getTextBounds(legend.getText(), 0, legend.getText().length(), rect);
				int textW = rect.width();
				int textH = rect.height();
				mPaint.setColor(res.getColor(legend.getColor()));
				canvas.drawCircle(width, canvasHeight-marginTop-30, circleSize/2,
						mPaint);
				drawText(legend.getText(),width+15, canvasHeight-marginTop-30+textH/2,canvas);
				i++;
				width = width + textW +60;
			}
		}
	}
	
	/**
	 * The text goes through drawText, so it takes labelTextSize and labelColor.
	 */
	protected void drawFirstValue(Canvas c, String value, int x, int y) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(valueTextSize);
        p.setColor(res.getColor(valueTextColor));
        drawText(value, x, y, c);
	}
	
	 protected void drawValue(Canvas c, String formattedLabel, float x, float y,
	            MPPointF anchor, float angleDegrees) {
		 Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		 p.setTextSize(valueTextSize);
		 p.setColor(res.getColor(valueTextColor));
	        Utils.drawXAxisValue(c, formattedLabel, x, y, p, anchor, angleDegrees);
	}
	// 画曲线
	private void drawScrollLine(Canvas canvas) {
		Point startp = new Point();
		Point endp = new Point();
		for (int i = 0; i < mPoints.length - 1; i++) {
			startp = mPoints[i];
			endp = mPoints[i + 1];
			int wt = (startp.x + endp.x) / 2;
			Point p3 = new Point();
			Point p4 = new Point();
			p3.y = startp.y;
			p3.x = wt;
			p4.y = endp.y;
			p4.x = wt;
			Path path = new Path();
			path.moveTo(startp.x, startp.y);
			// 三次贝塞尔曲线
			path.cubicTo(p3.x, p3.y, p4.x, p4.y, endp.x, endp.y);
			canvas.drawPath(path, mPaint);
		}
	}
	// 画直线
	private void drawLine(Canvas canvas) {
		Point startp = new Point();
		Point endp = new Point();
		for (int i = 0; i < mPoints.length - 1; i++) {
			startp = mPoints[i];
			endp = mPoints[i + 1];
			canvas.drawLine(startp.x, startp.y, endp.x, endp.y, mPaint);
		}
	}
	/**
	 * Uses a fresh left-aligned paint on each call, so x is where the text starts and y is its
	 * baseline.
	 */
	private void drawText(String text,int x,int y,Canvas canvas){
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(labelTextSize);
		p.setColor(res.getColor(labelColor));
		p.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(text, x, y, p);
	}

	// 根据数据换算得到各个点的坐标
	private Point[] getPoints() {
		Point[] points = new Point[yRawDatas.size()];
		for (int i = 0; i < yRawDatas.size(); i++) {
			// 用总高度(带刻度的)减去当前点高度(带刻度的)
			int ph = bheight - (int) (bheight * (yRawDatas.get(i) / (double) maxValue));
			points[i] = new Point(xList.get(i), marginTop + ph);
		}
		return points;
	}

	// 设置数据
	public void setData(List<Double> yRawDatas, List<String> xRawDatas, int maxValue, int averageValue){
		this.maxValue = maxValue;
		this.averageValue = averageValue;
		mPoints = new Point[yRawDatas.size()];
		this.xRawDatas = xRawDatas;
		this.yRawDatas = yRawDatas;
		spacingHeight = maxValue / averageValue;
	}
	/**
	 * This changes only the scale for points. spacingHeight, and so the tick labels, still come
	 * from the last setData.
	 */
	public void setTotalvalue(int maxValue) {
		this.maxValue = maxValue;
	}

	public void setPjvalue(int averageValue) {
		this.averageValue = averageValue;
	}
	/**
	 * After the first size change this moves the drawing but no longer changes bheight.
	 */
	public void setMargint(int marginTop) {
		this.marginTop = marginTop;
	}
	public void setMarginb(int marginBottom) {
		this.marginBottom = marginBottom;
	}

	public void setMstyle(Linestyle mStyle) {
		this.mStyle = mStyle;
	}

	/**
	 * A non-zero value set before the first size change stops onSizeChanged from computing bheight
	 * from the margins.
	 */
	public void setBheight(int bheight) {
		this.bheight = bheight;
	}
	public int[] getCircleColors() {
		return circleColors;
	}

	public void setCircleColors(int[] circleColors) {
		this.circleColors = circleColors;
	}

	public List<Legend> getLegends() {
		return legends;
	}

	public void setLegends(List<Legend> legends) {
		this.legends = legends;
	}

	public int getCircleSize() {
		return circleSize;
	}

	public void setCircleSize(int circleSize) {
		this.circleSize = circleSize;
	}

	public void setAxisColor(int axisColor) {
		this.axisColor = axisColor;
	}

	public void setLabelColor(int labelColor) {
		this.labelColor = labelColor;
	}

	public void setValueTextColor(int valueTextColor) {
		this.valueTextColor = valueTextColor;
	}

	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}

	public float getLineSize() {
		return lineSize;
	}

	public void setLineSize(float lineSize) {
		this.lineSize = lineSize;
	}
	
	public int getLabelTextSize() {
		return labelTextSize;
	}

	public void setLabelTextSize(int labelTextSize) {
		this.labelTextSize = labelTextSize;
	}

	public int getValueTextSize() {
		return valueTextSize;
	}

	public void setValueTextSize(int valueTextSize) {
		this.valueTextSize = valueTextSize;
	}

	public float getAxisLineSize() {
		return axisLineSize;
	}

	public void setAxisLineSize(float axisLineSize) {
		this.axisLineSize = axisLineSize;
	}

	public int[] getLineColors() {
		return lineColors;
	}

	public void setLineColors(int[] lineColors) {
		this.lineColors = lineColors;
	}

}
