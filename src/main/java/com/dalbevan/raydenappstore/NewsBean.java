package com.dalbevan.raydenappstore;

/**
 * 这是新闻实体类对象
 *
 */
public class NewsBean {
	public String newsTitle;  // apk名
	/**
	 * Host and path without a scheme; text after "?" is the password.
	 */
	public String newsBtn;   // apk 下载链接
	public String newsUrl;    // icon圖標
}
