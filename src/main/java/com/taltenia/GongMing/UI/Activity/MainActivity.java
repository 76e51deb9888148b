/*
 * Hosts four tab pages in one container and switches them from a bottom bar of five tab views. The
 * order of tabItemViewsList gives each tab an index, and selectFragmentAtIndex maps indexes 0 to 3
 * to the home, find, message and user pages. Index 4 belongs to the add tab and changes nothing.
 * Each page is created the first time its tab is selected and is hidden or shown after that, not
 * replaced. onCreate binds the views, sets up the tab images and then selects the home tab without
 * animation.
 */
package com.taltenia.GongMing.UI.Activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltenia.GongMing.R;
import com.taltenia.GongMing.UI.Activity.Find.FindFragment;
import com.taltenia.GongMing.UI.Activity.Home.HomeFragment;
import com.taltenia.GongMing.UI.Activity.NoticePage.NoticeFragment;
import com.taltenia.GongMing.UI.Activity.NoticePage.NoticeFragmentDataSource;
import com.taltenia.GongMing.UI.Activity.UserCenter.UserCenterFragment;
import com.taltenia.GongMing.UI.Component.JHTabItemView;

import java.util.ArrayList;

import bramenix.kyle.library_third.context.ContextUtils;

public class MainActivity extends AppCompatActivity implements FindFragment.OnFindFragmentInteractionListener {

    /**
     * Filled by the generated view binder when ButterKnife.bind runs in onCreate.
     */
    @Bind(R.id.ll_bottomTabHome)
    JHTabItemView llBottomTabHome;
    @Bind(R.id.ll_bottomTabFind)
    JHTabItemView llBottomTabFind;
    @Bind(R.id.ll_bottomTabMessage)
    JHTabItemView llBottomTabMessage;
    @Bind(R.id.ll_bottomTabMyself)
    JHTabItemView llBottomTabMyself;
    @Bind(R.id.ll_bottomBar)
    LinearLayout llBottomBar;
    @Bind(R.id.ll_bottomTabAdd)
    JHTabItemView llBottomTabAdd;

    /**
     * The selected tab. It is null until the first doSelectTab, so that first call always goes
     * through.
     */
    private JHTabItemView curTabItemView;

    /**
     * Loaded on the first animated selection and reused for every tab after that.
     */
    private Animation mTabSelectedAnimation;

    /**
     * Position in this list is the index passed to selectFragmentAtIndex, so the order in initTabs
     * must match its cases.
     */
    private ArrayList<JHTabItemView> tabItemViewsList = new ArrayList<>();
    private ArrayList<Fragment> fragmentList = new ArrayList<>();

