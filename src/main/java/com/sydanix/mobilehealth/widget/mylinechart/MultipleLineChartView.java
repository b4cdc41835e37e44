/*
 * Draws a multi-series line chart as a custom Android view: a horizontal baseline with Y tick
 * labels at the left, a vertical axis with X category labels, one polyline or smooth curve per
 * series, a circle and value text at every point, and a legend row along the bottom. Callers
 * supply data through setData and styling through the setters. The plot geometry is fixed on the
 * first onSizeChanged. onDraw then runs the helpers in a set order, because drawAllYLine fills
 * xList, which getPoints reads to place every point.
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
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.sydanix.mobilehealth.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 多折线图的主体结构
 */
public class MultipleLineChartView extends View {

	private Paint mPaint;
	private Resources res;
	private Context mContext;
	//线的颜色
	private int[] lineColors;
	//圆圈颜色
	private List<int[]> circleColors;
	//点的大小
	private int circleSize = 15;
	//圆圈颜色
	private int circleColor = R.color.color_green;
	//曲线颜色
	private int lineColor = R.color.color_green;
	//数值颜色
	private int valueTextColor = R.color.color_font_black;
	//文字颜色和轴线颜色
	private int labelColor = R.color.color_font_black;;
	private int axisColor = R.color.color_font_black;
	//折曲线宽度
	private float lineSize = (float) 5;
	private float axisLineSize = (float) 1;
	//文字大小
	private int labelTextSize = 20;
	private int valueTextSize = 20;
	//风格线 Line 直线；Curve 曲线
	private Linestyle mStyle = Linestyle.Curve ;

	/**
	 * Plot height in pixels. Zero means onSizeChanged derives it from the view height minus both
	 * margins, so a nonzero value set through setBheight before layout is kept.
	 */
	private int bheight= 0;

	//高、宽、左边上下的宽度
	private int canvasHeight,canvasWidth,blwidh;
	//总值、平均值
	private int maxValue,averageValue;

	//是否初始化
	private boolean isMeasure = true;
	/**
	 * Pixel gaps above and below the plot. The bottom gap holds the X labels and the legend row.
	 */
	private int marginTop = 20,marginBottom = 140;
	//各条折线的点坐标
	private List<Point[]> mPoints;
	//Y轴的值
	private List<List<Double>> yRawDatas = new ArrayList<List<Double>>();
	//X轴的值
	private List<String> xRawDatas = new ArrayList<String>();

	/**
	 * X pixel position of each category, cleared and rebuilt by drawAllYLine on every draw and
	 * read by index in getPoints.
	 */
	private List<Integer> xList = new ArrayList<Integer>();
	/**
	 * Number of Y tick intervals, maxValue / averageValue in integer division; for example 100 /
	 * 25 gives 4, so labels 0, 25, 50, 75 and 100 are drawn.
	 */
	private int spacingHeight = 0;
	private List<Legend> legends = new ArrayList<Legend>();

	//屏幕尺寸信息
	private DisplayMetrics dm;

	public MultipleLineChartView(Context context) {
		this(context, null);
	}

