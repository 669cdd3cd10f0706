/*
 * Tests the Mine tab's wallet rows for user 13800000001: redeeming a code in Codes and recharging
 * in PurchaseActivity. mineTab() from MineTabTest opens the tab. redeem() types a code and submits
 * it. purchase() opens the recharge screen and waits until it shows three products and the
 * balance. Recharge tests check the orders stored in the backend's recharge_orders list.
 */
package com.sollenix.qjhulian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.sollenix.qjhulian.ui.frag.Codes;
import com.sollenix.qjhulian.ui.frag.PurchaseActivity;
import com.sollenix.qjhulian.ui.myset.MyMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The wallet rows of the Mine tab: energy codes and recharge. */
public class WalletTest extends MineTabTest {
    private static void redeem(Codes codes, String code) {
        type(codes, R.id.etRedeemCode, code);
        click(codes, R.id.btnRedeem);
    }

    @Test
    public void redeemCodeAddsEnergyAndTheTabRefreshesOnReturn() throws Exception {
        MyMainActivity main = mineTab("13800000001");
        click(main, R.id.vip);
        // Codes is started for a result, and that result is what makes the tab refresh later on.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Codes.class.getName(), started.intent.getComponent().getClassName());
        // The recorded intent is replayed into a real Codes activity, since Robolectric doesn't
        // launch it.
        Codes codes = Robolectric.buildActivity(Codes.class, started.intent).setup().get();
        // A code of only spaces is refused with a toast checked straight away, with no waitFor,
        // unlike the server's answer below.
        redeem(codes, "   ");
        assertEquals("请输入兑换码", toast());
        redeem(codes, "NOPE-0000");
        waitFor("the server's message", () -> "兑换码不存在".equals(toast()));
        redeem(codes, "ENERGY100");
        // press returns the dialog it confirmed, so its message can be checked afterwards.
        AlertDialog done = press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("本次兑换电池值为: 100", shadowOf(done).getMessage().toString());
        assertTrue(codes.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(codes).getResultCode());
        // Robolectric doesn't send results back, so Codes' result code and intent are handed to
        // the main screen by hand.
        shadowOf(main).receiveResult(started.intent, shadowOf(codes).getResultCode(), shadowOf(codes).getResultIntent());
        waitFor("the refreshed energy", () -> "220".equals(text(main, R.id.tv_energy_value)));
    }

    private static Button rechargeButton(PurchaseActivity buy) {
        ViewGroup screen = (ViewGroup) buy.findViewById(R.id.gridView).getParent();
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i).getId() == R.id.rechargeButton) return (Button) screen.getChildAt(i);
        }
        throw new AssertionError("no recharge button");
    }

    private static PurchaseActivity purchase() throws Exception {
        MyMainActivity main = mineTab("13800000001");
        click(main, R.id.btn_recharge);
        PurchaseActivity buy = next(main, PurchaseActivity.class);
        GridView grid = buy.findViewById(R.id.gridView);
        // The grid is populated once the three products have loaded.
        waitFor("the products", () -> grid.getChildCount() == 3);
        waitFor("the balance", () -> "88.50".equals(text(buy, R.id.textViewBalance)));
        return buy;
    }

    @Test
    public void rechargeMakesAnUnpaidOrderAndOpensThePayAgreement() throws Exception {
        PurchaseActivity buy = purchase();
        GridView grid = buy.findViewById(R.id.gridView);
        // Child 1 is the second product, and clicking it selects that product.
        Button product = grid.getChildAt(1).findViewById(R.id.rechargeButton);
        assertEquals("中电池包/30元", product.getText().toString());
        product.performClick();
        click(buy, R.id.layoutAlipay);
        assertTrue(((CheckBox) buy.findViewById(R.id.checkBoxZfb)).isChecked());
        rechargeButton(buy).performClick();
        // The recharge attempt ends in the pay_err toast, yet an order with channel and amount is
        // still stored, as checked next.
        waitFor("the payment's answer", () -> buy.getString(R.string.pay_err).equals(toast()));
        JsonObject order = backend.list("recharge_orders").get(0).getAsJsonObject();
        assertEquals("alipay", order.get("channel").getAsString());
        assertEquals("30.00", order.get("amount").getAsString());

        click(buy, R.id.agreementTextView);
        // page() gives the address the agreement link opened, built from the backend's base URL.
        assertEquals(backend.base() + "policy/pay_agreement.html", page(buy));
    }

    @Test
    public void customAmountAndPaymentMethodRules() throws Exception {
        PurchaseActivity buy = purchase();
        CheckBox weChat = buy.findViewById(R.id.checkBoxWeChat);
        CheckBox alipay = buy.findViewById(R.id.checkBoxZfb);
        // With no payment method chosen, recharging is refused with the title_payment_method
        // toast.
        rechargeButton(buy).performClick();
        assertEquals(buy.getString(R.string.title_payment_method), toast());
        click(buy, R.id.layoutAlipay);
        // Choosing WeChat after Alipay unchecks Alipay, so at most one method stays checked.
        click(buy, R.id.layoutWeChat);
        assertTrue(weChat.isChecked());
        assertFalse(alipay.isChecked());
        // 3.99 is refused with error_minimum_recharge, while 10 is accepted and stored as "10.00".
        type(buy, R.id.editTextCustomRecharge, "3.99");
        rechargeButton(buy).performClick();
        assertEquals(buy.getString(R.string.error_minimum_recharge), toast());
        type(buy, R.id.editTextCustomRecharge, "10");
        rechargeButton(buy).performClick();
        waitFor("the WeChat order", () -> backend.list("recharge_orders").size() == 1);
        JsonObject order = backend.list("recharge_orders").get(0).getAsJsonObject();
        assertEquals("wechat", order.get("channel").getAsString());
        assertEquals("10.00", order.get("amount").getAsString());
    }
}
