/*
 * Draws each recharge tier as a button labelled title/amount元 and tracks a single selected
 * position. A tap stores that position and redraws every cell so the selected background moves.
 * PurchaseActivity reads the choice through getSelectedOption.
 */
package com.sollenix.qjhulian.ui.frag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollenix.qjhulian.R;

import java.util.List;

public class RechargeOptionsAdapter extends ArrayAdapter<RechargeOption> {
    /**
     * Because it starts at 0, the first tier counts as selected as soon as the list has items.
     */
    private int selectedPosition = 0; // Default selection at the first option

    public RechargeOptionsAdapter(Context context, List<RechargeOption> options) {
        super(context, 0, options);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Recycled views are reused as they are, but text, background and click listener are all
        // reset below, so a reused cell carries no old state.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_recharge_option, parent, false);
        }

        RechargeOption option = getItem(position);
        Button button = view.findViewById(R.id.rechargeButton);
        // Example: title "Basic" with amount 10 shows "Basic/10元".
        button.setText(option.getTitle() + "/" + option.getAmount() + "元");

        // Change button background based on selection state
        if (selectedPosition == position) {
            button.setBackgroundResource(R.drawable.selected_button_background);
        } else {
            button.setBackgroundResource(R.drawable.default_button_background);
        }

        // Handle button click
        button.setOnClickListener(v -> {
            // Captures this cell's position, so the listener must be set again on each bind, as it
            // is here.
            selectedPosition = position; // Update the selected position
            notifyDataSetChanged(); // Refresh the UI to reflect the new selection
        });

        return view;
    }

    public RechargeOption getSelectedOption() {
        // Returns null while the list is empty, as before the products response arrives. Positions
        // stored here always come from drawn cells, so with items present a tier is returned.
        return selectedPosition >= 0 && selectedPosition < getCount() ? getItem(selectedPosition) : null;
    }
}
