/*
 * Shows a card of up to five articles: one large top item whose picture fills the item under an
 * overlaid title, then up to four compact rows, each preceded by a 1dp divider. initView builds
 * all nine children once, in a fixed order. setArticles only fills or hides them, so the same view
 * can be rebound to another article list without rebuilding. Lookups rely on that order: the top
 * item is child 0, and sub-article i has its divider at child 2i-1 and its row at child 2i. Taps
 * on any item go to the registered OnArticleItemClickListener with the item's index and its
 * article from the current list.
 */
package com.sydanix.mobilehealth.ui.message;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Message;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class MultiArticleView extends LinearLayout {
	/**
	 * Caps the card at one top item plus four rows. Both initView and setArticles loop i from 1 to
	 * this value minus one, so changing it changes both how many child views exist and how many
	 * articles can show.
	 */
	private static final int MAX_ARTICLE_SIZE = 5;
	private DisplayImageOptions mDisplayImageOptions;
	private ImageLoader mImageLoader = ImageLoader.getInstance();

	/**
	 * The list last bound by setArticles. Click handlers read it at tap time, so they report the
	 * article currently shown, not one present when the views were built.
	 */
	private Message.Articles mArticles = null;
	private OnArticleItemClickListener mOnArticleItemClickListener;

	public MultiArticleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public MultiArticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MultiArticleView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Binds a list whose first item fills the top slot; an empty list makes get(0) throw. Items
	 * past index 4 are ignored. Rows 1 to 4 are shown for existing items and hidden otherwise:
	 * with three items, rows 1 and 2 show, while rows 3 and 4 and their dividers become GONE.
	 */
	public void setArticles(Message.Articles articles) {
		mArticles = articles;
		// title
		Message.Article topArticle = (Message.Article) mArticles.getItems().get(0);
		setTopItem(topArticle.getTitle(), topArticle.getIconUrl());
		// sub article
		for (int i = 1; i < MAX_ARTICLE_SIZE; i++) {
			if (i < mArticles.getItems().size()) {
				setSubItemVisbility(i, true);
				Message.Article subArticle = (Message.Article) mArticles.getItems().get(i);
				setSubItem(i, subArticle.getTitle(), subArticle.getIconUrl());
			} else {
				setSubItemVisbility(i, false);
			}
		}
	}

	public OnArticleItemClickListener getOnArticleItemClickListener() {
		return mOnArticleItemClickListener;
	}

	public void setOnArticleItemClickListener(OnArticleItemClickListener onArticleItemClickListener) {
		mOnArticleItemClickListener = onArticleItemClickListener;
	}

	public void initView() {
		// The universal image loader caches images in memory and draws them with corners rounded
		// at radius 5. The same options serve the top picture and every row icon.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.displayer(new RoundedBitmapDisplayer(5)).build();
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.shape_card);
		// top article
		View topItem = buildTopArticle();
		addView(topItem);
		// sub article
		for (int i = 1; i < MAX_ARTICLE_SIZE; i++) {
			View lineView = buildLine();
			addView(lineView);

			View itemView = buildSubArticle(i);
			addView(itemView);
		}
	}

	/**
	 * sub item visbility
	 * 
	 * @param index
	 *            from 1 to MAX_ARTICLE_SIZE-1
	 * @param visible
	 *            whether the item and its separator line are shown
	 */
	private void setSubItemVisbility(final int index, boolean visible) {
		// Example: index 3 gives divider child 5 and row child 6. Index 0 would address the top
		// item instead of a sub-article.
		View lineView = getChildAt(index * 2 - 1);
		View subItem = getChildAt(index * 2);
		lineView.setVisibility(visible ? View.VISIBLE : View.GONE);
		subItem.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void setTopItem(final String title, final String icon) {
		View subItem = getChildAt(0);
		TextView titleTv = (TextView) subItem.findViewById(R.id.title);
		titleTv.setText(title);
		ImageView topIcon = (ImageView) subItem.findViewById(R.id.icon);

		// The loader fetches the image from the article's icon URL asynchronously and sets it into
		// the view when ready.
		mImageLoader.displayImage(icon, topIcon, mDisplayImageOptions);
	}

	private void setSubItem(int index, String title, String icon) {
		// Child 2*index is the row built by buildSubArticle(index). Its title and icon ids are
		// searched within that row only, so ids shared with the top item and other rows do not
		// clash.
		View subItem = getChildAt(index * 2);
		TextView titleTv = (TextView) subItem.findViewById(R.id.title);
		titleTv.setText(title);
		ImageView topIcon = (ImageView) subItem.findViewById(R.id.icon);
		mImageLoader.displayImage(icon, topIcon, mDisplayImageOptions);
	}

	private View buildTopArticle() {
		RelativeLayout topItem = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams topItemLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.height_item_top_article));
		topItem.setLayoutParams(topItemLp);
		// Padding here and elsewhere in these views is in raw pixels, not dp.
		topItem.setPadding(15, 15, 15, 15);
		topItem.setClickable(true);
		topItem.setBackgroundResource(R.drawable.bg_item_article);
		// icon pic
		ImageView topIcon = new ImageView(getContext());
		RelativeLayout.LayoutParams iconImgLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The picture fills the whole top item and is stretched with FIT_XY; the empty-image color
		// shows until a picture loads.
		iconImgLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		topIcon.setId(R.id.icon);
		topIcon.setLayoutParams(iconImgLp);
		topIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		topIcon.setBackgroundResource(R.color.color_image_empty);
		topItem.addView(topIcon);
		// title
		TextView topTitle = new TextView(getContext());
		RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Added after the picture so it draws over it, pinned to the bottom as a single-line
		// caption strip.
		textLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		topTitle.setId(R.id.title);
		topTitle.setLayoutParams(textLp);
		topTitle.setSingleLine();
		topTitle.setPadding(10, 5, 5, 5);
		topTitle.setTextColor(getResources().getColor(android.R.color.white));
		topTitle.setBackgroundResource(R.color.color_bg_top_item_article_title);
		topTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_item_article_title));
		topItem.addView(topTitle);

		topItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnArticleItemClickListener != null) {
					// Always reports index 0 and the list's first article.
					mOnArticleItemClickListener.onClick(0, v, (Message.Article) mArticles.getItems().get(0));
				}
			}
		});
		return topItem;
	}

	private View buildLine() {
		View lineView = new View(getContext());
		android.widget.LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
		lineView.setLayoutParams(lineLp);
		lineView.setBackgroundResource(R.color.color_line_item_article);

		return lineView;
	}

	private View buildSubArticle(final int index) {
		RelativeLayout subItem = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams subItemLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(R.dimen.height_item_sub_article));
		subItem.setLayoutParams(subItemLp);
		subItem.setClickable(true);
		subItem.setBackgroundResource(R.drawable.bg_item_article);
		subItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mOnArticleItemClickListener != null) {
					// index is captured when the row is built, so row i reports item i of whatever
					// list is bound at tap time. Rows are only visible when that item exists.
					mOnArticleItemClickListener.onClick(index, v, (Message.Article) mArticles.getItems().get(index));
				}
				
			}
		});
		
		// title
		TextView subTitle = new TextView(getContext());
		android.widget.RelativeLayout.LayoutParams subTitleLp = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		subTitleLp.addRule(RelativeLayout.CENTER_VERTICAL);
		subTitleLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Keeps the title from running under the icon. RelativeLayout resolves the icon id even
		// though the icon is added after the title.
		subTitleLp.addRule(RelativeLayout.LEFT_OF, R.id.icon);
		subTitle.setId(R.id.title);
		subTitle.setLayoutParams(subTitleLp);
		subTitle.setPadding(20, 0, 0, 0);
		subTitle.setGravity(Gravity.CENTER_VERTICAL);
		// setLines(2) reserves two lines of height even for a short title, so rows stay uniform,
		// and setMaxLines caps the title at two lines.
		subTitle.setLines(2);
		subTitle.setMaxLines(2);
		subTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_item_article_title));
		
		subItem.addView(subTitle);

		// icon
		ImageView subIcon = new ImageView(getContext());
		android.widget.RelativeLayout.LayoutParams subIconImgLp = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.width_item_article_icon),
				(int) getResources().getDimension(R.dimen.height_item_article_icon));
		subIconImgLp.setMargins(5, 5, 15, 5);

		subIconImgLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		subIconImgLp.addRule(RelativeLayout.CENTER_VERTICAL);
		subIcon.setId(R.id.icon);
		subIcon.setLayoutParams(subIconImgLp);
		// The launcher icon shows until setSubItem loads the article's image.
		subIcon.setImageResource(R.mipmap.ic_launcher);
		
		subItem.addView(subIcon);
		return subItem;
	}

	/**
	 * index is 0 for the top item and 1 to 4 for rows, v is the tapped item view, and article is
	 * the matching entry of the bound list.
	 */
	public interface OnArticleItemClickListener {
		void onClick(int index, View v, Message.Article article);
	}
}
