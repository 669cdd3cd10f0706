/*
 * Binds each Site to a city_car card showing its name, online-vehicle count, status and picture,
 * and starts ReusableFragmentActivity with the site's id when a card is tapped. The list is held
 * by reference, so the fragment changes it in place and then calls notifyDataSetChanged to redraw.
 */
package com.sollenix.qjhulian.ui.myset;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.mycar.ReusableFragmentActivity;

import java.util.List;
import java.util.Objects;

public class SiteAdapter extends RecyclerView.Adapter<SiteAdapter.ViewHolder> {
    private Context context;
    /**
     * Each adapter keeps its own list; its ViewHolders (an inner class) read it in their click
     * listener.
     */
    private List<Site> Sites;

    /**
     * Keeps the caller's list object itself, so later changes to it show after a notify call.
     */
    public SiteAdapter(Context context, List<Site> Sites) {
        this.context = context;
        this.Sites = Sites;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.city_car, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Site site = Sites.get(position);
        holder.venue_name.setText(site.getVenueName());
        // The count is turned into a string first; passing the int to setText would make it look
        // up a string resource with that id.
        holder.online_vehicles.setText(String.valueOf(site.getOnlineVehicles()));

        holder.status.setText(site.getstatus());

        // Objects.equals is null-safe. Any status other than exactly "营业中", including null, gets
        // gray text and the dark background; "营业中" gets city_car's white on colorOnline back.
        if (!Objects.equals(site.getstatus(), "营业中")) {
            // Both branches set color and background because holders are reused; with only one
            // branch a card would keep the previous row's look.
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.gray_line));
            holder.status.setBackground(ContextCompat.getDrawable(context, R.drawable.common_button_selector_bark));
        } else {
            holder.status.setTextColor(Color.WHITE);
            holder.status.setBackgroundResource(R.color.colorOnline);
        }

        // Glide cancels any earlier load into this ImageView, so a reused card doesn't end up with
        // the previous row's picture.
        Glide.with(context)
                .load(site.getImageUrl())
                .into(holder.image_url);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView venue_name;
        TextView queue_length;
        TextView online_vehicles;
        TextView driving_vehicles;
        TextView venue_description;
        TextView status;
        ImageView image_url;


        public ViewHolder(View itemView) {
            super(itemView);

            venue_name = itemView.findViewById(R.id.venue_name);
            online_vehicles = itemView.findViewById(R.id.online_vehicles);
            image_url = itemView.findViewById(R.id.image_url);
            status = itemView.findViewById(R.id.status);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 获取点击的位置
                    int position = getAdapterPosition();
                    // NO_POSITION comes back while the item is being removed or its position is
                    // pending an update; such taps are ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        // 获取点击的 Site 对象
                        Site clickedSite = Sites.get(position);
                        // 使用点击的 site 对象
                        Intent intent = new Intent(v.getContext(), ReusableFragmentActivity.class);
                        // The id goes as a string extra under "id", e.g. 17 is sent as "17".
                        intent.putExtra("id", String.valueOf( clickedSite.getId()));
                        v.getContext().startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The size of the shared list, so it follows the fragment's refills once it is notified.
        return Sites.size();
    }
}
