/*
 * Checks that each catalogue row shows its title and a Download button. It also checks that a
 * served icon is decoded into the row's image while a row with no served icon keeps its
 * placeholder. The png helper encodes a blank PNG of a given size with ImageIO.
 */
package com.dalbevan.raydenappstoretop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class MainActivityTest extends StoreTestCase {

    @Test
    public void listShowsTheCatalogAndDrawsAServedIcon() throws Exception {
        files.put("/store/icons/wallpapers.png", png(7, 5));
        String[] titles = activity.getResources().getStringArray(R.array.news_title);
        String[] links = activity.getResources().getStringArray(R.array.news_btn);
        // ListView children are the rows that have been laid out, so this requires a row for every
        // catalogue entry.
        assertEquals(titles.length, listView.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View row = listView.getChildAt(i);
            // Prints each row with its link cut at the first '?', for reading in the test output.
            System.out.println(titles[i] + "  [Download]  " + links[i].split("\\?")[0]);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.name)).getText().toString());
            assertEquals("Download", ((Button) row.findViewById(R.id.apkbtn)).getText().toString());
        }

        // the icons were asked for at the start, before the server held one: start again
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        listView = (ListView) activity.findViewById(R.id.listview);
        ImageView icon = (ImageView) listView.getChildAt(1).findViewById(R.id.iconpath);
        // The icon is set from a background task, so the main looper runs until a bitmap appears.
        // A width of 7 ties it to the served 7x5 PNG.
        waitUntil(() -> icon.getDrawable() instanceof BitmapDrawable);
        assertEquals(7, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        // no icon served: the placeholder stays
        Drawable placeholder = ((ImageView) listView.getChildAt(0).findViewById(R.id.iconpath)).getDrawable();
        assertFalse(placeholder instanceof BitmapDrawable);
    }

    /**
     * Encodes a new RGB image of the given size. Only its dimensions matter to the tests.
     */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
