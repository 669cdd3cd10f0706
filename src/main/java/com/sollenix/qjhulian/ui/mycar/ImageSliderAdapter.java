/*
 * Feeds a RecyclerView-based pager from a list of URLs: each page view is inflated from
 * item_image_slider and Glide loads the URL for its position. The list is held by reference, so
 * changes to it show only after a notify call.
 */
package com.sollenix.qjhulian.ui.mycar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sollenix.qjhulian.R;

import java.util.List;

/**
 * ViewPager2 的轮播图适配器：每个 URL 一页，整页显示一张图片。
 */
public class ImageSliderAdapter extends RecyclerView.Adapter<ImageSliderAdapter.ViewHolder> {

    private Context context;
    private List<String> imageUrls;

    public ImageSliderAdapter(Context context, List<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_image_slider, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Glide cancels any earlier load aimed at the same ImageView, so a recycled page does not
        // end up showing its old image.
        Glide.with(context).load(imageUrls.get(position)).into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return imageUrls.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            // The item layout's root must itself be an ImageView, because the whole view is cast
            // to one; any other root throws ClassCastException.
            imageView = (ImageView) itemView;
        }
    }
}
