/*
 * Drives the launcher's login flows end to end under Robolectric against the test backend. It
 * covers the first-start privacy dialog, password and SMS-code login, the agreement checkbox gate,
 * the language spinner, the agreement links, and the Google, Facebook and DouYin result paths.
 * Most tests start from loginScreen, which marks the first start as done so the privacy dialog is
 * skipped. Success is judged by the next activity started, the UserData preferences and the
 * backend's recorded calls and values. Preferences carry state between launches inside a test:
 * clearing AppPrefs drops the login so the next launch shows the login screen again, while the
 * remembered phone and password survive that clear.
 */
package com.sollenix.qjhulian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.google.gson.JsonObject;
import com.sollenix.qjhulian.douyinapi.DouYinEntryActivity;
import com.sollenix.qjhulian.ui.myset.BindmobileActivity;
import com.sollenix.qjhulian.ui.myset.MyMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Logging in from the launcher (map L): privacy consent, password, SMS code, sign-in services. */
public class LoginTest extends AppTest {

    /** Launches the app past its first start, not logged in: the login screen. */
    private static ActivityController<? extends Activity> loginScreen() throws Exception {
        // Setting firstTime to false in MyPrefsFile skips the privacy dialog that a fresh start
        // shows; commit rather than apply writes it before the launch reads it.
        context().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("firstTime", false).commit();
        ActivityController<? extends Activity> app = launch();
        // The login button marks that the launcher has settled on the login screen, not the main
        // screen; assertNextLaunchOpensMainScreen checks the opposite case by its absence.
        waitFor("the login screen", () -> app.get().findViewById(R.id.btn_login) != null);
        return app;
    }

    /**
     * Until this box is ticked, each login path is refused with the check_agreement toast, as
     * agreementBlocksEveryLoginUntilTicked shows.
     */
    private static void agree(Activity a) {
        ((CheckBox) a.findViewById(R.id.login_check)).setChecked(true);
    }

    /**
     * After a successful login this file holds uid, phone_number, nickname and wallet, which the
     * tests read to tell which account logged in.
     */
    private static SharedPreferences userData() {
        return context().getSharedPreferences("UserData", Context.MODE_PRIVATE);
    }