    /**
     * Each stays null until its tab is first selected. A null page is skipped when hiding.
     */
    private HomeFragment homeFragment;
    private FindFragment findFragment;
    private NoticeFragment messageFragment;
    private UserCenterFragment userCenterFragment;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tab pages are not restored: the fields that hide and show them start empty, so
        // restored pages would stay on screen under the new ones.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        // Binding has to come before initTabs, which reads the bound fields.
        ButterKnife.bind(this);
        initTabs();
        doSelectTab(llBottomTabHome, false);
    }


    private void initTabs() {
        // Each tab gets two images. The add tab gets the same image twice, so it looks the same in
        // both states.
        llBottomTabHome.setImages(R.mipmap.home_line_64_gray,R.mipmap.home_fill_64_gray);
        llBottomTabFind.setImages(R.mipmap.search_line_64_gray,R.mipmap.search_fill_64_gray);
        llBottomTabMessage.setImages(R.mipmap.icon_charbubble_line_64_gray, R.mipmap.icon_charbubble_fill_64_gray);
        llBottomTabMyself.setImages(R.mipmap.user_line_64_gray, R.mipmap.user_fill_64_gray);
        llBottomTabAdd.setImages(R.mipmap.plus_fill_80_gray, R.mipmap.plus_fill_80_gray);

        // The add tab's icon is sized from a pixel dimension, and the width is used for both
        // sides.
        int tabPlusSize = getResources().getDimensionPixelSize(R.dimen.tabbar_plus_width);
        llBottomTabAdd.setImageSize(tabPlusSize, tabPlusSize);

        // Adds the tabs in order home, find, message, myself, add, giving indexes 0 to 4.
        tabItemViewsList.add(llBottomTabHome);
        tabItemViewsList.add(llBottomTabFind);
        tabItemViewsList.add(llBottomTabMessage);
        tabItemViewsList.add(llBottomTabMyself);
        tabItemViewsList.add(llBottomTabAdd);
    }

    @OnClick({R.id.ll_bottomTabHome, R.id.ll_bottomTabFind, R.id.ll_bottomTabMessage, R.id.ll_bottomTabMyself,R.id.ll_bottomTabAdd})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ll_bottomTabHome:
                doSelectTab(llBottomTabHome);
                break;
            case R.id.ll_bottomTabFind:
                doSelectTab(llBottomTabFind);
                break;
            case R.id.ll_bottomTabMessage:
                doSelectTab(llBottomTabMessage);
                break;
            case R.id.ll_bottomTabMyself:
                doSelectTab(llBottomTabMyself);
                break;
            // The add tab calls selectFragmentAtIndex directly, not doSelectTab, so it never
            // becomes the selected tab and the current page stays.
            case R.id.ll_bottomTabAdd:
                selectFragmentAtIndex(4);
                break;
            default:
                break;
        }

    }

    private void doSelectTab(JHTabItemView tabItemView) {
        doSelectTab(tabItemView, true);
    }

    /**
     * Selecting the tab that is already selected does nothing. Otherwise the old tab is
     * deselected, the new one is selected and optionally animated, and its index in
     * tabItemViewsList picks the page.
     */
    public void doSelectTab(JHTabItemView tabItemView, boolean animated) {
        if (tabItemView == curTabItemView) {
            return;
        }
        if (curTabItemView != null) {
            curTabItemView.setSelected(false);
        }
        curTabItemView = tabItemView;
        curTabItemView.setSelected(true);

        if (animated) {
            if (mTabSelectedAnimation == null) {
                mTabSelectedAnimation = AnimationUtils.loadAnimation(ContextUtils.Companion.getAppContext(), R.anim.yy_tab_item_scale_anmi);
            }
            tabItemView.startAnimation(mTabSelectedAnimation);
        }

        // indexOf returns -1 for a view not in the list.
        selectFragmentAtIndex(tabItemViewsList.indexOf(curTabItemView));
    }

    public void selectFragmentAtIndex(int index) {

        // The fragment manager is fetched on first use and cached.
        if (fragmentManager == null)
            fragmentManager = getSupportFragmentManager();

        // The transaction is begun before the index check. For index 4 it is left uncommitted, so
        // no page is hidden or shown.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (index == 4) {
            return;
        }

        // Every existing page is hidden first, so only the chosen one is visible after the commit.
        if (homeFragment != null) {
            transaction.hide(homeFragment);
        }
        if (findFragment != null) {
            transaction.hide(findFragment);
        }
        if (messageFragment != null) {
            transaction.hide(messageFragment);
        }
        if (userCenterFragment != null) {
            transaction.hide(userCenterFragment);
        }


        // An index with no case here ends with every fragment hidden.
        switch (index) {
            case 0:
                // The first selection adds the page to the container. Later selections only show
                // the hidden instance, which keeps its state.
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                    transaction.add(R.id.mainActivityFragmentContainer, homeFragment);
                } else {
                    transaction.show(homeFragment);
                }
                break;
            case 1:
                if (findFragment == null) {
                    findFragment = FindFragment.Companion.newInstance(null, null);
                    transaction.add(R.id.mainActivityFragmentContainer, findFragment);
                } else {
                    transaction.show(findFragment);
                }
                break;
            case 2:
                if (messageFragment == null) {
                    messageFragment = new NoticeFragment();
                    // The message page gets its data source before it is added.
                    messageFragment.setDataSource(new NoticeFragmentDataSource());
                    transaction.add(R.id.mainActivityFragmentContainer, messageFragment);
                } else {
                    transaction.show(messageFragment);
                }
                break;
            case 3:
                if (userCenterFragment == null) {
                    userCenterFragment = new UserCenterFragment();
                    transaction.add(R.id.mainActivityFragmentContainer, userCenterFragment);
                } else {
                    transaction.show(userCenterFragment);
                }
                break;
        }

        // The commit schedules the hide, add and show steps on the main thread; they are not
        // applied at once.
        transaction.commit();
    }
}
