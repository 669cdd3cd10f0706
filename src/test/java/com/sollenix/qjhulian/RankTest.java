/*
 * Drives the venue leaderboard screen and the ranking tab against the backend and checks what the
 * lists bind on screen. leaderboard() starts from a signed-in main screen, opens the first venue's
 * details and taps through to its board, so the test reaches the board the way a user does. The
 * leaderboard test edits the backend's event and leaderboard data both before the screen opens and
 * while it is open. Its later assertions therefore only hold if the screen's first load and its
 * polling both read that data.
 */
package com.sollenix.qjhulian;

import static com.sollenix.qjhulian.HomeTest.shown;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollenix.qjhulian.ui.frag.RankFragment;
import com.sollenix.qjhulian.ui.mycar.LeaderboardActivity;
import com.sollenix.qjhulian.ui.mycar.ReusableFragmentActivity;
import com.sollenix.qjhulian.ui.myset.MyMainActivity;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import standin.Backend;

/** A venue's leaderboard and the ranking tab (issue 5, jobs 6 and 7). */
public class RankTest extends AppTest {

    /** Whether the image view shows a loaded image. */
    static boolean shows(View image) {
        // The cast throws ClassCastException for a view that is not an ImageView. A null drawable
        // counts as no image loaded.
        return ((ImageView) image).getDrawable() != null;
    }

    /** The first venue's leaderboard, opened from its details as a user does. */
    static LeaderboardActivity leaderboard() throws Exception {
        ReusableFragmentActivity venue = VenueTest.venue(mainScreen("13800000001"), 0).get();
        // Waiting for the venue name makes sure the details have loaded before the leaderboard
        // button is tapped.
        waitFor("the venue's details", () -> "城市赛车场".equals(text(venue, R.id.venue_name)));
        click(venue, R.id.view_leaderboard);
        return next(venue, LeaderboardActivity.class);
    }

    @Test
    public void venueLeaderboardShowsRankingAndCountdown() throws Exception {
        // The end time is set two days and three hours ahead so the countdown's day part reads 2.
        long end = System.currentTimeMillis() + Duration.ofDays(2).plusHours(3).toMillis();
        // The end time is written into event 1 in the local zone's "yyyy-MM-dd HH:mm:ss" form
        // before the board opens, so its first load already sees it.
        backend.find("events", "id", 1).addProperty("end_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(end)));
        LeaderboardActivity board = leaderboard();

        // The list is looked up again on each poll, and the wait continues until the adapter holds
        // four records.
        waitFor("the ranking", () -> rows(board.getWindow().getDecorView(), R.id.leaderboard_recyclerview).getAdapter().getItemCount() == 4);
        RecyclerView list = rows(board.getWindow().getDecorView(), R.id.leaderboard_recyclerview);
        assertEquals("赛道老李", rowText(list, 0, R.id.player_name));
        assertEquals("00:41:250", rowText(list, 0, R.id.player_time));
        // The top row hides its rank number view while the fourth row shows "4".
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rank_number).getVisibility());
        assertEquals("新手小张", rowText(list, 3, R.id.player_name));
        assertEquals("4", rowText(list, 3, R.id.rank_number));
        // The hour may read 03 or 02. For example, 2 days 03:00:00 left at write time becomes 2
        // days 02:59:5x once a few seconds have passed.
        waitFor("the countdown", () -> text(board, R.id.timer).matches("2天 - 0[23]:\\d\\d:\\d\\d"));

        // the board is polled: a new lap time shows within 5 s, with the default avatar when it has none
        backend.list("leaderboard").add(Backend.obj("event_id", 1, "venue_id", 1, "nickname", "漂移小王", "lap_time", "00:39:900"));
        // Time is advanced by the 5 s poll interval so the screen reloads and picks up the added
        // record.
        idleFor(5000);
        // The new lap of 00:39:900 beats the former first place's 00:41:250, so it is expected in
        // row 0. The list is fetched again on each poll because the rows rebind.
        waitFor("the new record", () -> "漂移小王".equals(rowText(rows(board.getWindow().getDecorView(), R.id.leaderboard_recyclerview), 0, R.id.player_name)));
        // The added record has no avatar field, so a non-null drawable means the default image was
        // set.
        waitFor("the default avatar", () -> shows(rows(board.getWindow().getDecorView(), R.id.leaderboard_recyclerview)
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.player_avatar)));
    }

    @Test
    public void rankTabShowsPodiumAndList() throws Exception {
        MyMainActivity main = mainScreen("13800000002");
        click(main, R.id.navigation_my_share);
        // shown() returns the fragment the main screen currently shows. The wait lasts until the
        // tab switch has put a RankFragment there.
        waitFor("the ranking tab", () -> shown(main) instanceof RankFragment);
        View rank = shown(main).getView();
        // The first three players fill the podium views, and only the rest go into the list.
        waitFor("the podium", () -> "赛道老李".equals(text(rank, R.id.rank1Name)));
        assertEquals("黄金会员", text(rank, R.id.top1VipName));
        assertEquals("车手阿明", text(rank, R.id.rank2Name));
        assertEquals("漂移小王", text(rank, R.id.rank3Name));
        RecyclerView list = rows(rank, R.id.leaderboard_recyclerview);
        // Four players minus three on the podium leaves one list row.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("新手小张", rowText(list, 0, R.id.player_name));
        assertEquals("4", rowText(list, 0, R.id.rank_number));
        // In this tab the player_time view holds a membership level text, not a lap time.
        assertEquals("普通会员", rowText(list, 0, R.id.player_time));
        // The badge images load after the texts, so they get their own wait.
        waitFor("the level badges", () -> shows(rank.findViewById(R.id.top1vipImage)) && shows(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.vip)));
    }
}
