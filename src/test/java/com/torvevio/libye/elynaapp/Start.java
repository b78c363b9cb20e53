/*
 * Launches the playlist screen through Host and prints its title, the now-playing text and one
 * line per track row. It then draws the window's decor view into a bitmap and saves it as a PNG.
 * Only rows the RecyclerView has laid out as children are printed, so items scrolled out of view
 * do not appear.
 */
package com.torvevio.libye.elynaapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * How the program starts here: `mvn -q test -Dtest=Start` launches the playlist screen under
 * Robolectric, prints what it shows and writes its picture to target/screen.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        Audio487937 screen = new Host().launch().get();

        System.out.println("Title: " + screen.getTitle());
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Iterates attached child views, not adapter positions, so the count depends on how many
        // rows fit on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Track " + (i + 1) + ": " + rowText(list.getChildAt(i)));
        }

        View window = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // FileOutputStream does not create directories, so target/ must already exist, as it does
        // after a Maven build.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    /**
     * Recursively flattens a row to text: a TextView gives its own text, and a ViewGroup joins the
     * non-empty text of its visible children with " | ", so a title "A" above a visible subtitle
     * "B" gives "A | B". Any other view gives "", and a hidden child is skipped along with
     * everything under it.
     */
    private static String rowText(View row) {
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (row instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++) {
                String part = rowText(group.getChildAt(i));
                if (part.length() > 0 && group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    text.append(text.length() > 0 ? " | " : "").append(part);
                }
            }
        }
        return text.toString();
    }
}
