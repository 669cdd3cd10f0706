/*
 * Binds the shared list of Order objects to item_order rows in a RecyclerView. Each view holder
 * wires its buttons once when it is created. onBindViewHolder then fills the text, stores the
 * row's pay type on the holder and shows or hides the complete button. The complete button reads
 * the id from the row's TextView and the pay type from the holder and passes both to
 * OnOrderCompleteListener, so the adapter sends no request itself.
 */
package com.sollenix.qjhulian.ui.frag;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;

import java.util.List;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.OrderViewHolder> {
    /**
     * The same list object the activity passed in; whoever changes its contents must call a notify
     * method afterwards.
     */
    private List<Order> orders;
    private static ApiService apiService; // 引入 ApiService 实例
    private OnOrderCompleteListener listener; // 定义回调接口

    private Context context;

    public OrdersAdapter(Context context,List<Order> orders, OnOrderCompleteListener listener) {
        this.orders = orders;
        this.apiService = new ApiService(context);

        this.listener = listener;
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order, parent, false);
        return new OrderViewHolder(view,listener); // 将listener传递给ViewHolder
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        Order order = orders.get(position);
        holder.bind(order);
        holder.tvStatus.setText(order.getStatus());
        // Stored on the holder because its click listener was built once in the constructor and
        // reads payType at click time, so a recycled holder reports the pay type of the order
        // currently bound to it.
        holder.payType =order.getPayType();
        // The complete button shows only when the status text is exactly "正在驾驶". Both branches set
        // visibility because recycled holders keep whatever state their previous order left.
        if ("正在驾驶".equals(order.getStatus())) {
            holder.btnCompleteOrder.setVisibility(View.VISIBLE);
        } else {
            holder.btnCompleteOrder.setVisibility(View.GONE);
        }

        // The appeal button is hidden on every row, whatever the order's status.
        holder.btnOrder_Appeal.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }


    // 定义回调接口
    public interface OnOrderCompleteListener {
        /**
         * Receives the order id as displayed in the row and the pay type of the order bound to it.
         */
        void onOrderComplete(String orderId,String payType);
    }

    static class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView tvOrderId, tvSerialNumber, tvStatus, tvPaymentAmount, tvStartTime, tvEndTime;
        Button btnCopyOrderId,btnCompleteOrder,btnOrder_Appeal;
        String payType;
        private OnOrderCompleteListener listener; // 添加listener作为成员变量

        public OrderViewHolder(@NonNull View itemView,OnOrderCompleteListener listener) {
            super(itemView);
            this.listener = listener; // 确保在ViewHolder中初始化listener
            tvOrderId = itemView.findViewById(R.id.tvOrderId);
            tvSerialNumber = itemView.findViewById(R.id.tvSerialNumber);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvPaymentAmount = itemView.findViewById(R.id.tvPaymentAmount);
            tvStartTime = itemView.findViewById(R.id.tvStartTime);
            tvEndTime = itemView.findViewById(R.id.tvEndTime);
            btnCopyOrderId = itemView.findViewById(R.id.btnCopyOrder);
            btnCompleteOrder = itemView.findViewById(R.id.btnCopyOrder_off);

            btnCopyOrderId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("订单ID", tvOrderId.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(itemView.getContext(), "订单ID已复制到剪贴板", Toast.LENGTH_SHORT).show();
                }
            });

            btnOrder_Appeal = itemView.findViewById(R.id.btnOrder_Appeal);
            btnOrder_Appeal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(itemView.getContext(), "申诉订单", Toast.LENGTH_SHORT).show();
                }
            });

            btnCompleteOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // tvOrderId holds exactly getOrderId(), since bind sets it with no prefix, so
                    // the id sent matches the bound order.
                    String orderId = tvOrderId.getText().toString();
                    // Without a listener the click does nothing.
                    if (listener != null) {
                        listener.onOrderComplete(orderId,payType);
                    }
                }
            });

        }


        /**
         * Copies each Order field into its TextView unchanged, so the payment amount appears
         * exactly as the server's string.
         */
        void bind(Order order) {
            tvOrderId.setText(order.getOrderId());
            tvSerialNumber.setText(order.getSerialNumber());
            tvStatus.setText(order.getStatus());
            tvPaymentAmount.setText(order.getPaymentAmount());
            tvStartTime.setText(order.getStartTime());
            tvEndTime.setText(order.getEndTime());
        }
    }
}
