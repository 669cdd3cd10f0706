/*
 * Lists package options, binding only the title text, and tracks one selected position. The
 * selection starts at 0, so the first row counts as selected before any click. A click moves the
 * selection and redraws the old and new rows. getSelectedItemId turns the position into the
 * option's id, or -1 when no valid option is at that position.
 */
package com.sollenix.qjhulian.ui.mycar;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollenix.qjhulian.R;

import java.util.List;

public class PackagesAdapter extends RecyclerView.Adapter<PackagesAdapter.ViewHolder> {

    private Context context;
    private List<PackageOption> packageOptions;
    /**
     * Holds a position, not an id. It is never reset, so if the list shrinks it can point past the
     * end, which getSelectedItemId reports as -1.
     */
    private int selectedItem = 0; // 用于跟踪被选择的项

    public PackagesAdapter(Context context, List<PackageOption> packageOptions) {
        this.context = context;
        this.packageOptions = packageOptions; // 接收到的数据

        // The constructor only logs here; it accepts a null or empty list.
        if (packageOptions == null || packageOptions.isEmpty()) {
            Log.e("PackagesAdapter", "packageOptions list is null or empty.");
        } else {
            Log.d("PackagesAdapter", "packageOptions list initialized with size: " + packageOptions.size());
        }
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_package, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PackageOption pkg = packageOptions.get(position);
        holder.textPackageTitle.setText(pkg.getTitle()); // 使用 pkg

        // 更新选择状态
        holder.itemView.setSelected(selectedItem == position);
    }

    // 获取当前选中套餐的 ID
    public int getSelectedItemId() {
        if (packageOptions == null) {
            Log.e("PackagesAdapter", "packageOptions list is null.");
            return -1;
        }
        // With an empty list, the default position 0 fails the size check (0 >= 0), so the result
        // is -1.
        if (selectedItem < 0 || selectedItem >= packageOptions.size()) {
            Log.e("PackagesAdapter", "Invalid selectedItem (" + selectedItem + ") or packageOptions list size (" + packageOptions.size() + ").");
            return -1;
        }
        int id = packageOptions.get(selectedItem).getId();
        Log.d("PackagesAdapter", "Returning ID: " + id + " for selected item at index: " + selectedItem);
        return id;
    }


    @Override
    public int getItemCount() {
        return packageOptions.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textPackageTitle;
        public TextView energy;

        public ViewHolder(View view) {
            super(view);
            textPackageTitle = view.findViewById(R.id.text_package_title);
            energy = view.findViewById(R.id.energy);

            view.setOnClickListener(v -> {
                int position = getAdapterPosition();
                Log.d("PackagesAdapter", "Click event at position: " + position); // 添加日志输出来调试点击事件
                // The click is ignored while the holder has no adapter position, for example
                // during a pending layout change.
                if (position != RecyclerView.NO_POSITION) {
                    int previousItem = selectedItem; // 保存之前的选中状态
                    selectedItem = position; // 更新新选中的项
                    Log.d("PackagesAdapter", "Updated selectedItem to: " + selectedItem); // 输出新的选中项
                    // The old row is redrawn to drop its highlight and the new row to gain it;
                    // clicking the row that is already selected redraws the same row twice.
                    notifyItemChanged(previousItem);
                    notifyItemChanged(selectedItem);

                    // 在此处输出新选中的 ID
                    int selectedId = getSelectedItemId();
                    Log.d("PackagesAdapter", "Selected item ID after click: " + selectedId); // 输出选中项的 id
                }
            });

        }

    }
}
