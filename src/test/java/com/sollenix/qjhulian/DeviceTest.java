/*
 * Robolectric tests of the mediahub device screens. The registration activity is built directly,
 * and each fragment is placed in a plain AppCompatActivity by host. They cover registration, the
 * digest login that fills AppData's device list and saves credentials through SpUtil, binding by
 * scanner result or typed MAC, and the Wi-Fi QR code, which ZXing decodes back to text. Some tests
 * hold the backend's monitor while clicking so that the answer comes after the user has left.
 * Native graphics mode gives the QR bitmap real pixels to decode.
 */
package com.sollenix.qjhulian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sollenix.qjhulian.ui.MyScanActivity;
import com.sollenix.qjhulian.ui.RigisterActivitiy;
import com.sollenix.qjhulian.ui.dlg.BindDevFrag;
import com.sollenix.qjhulian.ui.dlg.QRCodeDevFrag;
import com.sollenix.qjhulian.ui.dlg.UserLoginFrag;
import com.sollenix.qjhulian.ui.model.DevInfoModel;
import com.sollenix.qjhulian.ui.service.AppData;
import com.sollenix.qjhulian.util.SpUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The mediahub device account (README, "Screens the app never opens"): registration, the digest
 * login with the device list, adding a device by scan or MAC, the Wi-Fi QR code. Nothing in the
 * app opens these: the activity is started directly, a fragment is hosted in a plain activity.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTest extends AppTest {

    /** A plain activity hosting the fragment, as a screen of the app would. */
    static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its views can be found as soon as host
        // returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    static String message(Dialog d) {
        // android.R.id.message is the TextView in which an AlertDialog shows its message.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The ids of the devices AppData holds for the mediahub user. */
    private static Set<String> devices() {
        List<DevInfoModel> list = new ArrayList<>();
        // GetRemoteDevMaps_ fills the list it is given; collecting into a set drops both order and
        // duplicates.
        AppData.GetAppData().GetRemoteDevMaps_(list);
        return list.stream().map(DevInfoModel::GetDevId).collect(Collectors.toSet());
    }

    @Test
    public void registerStoresTheAccountAndShowsSuccess() {
        RigisterActivitiy reg = Robolectric.buildActivity(RigisterActivitiy.class).setup().get();
        assertNull("the screen asks for no title", reg.getSupportActionBar());
        type(reg, R.id.accountEt, "racer");
        type(reg, R.id.pwdEt, "fast1");
        type(reg, R.id.pwdEt2, "fast1");
        click(reg, R.id.btn);
        waitFor("the success dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(reg.getString(R.string.registe_success), message(done));
        // The negative button of the success dialog is the one that closes the registration
        // screen.
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the screen to close", reg::isFinishing);

        // back pressed while the request runs: the answer shows no dialog over the closed screen
        RigisterActivitiy left = Robolectric.buildActivity(RigisterActivitiy.class).setup().get();
        type(left, R.id.accountEt, "drifter");
        type(left, R.id.pwdEt, "slide2");
        type(left, R.id.pwdEt2, "slide2");
        // The count is taken first, so an equal count afterwards proves the late answer showed no
        // dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        synchronized (backend) { // the stand-in answers once the user has left
            click(left, R.id.btn);
            click(left, R.id.nav_msg_back);
        }
        // The loading view going GONE marks the answer as handled, even though the screen has
        // already closed.
        waitFor("the answer", () -> left.findViewById(R.id.login_loading).getVisibility() == View.GONE);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void registerRefusesEmptyFieldsUnequalPasswordsAndAnExistingName() {
        RigisterActivitiy reg = Robolectric.buildActivity(RigisterActivitiy.class).setup().get();
        // Each check fires in turn: name, password, repeated password, then equality. Each one
        // stops with a toast before any request is sent.
        click(reg, R.id.btn);
        assertEquals("请输入注册的用户名", toast());
        type(reg, R.id.accountEt, "demo");
        click(reg, R.id.btn);
        assertEquals("请输入密码", toast());
        type(reg, R.id.pwdEt, "abc");
        click(reg, R.id.btn);
        assertEquals("请再次输入密码", toast());
        type(reg, R.id.pwdEt2, "abd");
        click(reg, R.id.btn);
        assertEquals("两次输入的密码不一致！", toast());
        // The log holds "METHOD path" entries, so this checks that no registration request was
        // sent at all.
        assertFalse(backend.log.contains("POST /user/OnReg"));

        type(reg, R.id.pwdEt2, "abc");
        // "demo" already exists in the seed data, so the server refuses it, the error dialog
        // shows, and the screen stays open.
        click(reg, R.id.btn);
        waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(reg.getString(R.string.registe_error_hasuser), message(ShadowDialog.getLatestDialog()));
        assertFalse(reg.isFinishing());
    }

    @Test
    public void digestLoginFetchesAndReadsTheUsersDevices() {
        // a short series, and one with a hex letter in its eighth place from the end
        backend.find("mediahub_devices", "DevId", "RHZL-00-AAAA-BBBB-00000001").addProperty("series", "a5031b");
        // The backend records are edited in place before logging in, so the device list answer
        // carries these series values.
        backend.find("mediahub_devices", "DevId", "RHZL-00-AAAA-BBBB-00000002").addProperty("series", "b0000001");
        AppCompatActivity a = host(new UserLoginFrag());
        type(a, R.id.accountEt, "demo");
        type(a, R.id.pwdEt, "demo123");
        click(a, R.id.login_submit);
        waitFor("the login toast", () -> "登录成功".equals(toast()));
        // The auth id is taken from the login reply and held by AppData.
        assertEquals("AUTH501", AppData.GetAppData().GetAuthId());
        waitFor("both devices held", () -> devices().equals(Set.of("RHZL-00-AAAA-BBBB-00000001", "RHZL-00-AAAA-BBBB-00000002")));
        waitFor("the credentials saved", () -> "demo".equals(SpUtil.getString(a, "username")));

        UserLoginFrag second = new UserLoginFrag();
        AppCompatActivity again = host(second);
        // A fresh login fragment fills its fields from the credentials SpUtil saved.
        assertEquals("demo", text(again, R.id.accountEt));
        assertEquals("demo123", text(again, R.id.pwdEt));

        // logging in again and leaving before the answer: the account is still stored
        SpUtil.putString(context(), "username", "");
        // The saved name is cleared first, so the wait below only passes if this second login
        // stores it again.
        synchronized (backend) { // the stand-in answers once the user has left
            click(again, R.id.login_submit);
            again.getSupportFragmentManager().beginTransaction().remove(second).commitNow();
        }
        waitFor("the credentials saved again", () -> "demo".equals(SpUtil.getString(context(), "username")));
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() {
        // The saved name pre-fills the field; the password is then emptied to hit the empty-field
        // check.
        SpUtil.putString(context(), "username", "demo");
        SpUtil.putString(context(), "password", "old");
        AppCompatActivity a = host(new UserLoginFrag());
        type(a, R.id.pwdEt, "");
        click(a, R.id.login_submit);
        assertEquals("用户名和密码不能为空", toast());
        assertFalse(backend.log.contains("POST /user/postLogin"));

        type(a, R.id.pwdEt, "demo124");
        click(a, R.id.login_submit);
        waitFor("the failure toast", () -> "用户名或密码错误，登录失败".equals(toast()));
        // A failed login clears the saved name, and the device list is never requested.
        waitFor("the saved credentials cleared", () -> SpUtil.getString(a, "username").isEmpty());
        assertFalse(backend.log.contains("POST /Iot/Dev/GetUserDevs"));
    }

    @Test
    public void bindDeviceTakesTheScannedCodeOrATypedMac() {
        AppCompatActivity a = host(new BindDevFrag());
        click(a, R.id.scanadd_confirm);
        assertEquals(a.getString(R.string.mac_is_nall), toast());
        // Robolectric grants no permissions by default, so the scan is refused with a toast and no
        // scanner starts.
        click(a, R.id.scanadd_scan);
        assertEquals(a.getString(R.string.request_camera_fail), toast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // Once camera and media permissions are granted, scanning starts MyScanActivity for a
        // result.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        click(a, R.id.scanadd_scan);
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MyScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner stand-in reads the code it is handed and answers as a scan does
        MyScanActivity scanner = Robolectric.buildActivity(MyScanActivity.class,
                new Intent(scan.intent).putExtra("code", "A4:CF:12:00:00:01")).setup().get();
        // The scanner finishes as soon as it is set up, leaving its result code and intent behind.
        assertTrue(scanner.isFinishing());
        // The scanner's result is delivered back to the host as the system would do it, which
        // fills the MAC field.
        shadowOf(a).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("A4:CF:12:00:00:01", text(a, R.id.scanadd_devicemac));

        // logged in to the mediahub as the digest login leaves it
        backend.find("mediahub_users", "acc", "demo").addProperty("auth_code", "c501");
        // The auth state is set directly, with the backend user given the matching auth code,
        // instead of going through a login.
        AppData.GetAppData().SetAuthInfo("AUTH501", "c501");
        click(a, R.id.scanadd_confirm);
        waitFor("the answer", () -> "绑定成功".equals(toast()));
        waitFor("the list fetched again", () -> devices().contains("A4:CF:12:00:00:01"));
        // Binding the same MAC a second time is refused by the backend.
        click(a, R.id.scanadd_confirm);
        waitFor("the refusal", () -> "设备已被绑定".equals(toast()));
    }

    @Test
    public void wifiQrCodeHoldsNameAndPasswordAndRemembersThem() throws Exception {
        AppCompatActivity a = host(new QRCodeDevFrag());
        // Validation checks the network name first and then the password, each with a toast.
        click(a, R.id.confirm);
        assertEquals(a.getString(R.string.input_wlan_name), toast());
        type(a, R.id.wifiname, "Track-5G");
        click(a, R.id.confirm);
        assertEquals(a.getString(R.string.input_wlan_psd), toast());
        type(a, R.id.wifipsd, "go2race");
        click(a, R.id.confirm);
        // A successful confirm hides the input area and shows the generated code.
        assertEquals(View.GONE, a.findViewById(R.id.top_layout).getVisibility());
        Bitmap qr = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.erweima)).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        // The ARGB pixels are read out so ZXing can binarise and decode the bitmap the screen
        // shows.
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
        // The encoded text is the name, then " \n ", then the password.
        assertEquals("Track-5G \n go2race", content);

        // A fresh fragment fills both fields from the values saved when the code was made.
        AppCompatActivity again = host(new QRCodeDevFrag());
        assertEquals("Track-5G", text(again, R.id.wifiname));
        assertEquals("go2race", text(again, R.id.wifipsd));
    }
}