	public MultipleLineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initView();
	}

	private void initView() {
		res = mContext.getResources();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dm     = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
	}

	/**
	 * int w, int h,int oldw, int oldh
	 *            <p/>
	 *            初始化屏幕高、宽、只一次测量
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only the first size change is measured, so later resizes keep the original width, height
		// and plot height.
		if (isMeasure) {
			canvasHeight = getHeight();
			canvasWidth = getWidth();
			if(bheight == 0){
				bheight = canvasHeight - marginBottom - marginTop;
			}
			//左边
			blwidh = 60;
			isMeasure = false;
		}
	}

	/**
	 * @param canvas
	 *            画布
	 *            整个View的大致布局，依次画XY轴,画X,Y轴刻度值,画轨迹线,画点和数值,画图例
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Both axis helpers draw with mPaint, so its axis colour and stroke must be set before
		// them.
		mPaint.setColor(res.getColor(axisColor));
		mPaint.setStrokeWidth(axisLineSize);
		drawAllXLine(canvas);// 画X轴和Y轴上的数值
		drawAllYLine(canvas);// 画所有Y轴和X轴上的数值
		// Must run after drawAllYLine, since point X positions come from the xList it just filled.
		mPoints = getPoints();//获取Path坐标值
		mPaint.setStrokeWidth(lineSize);
		mPaint.setStyle(Paint.Style.STROKE);
		if (mStyle == Linestyle.Curve) {
			drawScrollLine(canvas);// 画曲线
		} else {
			drawLine(canvas);// 画直线
		}
		mPaint.setStyle(Paint.Style.FILL);
		drawValues(canvas);//画点以及数字
		drawLegends(canvas); // 画图例
	}

	/**
	 * 画点以及数字
	 * @param canvas
     */
	private void drawValues(Canvas canvas) {
		MPPointF pointF = MPPointF.getInstance(0f,0f);
		pointF.x = 0.5f;
		pointF.y = 0.0f;
		int circleColorArr [] = null;
		for(int j=0;j<mPoints.size();j++){
			Point [] points = mPoints.get(j);
			// Series index j matches yRawDatas because getPoints built mPoints from the same list
			// in the same order.
			List<Double> yDatas = yRawDatas.get(j);
			// Each circleColors entry holds one colour resource id per point of series j; without
			// the list, every circle uses circleColor.
			if(circleColors!=null&&circleColors.size()>0){
				circleColorArr = circleColors.get(j);
			}
			for(int i=0;i<points.length;i++){
				if(circleColorArr==null||circleColorArr.length==0){
					mPaint.setColor(res.getColor(circleColor));
				} else {
					mPaint.setColor(res.getColor(circleColorArr[i]));
				}
				canvas.drawCircle(points[i].x,points[i].y,(circleSize/2),mPaint);
				// The first point's value is drawn left-aligned 20 px above the point through
				// drawText; the others go through Utils 40 px above it.
				if(i == 0){
					drawFirstValue(canvas,""+String.valueOf(yDatas.get(i)), points[i].x, points[i].y-20);
				}else{
					drawValue(canvas , "" + String.valueOf(yDatas.get(i)) , points[i].x, points[i].y-40,pointF,0f);
				}
			}
		}
	}

	/**
	 * 画中间的X轴
	 * @param canvas
     */
	private void drawAllXLine(Canvas canvas) {
		MPPointF pointF = MPPointF.getInstance(0f,0f);
		pointF.x = 0.0f;
		pointF.y = 0.5f;
		// Baseline at the plot bottom (marginTop + bheight), running from blwidh to canvasWidth -
		// blwidh.
		canvas.drawLine(blwidh, bheight + marginTop, canvasWidth - blwidh,bheight + marginTop, mPaint);
		if(spacingHeight>0){
			// Draws spacingHeight + 1 labels, from 0 up to the top tick. With bheight 400,
			// spacingHeight 4 and marginTop 20, label i = 2 sits at 400 - 100*2 + 20 = 220, plus
			// half its text height, which centres it vertically on the tick.
			for (int i = 0; i < spacingHeight+1; i++) {
				Rect rect = new Rect();
				mPaint.getTextBounds(String.valueOf(averageValue*i), 0, String.valueOf(averageValue*i).length(), rect);
				int textH = rect.height();
				drawText(String.valueOf(averageValue*i), blwidh / 3, (bheight - (bheight / spacingHeight) * i) + marginTop + (textH/2),canvas);
			}
		}
	}

	/**
	 * 画Y轴
	 * @param canvas
     */
	private void drawAllYLine(Canvas canvas) {
		MPPointF pointF = MPPointF.getInstance(0f,0f);
		pointF.x = 0.5f;
		pointF.y = 0.0f;
		canvas.drawLine(blwidh, marginTop, blwidh, bheight + marginTop, mPaint);
		xList.clear();
		for (int i = 0; i < xRawDatas.size(); i++) {
			//这里算X轴坐标值
			int x = blwidh+((canvasWidth - blwidh) / xRawDatas.size()) * i;
			xList.add(x);
			// Category labels go 10 px below the baseline.
			drawLabel(canvas, xRawDatas.get(i), x, bheight + marginTop+10,pointF,0f);
		}
	}

	/**
	 * 画X轴的值
	 * @param c
	 * @param formattedLabel
	 * @param x
	 * @param y
     * @param anchor
     * @param angleDegrees
     */
	protected void drawLabel(Canvas c, String formattedLabel, float x, float y,
							 MPPointF anchor, float angleDegrees) {
		// A new Paint is built on each call, so label size and colour changes take effect on the
		// next draw.
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(labelTextSize);
		p.setColor(res.getColor(labelColor));
		Utils.drawXAxisValue(c, formattedLabel, x, y, p, anchor, angleDegrees);
	}

	/**
	 * 画图例
	 * @param canvas
     */
	private void drawLegends(Canvas canvas) {
		// Legends run left to right in one row 30 px above canvasHeight - marginTop. Each one
		// takes a circle, then text 15 px to its right, and the next item starts after the text
		// width (measured with mPaint) plus 60 px.
		if(legends.size()>0){
			int i = 0;
			int width = blwidh;
			for(Legend legend:legends){
				Rect rect = new Rect();
				mPaint.getTextBounds(legend.getText(), 0, legend.getText().length(), rect);
				int textW = rect.width();
				int textH = rect.height();
				mPaint.setColor(res.getColor(legend.getColor()));
				canvas.drawCircle(width, canvasHeight-marginTop-30,(circleSize/2),mPaint);
				drawText(legend.getText(), width+15,canvasHeight-marginTop-30+(textH/2), canvas);
				i++;
				width +=textW+60;
			}
		}
	}

	/**
	 * 画第一个点的值
	 * @param c
	 * @param value
	 * @param x
	 * @param y
     */
	protected void drawFirstValue(Canvas c, String value, int x, int y){
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(valueTextSize);
		p.setColor(res.getColor(valueTextColor));
		drawText(value,x , y,c);
	}

	/**
	 * 画点的值
	 * @param c
	 * @param value
	 * @param x
	 * @param y
     * @param anchor
     * @param angleDegrees
     */
	protected void drawValue(Canvas c, String value, float x, float y,
							 MPPointF anchor, float angleDegrees){
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(valueTextSize);
		p.setColor(res.getColor(valueTextColor));
		Utils.drawXAxisValue(c, value, x, y, p, anchor, angleDegrees);
	}

	/**
	 * 曲线
	 * @param canvas
     */
	private void drawScrollLine(Canvas canvas) {
		for(int j=0;j<mPoints.size();j++){
			Point[] points = mPoints.get(j);
			Point startp = new Point();
			Point endp = new Point();
			// lineColors is indexed by series, so when it is set it needs at least one colour
			// resource id per series.
			if(lineColors!=null&&lineColors.length>0){
				mPaint.setColor(res.getColor(lineColors[j]));
			} else {
				mPaint.setColor(res.getColor(lineColor));
			}
			for (int i = 0; i < points.length - 1; i++) {
				startp = points[i];
				endp = points[i + 1];
				// Both control points share the segment's mid X, and each keeps the Y of its own
				// end, so the curve leaves and arrives level. For example, (60,300) to (205,100)
				// gives wt 132 and controls (132,300) and (132,100).
				int wt = (startp.x + endp.x) / 2;
				Point p3 = new Point();
				Point p4 = new Point();
				p3.y = startp.y;
				p3.x = wt;
				p4.y = endp.y;
				p4.x = wt;
				Path path = new Path();
				path.moveTo(startp.x, startp.y);
				path.cubicTo(p3.x, p3.y, p4.x, p4.y, endp.x, endp.y);
				canvas.drawPath(path, mPaint);
			}
		}
	}

	/**
	 * 直线
	 * @param canvas
     */
	private void drawLine(Canvas canvas) {
		for(int j=0;j<mPoints.size();j++){
			Point startp = new Point();
			Point endp = new Point();
			Point[] points = mPoints.get(j);
			if(lineColors!=null&&lineColors.length>0){
				mPaint.setColor(res.getColor(lineColors[j]));
			} else {
				mPaint.setColor(res.getColor(lineColor));
			}
			for (int i = 0; i < points.length - 1; i++) {
				startp = points[i];
				endp = points[i + 1];
				canvas.drawLine(startp.x, startp.y, endp.x, endp.y, mPaint);
			}
		}
	}

	/**
	 * 画值
	 * @param text
	 * @param x
	 * @param y
	 * @param canvas
	 */
	private void drawText(String text, int x, int y, Canvas canvas) {
		// Shared text helper for Y tick labels, legend text and first-point values. It always uses
		// the label size and colour, with left alignment.
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(labelTextSize);
		p.setColor(res.getColor(labelColor));
		p.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(text, x, y, p);
	}

	/**
	 * getPoint 返回 Point 集合
	 */
	private List<Point[]> getPoints() {
		List<Point[]> pointList = new ArrayList<Point[]>();
		for(int j=0;j<yRawDatas.size();j++){
			List<Double> yRawData = yRawDatas.get(j);
			Point[] points = new Point[yRawData.size()];
			for (int i = 0; i < yRawData.size(); i++) {
				// Scales the value against maxValue and measures down from the plot top. With
				// bheight 400, maxValue 100 and value 25, ph = 400 - 100 = 300 and y = marginTop +
				// 300; a value equal to maxValue lands on marginTop.
				int ph = bheight - (int) (((yRawData.get(i) / maxValue)*(bheight)));
				// A series with more values than there are X labels throws at xList.get(i), so
				// each series must be no longer than xRawDatas.
				points[i] = new Point(xList.get(i), marginTop+ph);
			}
			pointList.add(points);
		}
		Log.d("pointList.length",""+pointList.size());
		return pointList;
	}

	/**
	 * Keeps references to the caller's lists rather than copies. An averageValue of zero throws
	 * ArithmeticException in the division below.
	 */
	public void setData(List<List<Double>> yRawDatas,List<String> xRawDatas,int maxValue,int averageValue){
		this.maxValue = maxValue; this.averageValue = averageValue;
		this.xRawDatas = xRawDatas;this.yRawDatas = yRawDatas;
		spacingHeight = maxValue/averageValue;
	}

	/**
	 * Changes only the scale maximum; spacingHeight keeps the value last computed by setData.
	 */
	public void setTotalvalue(int TotalValue){
		maxValue = TotalValue;
	}

	/**
	 * Changes only the tick step; spacingHeight keeps the value last computed by setData.
	 */
	public void setPjvalue(int value){
		averageValue = value;
	}

	/**
	 * Read in onSizeChanged when deriving bheight, and again on every draw for positions.
	 */
	public void setMargint(int value){
		marginTop = value;
	}

	public void setMarginb(int value){
		marginBottom = value;
	}

	public void setMstyle(Linestyle mStyle) {
		this.mStyle = mStyle;
	}

	/**
	 * Takes effect over the derived height only when set before the first onSizeChanged, or it
	 * overwrites the derived value afterwards.
	 */
	public void setBheight(int value){
		bheight = value;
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

	/**
	 * One int[] of colour resource ids per series, with entries indexed by point.
	 */
	public void setCircleColors(List<int[]> circleColors) {
		this.circleColors = circleColors;
	}

	/**
	 * Curve selects drawScrollLine and Line selects drawLine in onDraw.
	 */
	private enum Linestyle {
		Line, Curve
	}
}
