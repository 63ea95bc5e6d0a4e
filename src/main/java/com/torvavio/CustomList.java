/*
 * Supplies list rows from three parallel arrays. For each position it inflates a fresh list_single
 * row, renders the HTML-formatted title and reward strings into the row's two text views, and
 * shows the matching bitmap. The name array handed to the superclass sets the row count, so images
 * and rewards must be at least as long as it, because all three are read at the same index.
 */
package com.torvavio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomList extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] name;
    private final Bitmap[] images;
    private final String[] rewards;

    /**
     * name doubles as the ArrayAdapter backing data, so getCount follows its length while images
     * and rewards are only read by position.
     */
    public CustomList(Activity context,
                      String[] name, Bitmap[] images, String[] rewards) {
        super(context, R.layout.list_single, name);
        this.context = context;
        this.name = name;
        this.images = images;
        this.rewards = rewards;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call and the view argument is never reused, so each row
        // shown creates new views.
        View rowView =  inflater.inflate(R.layout.list_single, null, true);
        TextView txtTitle = rowView.findViewById(R.id.txt);
        TextView rewardButton = rowView.findViewById(R.id.btn);
        ImageView imageView = rowView.findViewById(R.id.img);
        // Both branches produce the same styled text; the version check only picks the fromHtml
        // overload that exists on the running platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Html.fromHtml(String, int) is available from API 24 on
            txtTitle.setText(Html.fromHtml(name[position], 0));
            rewardButton.setText(Html.fromHtml(rewards[position], 0));
        } else {
            txtTitle.setText(Html.fromHtml(name[position]));
            rewardButton.setText(Html.fromHtml(rewards[position]));
        }
        // A null entry, as left by a failed icon download, leaves the image view empty.
        imageView.setImageBitmap(images[position]);
        return rowView;
    }
}
