package com.sollenix.qjhulian;

import com.sollenix.qjhulian.ui.myset.MyMainActivity;

/** The Mine tab's tests start as a user does: logged in, the launcher, the main screen, the Mine tab. */
public abstract class MineTabTest extends AppTest {
    /** The main screen with the Mine tab shown, once its verifyToken has answered. */
    protected static MyMainActivity mineTab(String phone) throws Exception {
        MyMainActivity main = mainScreen(phone);
        click(main, R.id.navigation_my_set);
        String remark = main.getString(R.string.upgrades_are_needed);
        waitFor("the account card", () -> main.findViewById(R.id.vip_remark) != null && text(main, R.id.vip_remark).startsWith(remark));
        return main;
    }
}
