/*
 * Builds an article card entirely in code and fills it from a Message.Article. The constructors
 * all run initView, which creates the child views and gives the image, title and description fixed
 * ids. setArticle later finds those views by id, sets the texts and hands the icon URL to the
 * shared ImageLoader. A tap anywhere on the card's wrapper reports the most recently set article
 * to the optional listener. If it is tapped before setArticle runs, the listener receives null.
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

/**
 * 文章消息
 */
public class SingleArticleView extends LinearLayout {

	/**
	 * Article from the last setArticle call. The click handler reads it when the tap happens, so a
	 * later setArticle changes what the listener receives.
	 */
	private Message.Article mArticle;

	/**
	 * Built once in initView and reused by every setArticle call. It caches in memory and rounds
	 * the image corners through RoundedBitmapDisplayer.
	 */
	private DisplayImageOptions mDisplayImageOptions;

	private ImageLoader mImageLoader = ImageLoader.getInstance();

	/**
	 * May stay null; the click handler checks before calling it.
	 */
	private OnArticleItemClickListener mOnArticleItemClickListener;

	public SingleArticleView(Context context) {
		super(context);
		initView();
	}

	public SingleArticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SingleArticleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public OnArticleItemClickListener getOnArticleItemClickListener() {
		return mOnArticleItemClickListener;
	}

	public void setOnArticleItemClickListener(OnArticleItemClickListener onArticleItemClickListener) {
		this.mOnArticleItemClickListener = onArticleItemClickListener;
	}

	/**
	 * Depends on initView having created the children with R.id.icon, R.id.title and R.id.desc_tv.
	 * The article must be non-null, because its getters are called directly.
	 */
	public void setArticle(Message.Article article) {
		this.mArticle = article;
		ImageView iconIv = (ImageView) findViewById(R.id.icon);
		TextView titleTv = (TextView) findViewById(R.id.title);
		TextView descTv = (TextView) findViewById(R.id.desc_tv);

		titleTv.setText(article.getTitle());
		descTv.setText(article.getDesc());
    mImageLoader.displayImage(article.getIconUrl(), iconIv, mDisplayImageOptions);
  }

  /**
   * Stacks the views vertically in the order they are added: the image with its title overlaid,
   * the description, a divider line and a category label. Reordering the addView calls reorders
   * the card.
   */
  private void initView() {
		// 设置 DisplayImageOptions 属性
		mDisplayImageOptions = new DisplayImageOptions.Builder().cacheInMemory().displayer(new RoundedBitmapDisplayer
        (5)).build();

		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.shape_card);
		LinearLayout wrapItem = new LinearLayout(getContext());
		LinearLayout.LayoutParams wrapItemLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams
        .MATCH_PARENT);
		wrapItem.setLayoutParams(wrapItemLp);
		wrapItem.setOrientation(LinearLayout.VERTICAL);
		// The wrapper fills the card, so it receives every tap and is the view passed to the
		// listener.
		wrapItem.setClickable(true);
		wrapItem.setBackgroundResource(R.drawable.bg_item_article);
		wrapItem.setOnClickListener(new OnClickListener() {

      @Override
			public void onClick(View v) {
				// Checked at click time, so the listener can be set or replaced after the view is
				// built.
				if (mOnArticleItemClickListener != null) {
					mOnArticleItemClickListener.onClick(v, mArticle);
				}
			}
		});

		// 顶部条目
		RelativeLayout topItem = new RelativeLayout(getContext());
		// getDimension returns pixels as a float; the cast truncates, so 120.7 becomes 120.
		RelativeLayout.LayoutParams topItemLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        (int) getResources().getDimension(R.dimen.height_item_top_article));
		topItem.setLayoutParams(topItemLp);
		// Padding is in raw pixels, not dp.
		topItem.setPadding(15, 15, 15, 15);

		// 中间图片呈现
		ImageView topIcon = new ImageView(getContext());
		// The image fills the whole top area. The title is added after it, so it is drawn over the
		// image's bottom edge.
		RelativeLayout.LayoutParams iconImgLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		iconImgLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		// This id is how setArticle finds the view again.
		topIcon.setId(R.id.icon);
		topIcon.setLayoutParams(iconImgLp);
		topIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		topIcon.setBackgroundResource(R.color.color_image_empty);
		topItem.addView(topIcon);

		// 标题
		TextView topTitle = new TextView(getContext());
		RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		topTitle.setId(R.id.title);
		topTitle.setLayoutParams(textLp);
		topTitle.setSingleLine();
		topTitle.setPadding(10, 5, 5, 5);
		topTitle.setTextColor(getResources().getColor(android.R.color.white));
		topTitle.setBackgroundResource(R.color.color_bg_top_item_article_title);
		// getDimension already gives pixels, so COMPLEX_UNIT_PX keeps the size from being scaled a
		// second time.
		topTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_item_article_title));
		topItem.addView(topTitle);

		wrapItem.addView(topItem);

		// 描述
		TextView descTv = new TextView(getContext());
		RelativeLayout.LayoutParams descLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		descTv.setId(R.id.desc_tv);
		descTv.setLayoutParams(descLp);
		// The description always reserves at least two lines and is cut off after eight.
		descTv.setMinLines(2);
		descTv.setMaxLines(8);
		descTv.setGravity(Gravity.CENTER_VERTICAL);
		descTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_item_article_desc));
		descTv.setPadding(15, 5, 5, 5);
		wrapItem.addView(descTv);

		// 简单的格线
		View lineView = buildLine();
		wrapItem.addView(lineView);

		TextView catTv = new TextView(getContext());
		RelativeLayout.LayoutParams catLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		catTv.setLayoutParams(catLp);
		catTv.setGravity(Gravity.CENTER);
		catTv.setPadding(15, 15, 15, 15);
		catTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_item_article_cat));
		// Fixed text; setArticle never changes it.
		catTv.setText(R.string.cat_all_content);

		wrapItem.addView(catTv);
		addView(wrapItem);
  }

  /**
   * Converts 1 dp to pixels and truncates. At density 2.0 that is 2 px; at 1.5 it is 1.5, which
   * becomes 1 px.
   */
  private View buildLine() {
		View lineView = new View(getContext());
		LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics()));
		lineView.setLayoutParams(lineLp);
		lineView.setBackgroundResource(R.color.color_line_item_article);
		return lineView;
  }

  /**
   * Receives the clicked wrapper view and the current article.
   */
  public interface OnArticleItemClickListener {
    void onClick(View view, Message.Article article);
  }

}
