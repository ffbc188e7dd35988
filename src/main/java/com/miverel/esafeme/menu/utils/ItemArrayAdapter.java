/*
 * Builds one item_row per Item for a list: each row shows the item's image, title and descriptor.
 * Any of the three the item lacks is hidden rather than left blank, so the row keeps no empty gap.
 */
package com.miverel.esafeme.menu.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miverel.esafeme.menu.R;
import com.miverel.esafeme.menu.models.Item;
import com.miverel.esafeme.menu.models.StringView;

import java.util.List;

/**
 * Rows of the menu list: the item's image, title and descriptor, each text in its own colour.
 * A part that the item does not have is hidden.
 */
public class ItemArrayAdapter extends ArrayAdapter<Item> {

    public ItemArrayAdapter(Context context, List<Item> items) {
        super(context, R.layout.item_row, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list passes one; since it may still hold an earlier
        // item, every part below is set again.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.item_row, parent, false);
        Item item = getItem(position);

        ImageView image = row.findViewById(R.id.itemImage);
        image.setVisibility(item.getImage() != null ? View.VISIBLE : View.GONE);
        // Set even when null, which clears the image a recycled row may still show.
        image.setImageDrawable(item.getImage());
        bindText(row.findViewById(R.id.itemTitle), item.getTitle());
        bindText(row.findViewById(R.id.itemDescriptor), item.getDescriptor());
        return row;
    }

    private void bindText(TextView textView, StringView stringView) {
        // Visibility is set on both branches, so a recycled row hidden for one item shows again
        // for the next.
        textView.setVisibility(stringView != null ? View.VISIBLE : View.GONE);
        if (stringView != null) {
            textView.setText(stringView.getText());
            textView.setTextColor(stringView.getColor());
        }
    }
}
