/*
 * Shows a list of text items, each with a custom checkbox and, when the adapter is editable, a
 * delete button. Checked states are kept by row position in a SparseBooleanArray, and each bind
 * reads that array. Deleting an item also removes it from the pending reminder's field list,
 * shifts the stored checked states, then removes the row from the adapter.
 */
package com.bratanor.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratanor.custom.views.SRCheckBox;
import com.bratanor.parse.objects.ReminderObject;
import com.bratanor.socialreminder.R;
import com.bratanor.utils.Utils;

import java.util.ArrayList;

public class ItemsListAdapter extends ArrayAdapter<String> {
    private static final int ROW_ITEM_LAYOUT_ID = R.layout.row_item;

    private final ArrayList<String> values;

    /**
     * Keyed by row position, not by item, so every deletion has to shift the keys after it.
     */
    private SparseBooleanArray mSelectedArray = new SparseBooleanArray();
    private boolean mIsEditable;

    public ItemsListAdapter(Context context, ArrayList<String> values, boolean isEditable) {
        super(context, R.layout.row_item, values);
        this.values = values;
        mIsEditable = isEditable;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_item, null);
        }

        ImageView deleteButton = (ImageView) convertView.findViewById(R.id.ri_button_delete);
        if(mIsEditable) {
            deleteButton.setVisibility(View.VISIBLE);
            // The row's position is stored on the button because a recycled row later gets a new
            // position and tag.
            deleteButton.setTag(position);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    String item = getItem(pos);

                    // The pending reminder is updated first, before the adapter's list changes.
                    ReminderObject.getPendingReminder().removeFromFieldList(Utils.stringToArray(item));

                    // Checked states below the deleted row move up one position with their rows.
                    SparseBooleanArray shifted = new SparseBooleanArray();
                    for (int i = 0; i < mSelectedArray.size(); i++) {
                        int key = mSelectedArray.keyAt(i);
                        // For example, checked keys {0, 2, 3} with row 2 deleted become {0, 2}:
                        // key 2 is dropped and key 3 moves to 2.
                        if (key != pos) shifted.put(key > pos ? key - 1 : key, mSelectedArray.valueAt(i));
                    }
                    mSelectedArray = shifted;
                    remove(item);
                }
            });
        }else {
            deleteButton.setVisibility(View.GONE);
        }

        SRCheckBox checkbox = (SRCheckBox) convertView.findViewById(R.id.ri_checkbox_imageview);
        // The row's tag is its checkbox, replacing the tag from any earlier bind.
        convertView.setTag(checkbox);
        TextView title = (TextView) convertView.findViewById(R.id.ri_item);
        title.setText(getItem(position));
        // Unknown positions default to unchecked. A row's delete shifts the keys below it.
        checkbox.setChecked(mSelectedArray.get(position, false));
        checkbox.setOnCheckChangedListener(new SRCheckBox.SRCheckboxListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                // append acts like put when the key is not above the largest key, so repeated
                // toggles overwrite one entry per position.
                mSelectedArray.append(position, isChecked);
            }
        });

        return convertView;
    }
}
