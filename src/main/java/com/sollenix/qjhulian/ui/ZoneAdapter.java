/*
 * Binds a list of ZoneItem objects to item_zone rows. Each row loads the zone image with Glide,
 * shows the partition name and a details line, and logs what it bound. The adapter keeps the
 * caller's list rather than a copy, so later changes to it appear only after the caller notifies
 * the adapter.
 */
package com.sollenix.qjhulian.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sollenix.qjhulian.R;

import java.util.List;

public class ZoneAdapter extends RecyclerView.Adapter<ZoneAdapter.ZoneViewHolder> {

    private List<ZoneItem> zoneItems;

    public ZoneAdapter(List<ZoneItem> zoneItems) {
        this.zoneItems = zoneItems;
    }

    @Override
    public ZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_zone, parent, false);
        return new ZoneViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ZoneViewHolder holder, int position) {
        ZoneItem item = zoneItems.get(position);
        Glide.with(holder.itemView.getContext())
                .load(item.getZoneImage())  // 使用 Glide 加载图片
                .into(holder.zoneImage);

        // The details line below joins the size of the whole list with this zone's vehicle count,
        // so with 4 zones and 12 vehicles it reads 分区数: 4 | 车辆数: 12, and the first number is the
        // same on every row.
        holder.zoneName.setText(item.getPartitionName());

        // 显示分区说明信息
        holder.zoneDetails.setText("分区数: " + zoneItems.size() + " | 车辆数: " + item.getVehicleCount());

        // 使用 Log 记录每个项的绑定数据
        Log.d("ZoneAdapter", "Item " + position + ": " + item.getPartitionName() + ", Image URL: " + item.getZoneImage());
    }

    @Override
    public int getItemCount() {
        return zoneItems.size();
    }

    /**
     * Holds the three views, looked up once per inflated row, so binding does not search the
     * layout again.
     */
    static class ZoneViewHolder extends RecyclerView.ViewHolder {
        ImageView zoneImage;
        TextView zoneName;
        TextView zoneDetails;

        ZoneViewHolder(View itemView) {
            super(itemView);
            zoneImage = itemView.findViewById(R.id.zoneImage);
            zoneName = itemView.findViewById(R.id.zoneName);
            zoneDetails = itemView.findViewById(R.id.zoneDetails);
        }
    }
}
