/*
 * Checks the Mine tab against the backend's account 13800000001. It covers the card values from
 * verifyToken, the nickname, level and ID taps, and the rows that open About, the member centre,
 * customer service, energy, feedback, settings and the app link. Every test except the last enters
 * through mineTab, which waits for the card's upgrade remark. The last uses mainScreen and clears
 * the backend's tokens before the tab opens, so the login dialog appears instead of the card.
 * Results are read from view text, toasts, the clipboard, opened pages and the backend's stored
 * lists.
 */
package com.sollenix.qjhulian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollenix.qjhulian.ui.UserLoginActivity;
import com.sollenix.qjhulian.ui.frag.AboutActivity;
import com.sollenix.qjhulian.ui.frag.EnergyListActivity;
import com.sollenix.qjhulian.ui.frag.FeedbackActivity;
import com.sollenix.qjhulian.ui.frag.SettingsActivity;
import com.sollenix.qjhulian.ui.myset.MyMainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The Mine tab's account card and the rows that open the account's screens. */
public class MineTest extends MineTabTest {
    @Test
    public void accountCardShowsTheUserFromVerifyToken() throws Exception {
        MyMainActivity main = mineTab("13800000001");
        // The card fills from verifyToken's answer: the ID with an ID: prefix, wallet 88.50,
        // energy 120 and 150 batteries still needed for the next level.
        assertEquals("ID:10001", text(main, R.id.uidd));
        assertEquals("88.50", text(main, R.id.money_nub));
        assertEquals("120", text(main, R.id.tv_energy_value));
        assertEquals("距离升级还需150电池", text(main, R.id.vip_remark));
        // RankTest.shows decides whether the badge image has been set; it is waited for because
        // the image arrives after the text.
        waitFor("the level badge", () -> RankTest.shows(main.findViewById(R.id.vip_image)));
        // verifyToken stored the user: the tab shows the name and level from then on
        click(main, R.id.navigation_my_site);
        click(main, R.id.navigation_my_set);
        waitFor("the stored name", () -> "车手阿明".equals(text(main, R.id.username)));
        assertEquals("白银会员", text(main, R.id.level));
        assertEquals("白银会员", text(main, R.id.vip_detail_level));
    }

    @Test
    public void nicknameLevelAndIdTaps() throws Exception {
        MyMainActivity main = mineTab("13800000001");
        click(main, R.id.username);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Saving an empty nickname keeps the dialog open and toasts nickname_empty.
        dialog.findViewById(R.id.btn_edit).performClick();
        assertEquals(main.getString(R.string.nickname_empty), toast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edit_nickname)).setText(" 新昵称 ");
        // The spaced entry is trimmed before it is saved and shown, and a successful save closes
        // the dialog.
        dialog.findViewById(R.id.btn_edit).performClick();
        waitFor("the new nickname", () -> "新昵称".equals(text(main, R.id.username)));
        assertFalse(dialog.isShowing());

        // Tapping the level asks the backend for the upgrade requirement; its message replaces the
        // card remark and is also toasted.
        click(main, R.id.level);
        waitFor("the upgrade requirement", () -> "再消费150电池即可升级".equals(text(main, R.id.vip_remark)));
        assertEquals("再消费150电池即可升级", toast());

        // The ID tap copies the user's ID; the clip only has to end with 10001, so a prefix is
        // allowed.
        click(main, R.id.uidd);
        assertEquals(main.getString(R.string.user_id_copied), toast());
        assertTrue(clip().endsWith("10001"));
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePolicyPages() throws Exception {
        MyMainActivity main = mineTab("13800000001");
        click(main, R.id.layout_about);
        AboutActivity about = next(main, AboutActivity.class);
        // About shows V1.0.1 and links to the same policy pages the login screen opens.
        assertEquals("V1.0.1", text(about, R.id.txtVersion));
        click(about, R.id.privacy_policy);
        assertEquals(backend.base() + "policy/privacy_policy.html", page(about));
        click(about, R.id.user_agreement);
        assertEquals(backend.base() + "policy/user_agreement.html", page(about));
    }

