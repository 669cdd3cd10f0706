/*
 * Binds each leaderboard entry after the top three to a row showing nickname, vip name, avatar,
 * vip badge image and rank number. Rows read the raw JSON objects directly from the list that
 * RankFragment fills.
 */
package com.sollenix.qjhulian.ui.frag;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sollenix.qjhulian.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the leaderboard entries after the top three. Each item is a raw JSON object from the rank
 * response. The list object is shared with RankFragment, which refills it and then notifies.
 */
public class RankAdapter extends RecyclerView.Adapter<RankAdapter.RankViewHolder> {

    /**
     * Held by reference and never modified here, so getItemCount follows the fragment's refills
     * once it calls notifyDataSetChanged.
     */
    private List<JSONObject> rankList;

    public RankAdapter(List<JSONObject> rankList) {
        this.rankList = rankList;
    }

    @NonNull
    @Override
    public RankViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rank_item_layout, parent, false);
        return new RankViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RankViewHolder holder, int position) {
        // A missing key throws and skips the rest of this row, so views not yet set keep what a
        // recycled holder last showed.
        try {
            JSONObject rankData = rankList.get(position);
            holder.rankName.setText(rankData.getString("nickname"));
            holder.rankVipName.setText(rankData.getString("vip_name"));

            // Badge URL is the qjhulian.cdn.host system property, or the default host, plus
            // /app/img/vip/new_<vip>.png; vip "3" gives <host>/app/img/vip/new_3.png. RankFragment
            // builds the same URL for the top three.
            String vipImageUrl = System.getProperty("qjhulian.cdn.host", "https://cdn.example") + "/app/img/vip/new_" + rankData.getString("vip") + ".png";
            Glide.with(holder.itemView.getContext()).load(rankData.getString("headimgurl")).into(holder.rankImage);
            Glide.with(holder.itemView.getContext()).load(vipImageUrl).into(holder.rankvipImage);

            // The list holds the entries after the top three, so position 0 is rank 4
            holder.rankNumber.setText(String.valueOf(position + 4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return rankList.size();
    }

    /**
     * Finds a row's five views once per inflated row so binding does no lookups; rankVipName is
     * the view with id player_time.
     */
    static class RankViewHolder extends RecyclerView.ViewHolder {
        TextView rankName, rankVipName, rankNumber;
        ImageView rankImage, rankvipImage;

        public RankViewHolder(@NonNull View itemView) {
            super(itemView);
            rankName = itemView.findViewById(R.id.player_name);
            rankVipName = itemView.findViewById(R.id.player_time);
            rankNumber = itemView.findViewById(R.id.rank_number);
            rankImage = itemView.findViewById(R.id.player_avatar);
            rankvipImage = itemView.findViewById(R.id.vip);
        }
    }
}
