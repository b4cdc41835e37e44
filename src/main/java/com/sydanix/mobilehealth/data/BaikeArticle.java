/*
 * Holds one article whole, HTML body included, so passing it as an extra carries the full content
 * together with the title, author, summary and cover address. Setters fill it and readers use the
 * getters.
 */
package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 健康百科文章。
 * One article of the article list reply (ArticleListActivity, "rows"[]), handed whole to
 * ArticleContentActivity as a Serializable extra.
 */
public class BaikeArticle implements Serializable {

	private static final long serialVersionUID = 1L;

	private String opId;
	// 标题
	private String title;
	// 作者
	private String author;
	// 摘要
	private String abst;
	// 封面
	private String coverUrl;
	/**
	 * point and read have setters only; as ints they stay 0 until set, unlike the String fields,
	 * which stay null.
	 */
	private int point;
	// 正文 (html)
	private String content;
	// 阅读数
	private int read;
	/**
	 * Kept as the server's text; nothing here parses or formats it.
	 */
	private String createTime;

	public void setOpId(String opId) {
		this.opId = opId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAbst() {
		return abst;
	}

	public void setAbst(String abst) {
		this.abst = abst;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