    @Test
    public void memberCentreAndCustomerServiceOpenTheirPages() throws Exception {
        MyMainActivity main = mineTab("13800000001");
        click(main, R.id.vip_detail);
        // The member centre page receives level, cumulative, levelMessage and language as query
        // parameters; levelMessage is the same 150 the card shows as still needed.
        assertEquals(backend.base() + "memberCenter.html?level=2&cumulative=351&levelMessage=150&language=zh", page(main));
        click(main, R.id.nub);
        String chat = page(main);
        // Customer service sends the uid as openid, the nickname followed by the phone in
        // brackets, and the avatar URL, with the name and URL percent-encoded by Uri.encode.
        assertTrue(chat, chat.contains("openid=10001&nickname=" + Uri.encode("车手阿明") + "(13800000001)&avatar=" + Uri.encode(backend.base() + "img/avatar1.png")));
    }

    @Test
    public void settingsFeedbackAndEnergyScreens() throws Exception {
        MyMainActivity main = mineTab("13800000001");
        click(main, R.id.left_layout);
        EnergyListActivity energy = next(main, EnergyListActivity.class);
        ListView list = energy.findViewById(R.id.list_energy);
        // Two energy rows come back, each formatted as a place name, a full-width colon and the
        // amount.
        waitFor("the energy list", () -> list.getAdapter().getCount() == 2);
        assertEquals("城市赛车场：40", list.getAdapter().getItem(0));
        assertEquals("湖畔漂移场：15", list.getAdapter().getItem(1));

        click(main, R.id.report_feedback);
        FeedbackActivity feedback = next(main, FeedbackActivity.class);
        // An empty feedback is refused with a toast. A filled one is sent, the screen finishes,
        // and the backend's feedback list holds the text.
        click(feedback, R.id.btn_submit);
        assertEquals("请输入反馈内容", toast());
        type(feedback, R.id.et_feedback, "希望增加夜间场次");
        click(feedback, R.id.btn_submit);
        waitFor("the feedback to be sent", feedback::isFinishing);
        assertEquals("感谢您的反馈", toast());
        assertEquals("希望增加夜间场次", backend.list("feedback").get(0).getAsJsonObject().get("content").getAsString());

        click(main, R.id.layout_set);
        SettingsActivity settings = next(main, SettingsActivity.class);
        ((Spinner) settings.findViewById(R.id.sp_language)).setSelection(2);
        // Position 2 stores en in AppSettings and restarts MyMainActivity in English, where the
        // card remark also comes back in English.
        waitFor("the language to be stored", () -> "en".equals(context().getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getString("Language", "")));
        MyMainActivity english = next(settings, MyMainActivity.class);
        assertEquals("Home", ((TextView) ((ViewGroup) english.findViewById(R.id.navigation_my_site)).getChildAt(1)).getText().toString());
        click(english, R.id.navigation_my_set);
        waitFor("the English account card", () -> "To the next level: 150 Batteries".equals(text(english, R.id.vip_remark)));
        click(english, R.id.layout_set);
        SettingsActivity again = next(english, SettingsActivity.class);
        // Reopening settings shows the stored choice still selected.
        assertEquals(2, ((Spinner) again.findViewById(R.id.sp_language)).getSelectedItemPosition());
        // Logout removes the Token from AppPrefs and starts UserLoginActivity.
        click(again, R.id.btn_logout);
        assertFalse(context().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).contains("Token"));
        started(again, UserLoginActivity.class);
    }

    @Test
    public void copyAppLink() throws Exception {
        MyMainActivity main = mineTab("13800000001");
        click(main, R.id.cony_link);
        // The positive button of the app link dialog copies the download URL under the backend's
        // base and toasts copy_link_success.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(backend.base() + "download/app-release.apk", clip());
        assertEquals(main.getString(R.string.copy_link_success), toast());
    }

    @Test
    public void expiredTokenShowsTheLoginDialogWhichLogsOut() throws Exception {
        MyMainActivity main = mainScreen("13800000001");
        // With the backend's tokens cleared, the stored login is no longer recognised, so opening
        // the tab shows the login dialog, whose positive button is pressed.
        backend.tokens.clear();
        click(main, R.id.navigation_my_set);
        AlertDialog dialog = press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("登陆账号，可查看更多内容", shadowOf(dialog).getMessage().toString());
        click(main, R.id.vip_detail); // no account data: the member centre stays closed
        // The Token is gone from AppPrefs and the login screen comes next, so the dialog's button
        // both logs out and opens login.
        assertFalse(context().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).contains("Token"));
        UserLoginActivity login = next(main, UserLoginActivity.class);
        assertTrue(login.findViewById(R.id.btn_login) != null);
    }
}
