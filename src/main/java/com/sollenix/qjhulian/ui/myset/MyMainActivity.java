/*
 * Hosts a four-tab bottom bar over a single content frame and shows one fragment at a time. Each
 * tab is a LinearLayout whose first child is its icon and whose second is its label. A click
 * creates a fresh fragment, replaces whatever is in R.id.contentFrame, and recolors the bar so
 * only the chosen tab uses the highlight color. On first creation the site tab is shown; after
 * re-creation the fragment restored by the FragmentManager is kept, and the tab matching its class
 * is highlighted.
 */
package com.sollenix.qjhulian.ui.myset;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.frag.CarFragment;
import com.sollenix.qjhulian.ui.frag.MineFragment;
import com.sollenix.qjhulian.ui.frag.RankFragment;
import com.sollenix.qjhulian.ui.service.BaseActivity;

public class MyMainActivity extends BaseActivity {

    private LinearLayout navigationMySite, navigationMyShare, navigationMyCar, navigationMySet;
    private ImageView siteIcon, shareIcon, carIcon, mineIcon;
    private TextView siteText, shareText, carText, mineText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_site);

        // 初始化视图和点击监听器
        initViews();

        // 默认选中“我的网站”
        if (savedInstanceState == null) {
            showFragment(new MySiteFragment(), R.id.navigation_my_site);
        } else {
            // Made again (e.g. turned): the restored fragment is shown, so its tab is highlighted.
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.contentFrame);
            // The chain maps each fragment class to its tab; null or any other class,
            // MySiteFragment included, falls through to the site tab. For example, a restored
            // CarFragment highlights navigation_my_car.
            setSelectedTab(shown instanceof RankFragment ? R.id.navigation_my_share : shown instanceof CarFragment ? R.id.navigation_my_car
                    : shown instanceof MineFragment ? R.id.navigation_my_set : R.id.navigation_my_site);
        }
    }

    private void initViews() {
        // 初始化每个 LinearLayout
        navigationMySite = findViewById(R.id.navigation_my_site);
        navigationMyShare = findViewById(R.id.navigation_my_share);
        navigationMyCar = findViewById(R.id.navigation_my_car);
        navigationMySet = findViewById(R.id.navigation_my_set);

        // 初始化图标和文本
        siteIcon = (ImageView) navigationMySite.getChildAt(0);
        // These casts depend on the layout order: if a tab's children are not an ImageView
        // followed by a TextView, they throw ClassCastException.
        siteText = (TextView) navigationMySite.getChildAt(1);

        shareIcon = (ImageView) navigationMyShare.getChildAt(0);
        shareText = (TextView) navigationMyShare.getChildAt(1);

        carIcon = (ImageView) navigationMyCar.getChildAt(0);
        carText = (TextView) navigationMyCar.getChildAt(1);

        mineIcon = (ImageView) navigationMySet.getChildAt(0);
        mineText = (TextView) navigationMySet.getChildAt(1);

        // 设置点击事件监听器
        navigationMySite.setOnClickListener(v -> {
            // 显示“我的网站”Fragment
            showFragment(new MySiteFragment(), R.id.navigation_my_site);
        });

        navigationMyShare.setOnClickListener(v -> {
            // 显示“我的分享”Fragment
            showFragment(new RankFragment(), R.id.navigation_my_share);
        });

        navigationMyCar.setOnClickListener(v -> {
            // 显示“我的车”Fragment
           showFragment(new CarFragment(), R.id.navigation_my_car);
        });

        navigationMySet.setOnClickListener(v -> {
            // 显示“我的设置”Fragment
            showFragment(new MineFragment(), R.id.navigation_my_set);
        });
    }

    /**
     * Each call adds a new fragment instance, even when the same tab is tapped again, so the
     * previous one and its state are dropped.
     */
    private void showFragment(Fragment fragment, int selectedTabId) {
        // 替换容器中的 Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentFrame, fragment)
                .commit();
        // commit only schedules the replace, so the highlight changes at once while the fragment
        // swap runs on a later pass of the main thread.
        setSelectedTab(selectedTabId);
    }

    /**
     * Looks both views up on each call and switches them together between VISIBLE and GONE, where
     * GONE also frees their layout space; findViewById returns null if the current layout lacks
     * either id.
     */
    private void toggleHomeContentVisibility(boolean isVisible) {
        View bannerContainer = findViewById(R.id.bannerContainer);
        RecyclerView zonesRecyclerView = findViewById(R.id.zonesRecyclerView);

        if (isVisible) {
            bannerContainer.setVisibility(View.VISIBLE);
            zonesRecyclerView.setVisibility(View.VISIBLE);
        } else {
            bannerContainer.setVisibility(View.GONE);
            zonesRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * 切换 Fragment 并设置选中状态
     */
    private void switchTab(int selectedTabId) {
        // Stays null for any id outside the four tabs, and the check below then leaves both the
        // fragment and the highlight unchanged.
        Fragment selectedFragment = null;

        switch (selectedTabId) {
            case R.id.navigation_my_site:
                selectedFragment = new MySiteFragment();
                break;
            case R.id.navigation_my_share:
                selectedFragment = new RankFragment();
                break;
            case R.id.navigation_my_car:
                selectedFragment = new CarFragment();
                break;
            case R.id.navigation_my_set:
                selectedFragment = new MineFragment();
                break;
        }

        if (selectedFragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.contentFrame, selectedFragment)
                    .commit();
            setSelectedTab(selectedTabId);
        }
    }

    /**
     * 设置选中的 Tab
     */
    private void setSelectedTab(int selectedTabId) {
        // Resetting first keeps exactly one tab colored, and an id not in the switch leaves every
        // tab gray.
        resetTabs();

        int selectedColor = ContextCompat.getColor(this, R.color.all_menu_type);
        switch (selectedTabId) {
            case R.id.navigation_my_site:
                siteIcon.setColorFilter(selectedColor);
                siteText.setTextColor(selectedColor);
                break;
            case R.id.navigation_my_share:
                shareIcon.setColorFilter(selectedColor);
                shareText.setTextColor(selectedColor);
                break;
            case R.id.navigation_my_car:
                carIcon.setColorFilter(selectedColor);
                carText.setTextColor(selectedColor);
                break;
            case R.id.navigation_my_set:
                mineIcon.setColorFilter(selectedColor);
                mineText.setTextColor(selectedColor);
                break;
        }
    }

    /**
     * 重置所有 Tab 的颜色
     */
    private void resetTabs() {
        // The platform's darker_gray is the idle color for both the icon tint and the label.
        int defaultColor = ContextCompat.getColor(this, android.R.color.darker_gray);

        siteIcon.setColorFilter(defaultColor);
        siteText.setTextColor(defaultColor);

        shareIcon.setColorFilter(defaultColor);
        shareText.setTextColor(defaultColor);

        carIcon.setColorFilter(defaultColor);
        carText.setTextColor(defaultColor);

        mineIcon.setColorFilter(defaultColor);
        mineText.setTextColor(defaultColor);
    }
}
