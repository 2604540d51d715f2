/*
 * Fetches list-row icons over HTTP on a background thread and draws each one into whichever row of
 * the held ListView currently carries its URL as a view tag. The caller tags the row's icon view
 * with the URL and then calls showImageByAsyncTask. Each call starts its own AsyncTask.
 * doInBackground downloads and decodes the bitmap, and onPostExecute, back on the main thread,
 * looks the view up by tag and sets the image.
 */
package com.dalbevan.raydenappstoretop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {
    private ListView mListView;

    public ImageLoader(ListView listView) {
        mListView = listView;
    }

    // loads the icon off the main thread; the row whose icon view is tagged with the url shows it
    public void showImageByAsyncTask(ImageView imageView, String url) {
        new NewsAsyncTask(url).execute(url);
    }

    private class NewsAsyncTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Kept so that onPostExecute can find the row by tag. The same URL also travels as the
         * execute argument that doInBackground reads.
         */
        private String mUrl;

        NewsAsyncTask(String url) {
            mUrl = url;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
                // The connect timeout is 15 000 ms. No read timeout is set here.
                conn.setConnectTimeout(15 * 1000);
                InputStream is = conn.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
                return bitmap;
            } catch (Exception e) {
                // Failures such as an unreachable host or an HTTP error, where getInputStream
                // throws, are logged and give null. onPostExecute skips a null bitmap, so the row
                // keeps its current image.
                Log.d("ImageLoader", String.valueOf(e));
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The view is found by tag when the task finishes, so a recycled row now tagged with
            // another URL is left alone. The result is null when no laid-out row carries this tag.
            ImageView imageView = mListView.findViewWithTag(mUrl);
            if (imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
