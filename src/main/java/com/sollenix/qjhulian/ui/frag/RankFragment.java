/*
 * Shows the leaderboard: after the view is created it fetches the rankings, fills three fixed
 * podium slots from the first entries and lists the rest in a RecyclerView. Entries 0 to 2 go to
 * the podium views, and entries from index 3 on are copied into rankData, the list RankAdapter was
 * built with, which numbers its rows from 4. Network and parse errors are only printed, leaving
 * the views as inflated.
 */
package com.sollenix.qjhulian.ui.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankFragment extends Fragment {

    private RecyclerView recyclerView;
    private RankAdapter rankAdapter;

    private TextView top1Name, top2Name, top3Name, top1VipName, top2VipName, top3VipName;
    private ImageView top1Image, top2Image, top3Image, top1vipImage, top2vipImage, top3vipImage;
    /**
     * Shared with rankAdapter by reference; loadRankings clears and refills it, then notifies. It
     * belongs to the fragment instance, so it outlives a destroyed and recreated view.
     */
    private List<JSONObject> rankData = new ArrayList<>();

    private ApiService apiService;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rank, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are initialised before the request starts, so the callback always finds the podium
        // views and adapter in place.
        apiService = new ApiService(getContext());

        initializeViews(view);
        loadRankings();
    }

    private void initializeViews(View view) {
        recyclerView = view.findViewById(R.id.leaderboard_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        rankAdapter = new RankAdapter(rankData);
        recyclerView.setAdapter(rankAdapter);

        top1Name = view.findViewById(R.id.rank1Name);
        top2Name = view.findViewById(R.id.rank2Name);
        top3Name = view.findViewById(R.id.rank3Name);

        top1VipName = view.findViewById(R.id.top1VipName);
        top2VipName = view.findViewById(R.id.top2VipName);
        top3VipName = view.findViewById(R.id.top3VipName);

        top1Image = view.findViewById(R.id.top1Image);
        top2Image = view.findViewById(R.id.top2Image);
        top3Image = view.findViewById(R.id.top3Image);

        top1vipImage = view.findViewById(R.id.top1vipImage);
        top2vipImage = view.findViewById(R.id.top2vipImage);
        top3vipImage = view.findViewById(R.id.top3vipImage);
    }

    private void loadRankings() {
        apiService.getRequest("user/top/GetTopRanks.php",
                response -> {
                    // Check if fragment is attached to activity before proceeding
                    if (!isAdded() || getActivity() == null || isDetached()) {
                        return; // Fragment is not in a valid state, so return early
                    }

                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // Expects a data array of objects with vip, nickname, vip_name and
                        // headimgurl, ordered by rank.
                        JSONArray jsonArray = jsonResponse.getJSONArray("data");

                        // Every entry's fields are read, even past index 2, so a missing key in
                        // any entry aborts before rankData is refilled. With 5 entries, indices 0
                        // to 2 fill podium slots 1 to 3, and indices 3 and 4 become list rows
                        // shown as ranks 4 and 5. With only 2 entries, the third podium slot keeps
                        // its layout content and the list ends up empty.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject rankObject = jsonArray.getJSONObject(i);

                            String vip = rankObject.getString("vip");
                            String nickname = rankObject.getString("nickname");
                            String vipName = rankObject.getString("vip_name");
                            String headImgUrl = rankObject.getString("headimgurl");
                            String vipImageUrl = System.getProperty("qjhulian.cdn.host", "https://cdn.example") + "/app/img/vip/new_" + vip + ".png";

                            if (i == 0) {
                                top1Name.setText(nickname);
                                top1VipName.setText(vipName);
                                Glide.with(getContext()).load(headImgUrl).into(top1Image);
                                Glide.with(getContext()).load(vipImageUrl).into(top1vipImage);
                            } else if (i == 1) {
                                top2Name.setText(nickname);
                                top2VipName.setText(vipName);
                                Glide.with(getContext()).load(headImgUrl).into(top2Image);
                                Glide.with(getContext()).load(vipImageUrl).into(top2vipImage);
                            } else if (i == 2) {
                                top3Name.setText(nickname);
                                top3VipName.setText(vipName);
                                Glide.with(getContext()).load(headImgUrl).into(top3Image);
                                Glide.with(getContext()).load(vipImageUrl).into(top3vipImage);
                            }
                        }

                        // Starts at index 3 to match RankAdapter's position + 4 numbering. Array
                        // index 3 becomes list position 0, shown as rank 4. Cleared first, so a
                        // view made again on this instance does not repeat the entries.
                        rankData.clear();
                        for (int i = 3; i < jsonArray.length(); i++) {
                            rankData.add(jsonArray.getJSONObject(i));
                        }
                        // Same object as rankAdapter, set in initializeViews.
                        recyclerView.getAdapter().notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // Errors are only printed; the podium and list keep whatever they showed
                    // before.
                    error.printStackTrace();
                }
        );
    }
}
