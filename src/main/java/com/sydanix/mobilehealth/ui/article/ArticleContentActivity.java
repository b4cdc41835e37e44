/*
 * Displays a single health article passed in through the launching intent, showing its title,
 * author, creation time and HTML content. It also reports page start and end for this screen to
 * Umeng analytics.
 */
package com.sydanix.mobilehealth.ui.article;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.BaikeArticle;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

public class ArticleContentActivity extends BaseActivity {

    /**
     * Callers must put a Serializable BaikeArticle under this key, because onCreate casts the
     * extra to that type.
     */
    public static final String PARAM_EXTRA_ARTICLE = "article";

    private TextView mTitleTv;
    private TextView mTimeTv;
    private TextView mAuthorTv;
    private TextView mContentTv;

    private BaikeArticle mBaikeArticle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_content);
        setTitle(R.string.article_health_bk);
        // The extra must be present, since initView dereferences the article with no null check.
        mBaikeArticle = (BaikeArticle) getIntent().getSerializableExtra(PARAM_EXTRA_ARTICLE);
        initView();
    }

    private void initView() {
        mTitleTv = (TextView) findViewById(R.id.title_tv);
        mAuthorTv = (TextView) findViewById(R.id.author_tv);
        mTimeTv = (TextView) findViewById(R.id.time_tv);
        mContentTv = (TextView) findViewById(R.id.content_tv);
        mTitleTv.setText(mBaikeArticle.getTitle());
        mAuthorTv.setText(mBaikeArticle.getAuthor());
        /**
         * 富文本显示
         */
        mContentTv.setText(Html.fromHtml(mBaikeArticle.getContent()));
        mTimeTv.setText(mBaikeArticle.getCreateTime());
    }

    protected void onResume() {
        super.onResume();
        // The page name must match the one passed to onPageEnd in onPause so the analytics start
        // and end pair up.
        MobclickAgent.onPageStart("ArticleContentActivity");
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ArticleContentActivity");
    }
}
