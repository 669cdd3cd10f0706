/*
 * Binds leaderboard rows to item_leaderboard views in list order, so a row's position is its rank.
 * The first three rows show place icons and hide the number, while later rows show a generic medal
 * and a 1-based rank. Avatars are loaded from their URL with Glide.
 */
package com.sollenix.qjhulian.ui.mycar;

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

public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.LeaderboardViewHolder> {

    /**
     * Held by reference, not copied; the owner changes it and then calls notifyDataSetChanged.
     */
    private List<LeaderboardItem> leaderboardList;

    public LeaderboardAdapter(List<LeaderboardItem> leaderboardList) {
        this.leaderboardList = leaderboardList;
    }

    @NonNull
    @Override
    public LeaderboardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_leaderboard, parent, false);
        return new LeaderboardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LeaderboardViewHolder holder, int position) {
        // Each branch below sets both the icon and the number's visibility, because recycled
        // holders keep the state of the row they showed before.
        LeaderboardItem item = leaderboardList.get(position);
        holder.playerName.setText(item.getPlayerName());
        holder.playerTime.setText(item.getPlayerTime());

        // 设置排行榜图标
        if (position == 0) {
            // Rank comes only from position, so the server's ordering of "data" decides who gets
            // first place.
            holder.rankIcon.setImageResource(R.drawable.ic_first_place); // 第一名
            holder.rank_number.setVisibility(View.GONE);
        } else if (position == 1) {
            holder.rankIcon.setImageResource(R.drawable.ic_second_place); // 第二名
            holder.rank_number.setVisibility(View.GONE);
        } else if (position == 2) {
            holder.rankIcon.setImageResource(R.drawable.ic_third_place); // 第三名
            holder.rank_number.setVisibility(View.GONE);
        } else {
            // Positions 3 and beyond get the medal plus a number, e.g. position 3 shows "4".
            holder.rankIcon.setImageResource(R.drawable.ic_medal); // 普通排名
            holder.rank_number.setVisibility(View.VISIBLE);
            holder.rank_number.setText(String.valueOf(position + 1));
        }

        // 使用 Glide 加载用户头像
        Glide.with(holder.itemView.getContext())
                .load(item.getPlayerAvatarUrl())
                .into(holder.playerAvatar);
    }

    @Override
    public int getItemCount() {
        // Zero items gives an empty list with no placeholder row.
        return leaderboardList.size();
    }

    /**
     * Caches the five child views once per inflated row so binding does no findViewById lookups.
     */
    public static class LeaderboardViewHolder extends RecyclerView.ViewHolder {

        ImageView rankIcon;  // 排行榜图标
        ImageView playerAvatar;  // 选手头像
        TextView playerName;
        TextView playerTime;
        TextView rank_number;

        public LeaderboardViewHolder(@NonNull View itemView) {
            super(itemView);
            rankIcon = itemView.findViewById(R.id.rank_icon); // 排行榜图标
            playerAvatar = itemView.findViewById(R.id.player_avatar); // 选手头像
            playerName = itemView.findViewById(R.id.player_name);
            playerTime = itemView.findViewById(R.id.player_time);
            rank_number = itemView.findViewById(R.id.rank_number);
        }
    }
}
