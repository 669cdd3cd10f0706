package com.sollenix.qjhulian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.sollenix.qjhulian.ui.frag.WebViewActivity;
import com.sollenix.qjhulian.ui.myset.MyMainActivity;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Mine tab's tests start as a user does: logged in, the launcher, the main screen, the Mine tab. */
public abstract class MineTabTest extends AppTest {
    /** The main screen with the Mine tab shown, once its verifyToken has answered. */
    protected static MyMainActivity mineTab(String phone) throws Exception {
        loggedIn(phone);
        ActivityController<? extends Activity> app = launch();
        MyMainActivity main = next(app.get(), MyMainActivity.class);
        click(main, R.id.navigation_my_set);
        String remark = main.getString(R.string.upgrades_are_needed);
        waitFor("the account card", () -> main.findViewById(R.id.vip_remark) != null && text(main, R.id.vip_remark).startsWith(remark));
        return main;
    }

    /** Presses a button of the latest alert dialog, once one shows, and runs its listener. */
    protected static AlertDialog press(int which) {
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    protected static String clip() {
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The address the WebViewActivity that from started loads. */
    protected static String page(Activity from) {
        WebViewActivity web = next(from, WebViewActivity.class);
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
