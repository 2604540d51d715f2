/*
 * Holds one row's title, icon URL (newsUrl) and download link (newsBtn).
 */
package com.dalbevan.raydenappstoretop;

public class NewsBean {

    public String newsTitle, newsUrl, newsBtn;

}
