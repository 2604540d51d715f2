/*
 * Builds the catalogue list from three parallel string-array resources. It pairs each title, icon
 * URL and download link by index into a NewsBean and hands the list, with the ListView, to
 * NewsAdapter.
 */
package com.dalbevan.raydenappstoretop;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ListView listView = findViewById(R.id.listview);

        String[] titles = getResources().getStringArray(R.array.news_title);
        String[] icons = getResources().getStringArray(R.array.news_url);
        String[] links = getResources().getStringArray(R.array.news_btn);
        List<NewsBean> list = new ArrayList<>();
        // The loop runs over titles, so the icon and link arrays need at least as many entries, or
        // indexing throws ArrayIndexOutOfBoundsException. Any extra entries in them are ignored.
        for (int i = 0; i < titles.length; i++) {
            NewsBean bean = new NewsBean();
            bean.newsTitle = titles[i];
            bean.newsUrl = icons[i];
            bean.newsBtn = links[i];
            list.add(bean);
        }
        listView.setAdapter(new NewsAdapter(this, list, listView));
    }
}