    /**
     * Answers from the backend arrive after the click returns, so the toast is waited for rather
     * than read at once.
     */
    private static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(toast()));
    }

    /** The next launch skips the login screen for the main screen. */
    private static void assertNextLaunchOpensMainScreen() throws Exception {
        // A fresh launch with a stored login must show no login button and start MyMainActivity on
        // its own.
        Activity again = launch().get();
        assertNull(again.findViewById(R.id.btn_login));
        started(again, MyMainActivity.class);
    }

    @Test
    public void firstLaunchAsksForPrivacyConsent() throws Exception {
        // No firstTime flag has been written, so this launch shows the privacy dialog, which
        // ShadowAlertDialog returns as the latest one.
        ActivityController<? extends Activity> app = launch();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView terms = dialog.findViewById(R.id.text_view_privacy_policy);
        // Takes the first clickable span in the dialog's privacy text; clicking it must open the
        // privacy page under the backend's base URL.
        ClickableSpan link = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0];
        link.onClick(terms);
        assertEquals(backend.base() + "policy/privacy_policy.html", page(app.get()));

        // Declining consent finishes the launcher; idling the main looper lets work posted by the
        // click run before isFinishing is checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.get().isFinishing());

        // Declining stored nothing, so a second launch shows the dialog again; accepting reaches
        // the login screen and stores firstTime as false, which is read with a default of true so
        // a missing key would fail.
        ActivityController<? extends Activity> second = launch();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the login screen", () -> second.get().findViewById(R.id.btn_login) != null);
        assertFalse(context().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getBoolean("firstTime", true));
    }

    @Test
    public void passwordLoginStoresUserAndNextLaunchOpensMainScreen() throws Exception {
        backend.broken.add("/app/index/getGlobalConfig.php"); // an error page in place of the global config does not stop a login
        Activity a = loginScreen().get();
        agree(a);
        type(a, R.id.et_phone_password, "13800000001");
        type(a, R.id.et_password, "drive12");
        // The password drive12 lacks the final character of the account's drive123, so the backend
        // refuses it with the wrong-credentials toast.
        click(a, R.id.btn_login);
        waitForToast("手机号或密码错误");

        type(a, R.id.et_password, "drive123");
        ((CheckBox) a.findViewById(R.id.remember_check)).setChecked(true);
        click(a, R.id.btn_login);
        next(a, MyMainActivity.class);
        // The uid is waited for because the user's data is stored after MyMainActivity has been
        // started; the other fields are read once it is there.
        waitFor("the user's data", () -> userData().getInt("uid", 0) == 10001);
        assertEquals("13800000001", userData().getString("phone_number", null));
        assertEquals("车手阿明", userData().getString("nickname", null));
        assertEquals("88.50", userData().getString("wallet", null));
        assertNextLaunchOpensMainScreen();

        // Clearing AppPrefs drops the login (logout removes its Token from this file), so the next
        // launch shows the login screen. The phone and password still filled in there show that
        // remembered credentials are kept outside AppPrefs.
        context().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        Activity b = loginScreen().get();
        assertEquals("13800000001", text(b, R.id.et_phone_password));
        assertEquals("drive123", text(b, R.id.et_password));
        // logging in again from the filled screen keeps them
        agree(b);
        click(b, R.id.btn_login);
        next(b, MyMainActivity.class);
        context().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        // After a second login from the prefilled screen and another clear, the password is still
        // offered, so logging in with remembered fields does not forget them.
        assertEquals("drive123", text(loginScreen().get(), R.id.et_password));
    }

    @Test
    public void smsLoginChecksPhoneCountsDownAndChecksCode() throws Exception {
        Activity a = loginScreen().get();
        // The verify tab swaps the forms: the SMS layout becomes visible and the password layout
        // is hidden.
        click(a, R.id.tab_verify);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_verify).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_password).getVisibility());
        agree(a);
        // A ten-digit number fails the phone format check on the device: ph_format_err is toasted
        // and no send-code request reaches the backend.
        type(a, R.id.et_phone_verify, "1390000000");
        click(a, R.id.btn_send_code);
        assertEquals(a.getString(R.string.ph_format_err), toast());
        assertEquals(0, calls("code/send-verification-code.php"));

        String phone = "13900000009";
        type(a, R.id.et_phone_verify, phone);
        click(a, R.id.btn_send_code);
        waitForToast(a.getString(R.string.et_code_success));
        // Once the code is sent, the button is disabled for its countdown. After 3.5 s of idle
        // main-looper time it reads 56s.
        assertFalse(a.findViewById(R.id.btn_send_code).isEnabled());
        idleFor(3500);
        assertEquals("56s", text(a, R.id.btn_send_code));

        String code = backend.smsCodes.get(phone);
        // Swaps the sixth character of the backend's code so that only that digit is wrong: 123450
        // becomes 123451 and 123457 becomes 123450, which the code check must still refuse.
        type(a, R.id.et_code, code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0'));
        click(a, R.id.btn_login);
        waitForToast("验证码错误或已失效");

        type(a, R.id.et_code, code);
        click(a, R.id.btn_login);
        next(a, MyMainActivity.class);
        // A successful code login stores this phone number, and the stored uid must match the uid
        // in the backend's users row for that phone.
        waitFor("the user's data", () -> phone.equals(userData().getString("phone_number", null)));
        assertEquals(backend.find("users", "phone_number", phone).get("uid").getAsInt(), userData().getInt("uid", 0));
    }

    @Test
    public void agreementBlocksEveryLoginUntilTicked() throws Exception {
        Activity a = loginScreen().get();
        type(a, R.id.et_phone_password, "13800000001");
        type(a, R.id.et_password, "drive123");
        type(a, R.id.et_phone_verify, "13800000001");
        type(a, R.id.et_code, "123456");
        // The password login, send-code and three sign-in image buttons must each toast
        // check_agreement; the resource entry name labels the assertion so a failure names the
        // button.
        int[] buttons = {R.id.btn_login, R.id.btn_send_code, R.id.imageButton1, R.id.imageButton2, R.id.imageButton3};
        for (int id : buttons) {
            // Resetting the shadow toasts first means each assertion sees only the toast from this
            // click.
            ShadowToast.reset();
            click(a, id);
            assertEquals(a.getResources().getResourceEntryName(id), a.getString(R.string.check_agreement), toast());
        }
        // The login button is tried again with the verify tab active, because there it logs in by
        // code instead of by password.
        click(a, R.id.tab_verify);
        ShadowToast.reset();
        click(a, R.id.btn_login);
        assertEquals(a.getString(R.string.check_agreement), toast());
        // After idling, the refusals must have left no dialog, no started activity and no call to
        // the send-code, password-login or code-login endpoints.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, calls("code/send-verification-code.php") + calls("user/login/password_login.php") + calls("user/login/login.php"));
    }

    /**
     * A 360dp-wide configuration with native graphics makes getLineCount measure real text, so the
     * one-line checks on the agreement links hold for a narrow screen.
     */
    @Test
    @Config(qualifiers = "w360dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths
    public void languageChoiceIsStoredRecreatesScreenAndIsSent() throws Exception {
        // spinner position: stored value, Accept-Language, login button, main screen's first tab
        String[][] choices = {null, {"zh-TW", "tc", "登入", "首頁"}, {"en", "en", "Log in", "Home"}};
        // Only positions 1 and 2 are tried, which is why choices[0] is null. AppPrefs is cleared
        // first so each round starts on the login screen rather than on the main screen left by
        // the previous round's login.
        for (int i = 1; i <= 2; i++) {
            context().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().clear().commit();
            ActivityController<? extends Activity> app = loginScreen();
            Activity a = app.get();
            // The main looper is idled so pending work from the launch runs before the selection
            // is made.
            shadowOf(Looper.getMainLooper()).idle();
            ((Spinner) a.findViewById(R.id.sp_language)).setSelection(i);
            // Recreation replaces the controller's activity, so app.get() differing from a and
            // showing a login button marks the new screen. The choice is then stored in
            // AppSettings as zh-TW or en.
            waitFor("the screen to be recreated", () -> app.get() != a && app.get().findViewById(R.id.btn_login) != null);
            assertEquals(choices[i][0], context().getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getString("Language", null));
            Activity b = app.get();
            assertEquals(i, ((Spinner) b.findViewById(R.id.sp_language)).getSelectedItemPosition());
            assertEquals(choices[i][2], text(b, R.id.btn_login));
            for (Activity screen : new Activity[] {a, b}) { // the agreement links each read on one line
                assertEquals(1, ((TextView) screen.findViewById(R.id.tv_service_agreement)).getLineCount());
                assertEquals(1, ((TextView) screen.findViewById(R.id.tv_privacy_policy)).getLineCount());
            }

            agree(b);
            type(b, R.id.et_phone_password, "13800000002");
            type(b, R.id.et_password, "race456");
            click(b, R.id.btn_login);
            // Logging in on the recreated screen carries the language onward: the main screen's
            // first tab label matches the choice, and the backend records the Accept-Language sent
            // with the password login, tc for zh-TW and en for en.
            ViewGroup tab = next(b, MyMainActivity.class).findViewById(R.id.navigation_my_site);
            assertEquals(choices[i][3], ((TextView) tab.getChildAt(1)).getText().toString());
            assertEquals(choices[i][1], backend.languages.get("/app/user/login/password_login.php"));
        }
    }

    @Test
    public void theOlderTraditionalChineseSettingOpensTheMainScreenOnce() throws Exception {
        // The stored value is ch-TW rather than the zh-TW the spinner writes. The main screen must
        // still read it as Traditional Chinese and label its first tab 首頁, the same label the
        // zh-TW round expects.
        context().getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit().putString("Language", "ch-TW").commit();
        MyMainActivity main = mainScreen("13800000001");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("首頁", ((TextView) ((ViewGroup) main.findViewById(R.id.navigation_my_site)).getChildAt(1)).getText().toString());
    }

    @Test
    public void agreementLinksOpenTheStandinPages() throws Exception {
        Activity a = loginScreen().get();
        int[] links = {R.id.tv_service_agreement, R.id.tv_privacy_policy};
        String[] pages = {"policy/user_agreement.html", "policy/privacy_policy.html"};
        // Each agreement link opens its page under the backend's base URL: index 0 the user
        // agreement and index 1 the privacy policy.
        for (int i = 0; i < links.length; i++) {
            click(a, links[i]);
            assertEquals(backend.base() + pages[i], page(a));
        }
    }

    @Test
    public void signInButtonsRunToTheirStandinsAnswers() throws Exception {
        Activity a = loginScreen().get();
        agree(a);
        // Each sign-in button ends on the device here: imageButton2 toasts that Google Play
        // services are unavailable, imageButton3 toasts a cancelled login, and imageButton1 shows
        // the line_app_required_title dialog.
        click(a, R.id.imageButton2);
        assertEquals("当前设备没有可用的 Google Play 服务，无法使用 Google 登录", toast());
        click(a, R.id.imageButton3);
        assertEquals("登录已取消", toast());
        click(a, R.id.imageButton1);
        AlertDialog line = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(line.isShowing());
        assertEquals(a.getString(R.string.line_app_required_title), shadowOf(line).getTitle().toString());
        // None of these early endings may call the Google or Facebook login endpoint.
        assertEquals(0, calls("user/login/google_login.php") + calls("user/login/facebook_login.php"));
    }

    /** Hands the login screen's Google launcher the result the sign-in screen would send back. */
    private static void googleResult(Activity a, Intent data) {
        // The registry's saved state lists each registered launcher's key and request code in two
        // index-aligned lists; saving it is how the test learns the request code of the login
        // screen's launcher.
        Bundle registered = new Bundle();
        ((ComponentActivity) a).getActivityResultRegistry().onSaveInstanceState(registered);
        ArrayList<String> keys = registered.getStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS");
        ArrayList<Integer> codes = registered.getIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS");
        for (int i = 0; i < keys.size(); i++) {
            // Launchers registered through registerForActivityResult get keys beginning
            // activity_rq#. The first such key's code receives RESULT_OK with data, as if the
            // sign-in screen had returned it.
            if (keys.get(i).startsWith("activity_rq#")) {
                ((ComponentActivity) a).getActivityResultRegistry().dispatchResult(codes.get(i), Activity.RESULT_OK, data);
                return;
            }
        }
        // A missing key means no such launcher was registered, and the message lists the keys that
        // were.
        throw new AssertionError("no launcher in " + keys);
    }

    @Test
    public void googleSignInOfABoundAccountOpensMainScreen() throws Exception {
        Activity a = loginScreen().get();
        // No agreement tick is made before this result. The extras carry an id the backend links
        // to uid 10001, so the main screen opens.
        googleResult(a, new Intent().putExtra("id", "g-20001").putExtra("email", "aming@example.com")
                .putExtra("display_name", "A Ming").putExtra("photo_url", backend.base() + "img/g.png"));
        next(a, MyMainActivity.class);
        waitFor("the user's data", () -> userData().getInt("uid", 0) == 10001);
    }

    @Test
    public void facebookSignInOfANewAccountBindsAPhone() throws Exception {
        Activity a = loginScreen().get();
        // The Facebook result is delivered straight through onActivityResult with request code
        // 64206. Its unbound user_id leads to BindmobileActivity with type facebook.
        shadowOf(a).callOnActivityResult(64206, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token")
                .putExtra("user_id", "fb-777").putExtra("name", "Drift Wang").putExtra("email", "wang@example.com"));
        BindmobileActivity bind = next(a, BindmobileActivity.class);
        assertEquals("facebook", bind.getIntent().getStringExtra("type"));

        type(bind, R.id.et_phone_number, "13800000002");
        click(bind, R.id.btn_get_verification_code);
        waitForToast(bind.getString(R.string.et_code_success));
        // As on the login screen, sending disables the button, and a code with one digit swapped
        // is refused before the right one binds the phone and logs in as uid 10002.
        assertFalse(bind.findViewById(R.id.btn_get_verification_code).isEnabled());
        String code = backend.smsCodes.get("13800000002");
        type(bind, R.id.et_verification_code, code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0'));
        click(bind, R.id.btn_login);
        waitForToast("验证码错误或已失效");

        type(bind, R.id.et_verification_code, code);
        click(bind, R.id.btn_login);
        next(bind, MyMainActivity.class);
        waitFor("the user's data", () -> userData().getInt("uid", 0) == 10002);
        assertNextLaunchOpensMainScreen();
    }

    private static Activity douyinResult(String authCode) {
        // Starts DouYinEntryActivity with the given auth_code plus fixed type, error_code,
        // permissions and state extras; setup takes it through creation, where it acts on them.
        Intent result = new Intent(context(), DouYinEntryActivity.class).putExtra("type", 2).putExtra("error_code", 0)
                .putExtra("auth_code", authCode).putExtra("granted_permissions", "user_info").putExtra("state", "login");
        return Robolectric.buildActivity(DouYinEntryActivity.class, result).setup().get();
    }

    @Test
    public void douyinResultLogsInABoundAccountOrAsksToBindAPhone() throws Exception {
        // dy-30002 belongs to uid 10002 and goes straight to the main screen. dy-new is unbound,
        // so the bind screen opens with type dy, and AppPrefs keeps the account's details as JSON
        // under userInfo, with the auth code as the id.
        next(douyinResult("dy-30002"), MyMainActivity.class);
        waitFor("the user's data", () -> userData().getInt("uid", 0) == 10002);

        BindmobileActivity bind = next(douyinResult("dy-new"), BindmobileActivity.class);
        assertEquals("dy", bind.getIntent().getStringExtra("type"));
        JsonObject info = com.google.gson.JsonParser.parseString(context().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                .getString("userInfo", "")).getAsJsonObject();
        assertEquals("dy-new", info.get("id").getAsString());
    }
}
