/*
 * A two-tab switcher that holds a TopicChatFragment and a NearbyFragment in one container.
 * onCreateView adds both children hidden, shows the feed child and styles the tab strip. selectTab
 * paints the tab labels, and switchFragment swaps the shown child and records it in
 * currentFragment. execute runs both, forwards visibility to the children and sends a local
 * tab-switch broadcast. This fragment's own visibility calls are passed on to the current child.
 */
package app.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.listener.BaseClickListener;
import app.ui.Command;

public class TabSwitchFragment extends VisibilityAwareFragment implements Command {

    public static final int DEFAULT_TAB = 0;
    public TopicChatFragment feedFragment;
    public NearbyFragment secondFragment;
    public FragmentManager fragmentManager;
    public TextView leftTab;
    public TextView rightTab;
    /**
     * The child being shown. It is null until switchFragment first runs, and onBecameVisible uses
     * the null to pick the first child.
     */
    public VisibilityAwareFragment currentFragment;
    /**
     * A white rounded background shared by whichever tab is selected; execute treats a left tab
     * with no background as unselected.
     */
    public GradientDrawable selectedBackground;

    /**
     * true: 选中左侧标签；false: 选中右侧标签
     *
     * @param rightEnable
     */
    public final boolean selectTab(boolean rightEnable) {
        // Returns false and paints nothing when the requested side already matches the shown
        // child: true matches the feed child being current. Example: with the nearby child
        // current, selectTab(true) fills the left tab, clears the right one and returns true.
        boolean feedEnable = rightEnable == (currentFragment == feedFragment);
        if (feedEnable) {
            return false;
        }
        final TextView waitingTab;
        final TextView visibleTab;
        if (rightEnable) {
            visibleTab = leftTab;
            waitingTab = rightTab;
        } else {
            visibleTab = rightTab;
            waitingTab = leftTab;
        }
        // Fill visibleTab
        visibleTab.setBackground(selectedBackground);
        visibleTab.setTextColor(Color.BLACK);
        // Hollow waitingTab
        waitingTab.setBackground(null);
        waitingTab.setTextColor(Color.rgb(129, 129, 129));
        return true;
    }

    public final void switchFragment() {
        VisibilityAwareFragment waitingFragment;
        if (currentFragment != null) {
            // With a current child, the other child is shown next; with none, the feed child comes
            // first.
            waitingFragment = currentFragment == secondFragment? feedFragment: secondFragment;
        } else {
            waitingFragment = feedFragment;
        }
        // The child to hide is whichever of the two is not being shown.
        VisibilityAwareFragment visibleFragment = waitingFragment == secondFragment? feedFragment: secondFragment;
        FragmentManager fragmentManager = this.fragmentManager;
        // getClass() throws NullPointerException here if no fragment manager was stored.
        fragmentManager.getClass();
        FragmentTransaction backStackRecord = fragmentManager.beginTransaction();
        backStackRecord.show(waitingFragment);
        backStackRecord.hide(visibleFragment);
        backStackRecord.commit();
        // currentFragment changes immediately, but commit only schedules the transaction, so the
        // show and hide take effect later on the UI thread.
        currentFragment = waitingFragment;
    }

    @Override
    public final void execute() {
        // An unfilled left tab means the left side gets selected. After a tab click, selectTab has
        // already painted the tabs, so this call returns false and only the fragment swap takes
        // effect. When execute is called directly, this call flips the selection.
        boolean rightEnable = leftTab.getBackground() == null;
        selectTab(rightEnable);
        switchFragment();
        // The page now shown starts its work and the one hidden stops, as when the home tab
        // changes; hide and show reach no lifecycle method.
        (currentFragment == feedFragment ? secondFragment : feedFragment).onBecameHidden();
        currentFragment.onBecameVisible();
        final Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_notify_home_switching_module_tab");
        // Sent through the application context, so LocalBroadcastManager receivers registered
        // elsewhere in the process receive it.
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(DYApplication.appContext);
        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131427435, container, false);
        fragmentManager = getFragmentManager();
        fragmentManager.getClass();
        FragmentTransaction backStackRecord = fragmentManager.beginTransaction();
        feedFragment = new TopicChatFragment();
        backStackRecord.add(R.id.container_home_switch_wrapper, feedFragment, null);
        backStackRecord.hide(feedFragment);
        secondFragment = new NearbyFragment();
        backStackRecord.add(R.id.container_home_switch_wrapper, secondFragment, null);
        backStackRecord.hide(secondFragment);
        backStackRecord.commit();
        switchFragment();
        // This runs before the tabs are looked up. It touches no views only because switchFragment
        // has just made the feed child current, so it returns early; the left tab is filled
        // further down.
        selectTab(true);
        // 设置背景
        LinearLayout tabContainer = (LinearLayout) view.findViewById(R.id.container_home_switch);
        Context activity = getActivity();
        GradientDrawable gradientDrawable = new GradientDrawable();
        // Radii are in dp scaled by density: at density 3 the strip gets a 45 px radius and the
        // selected tab 42 px, one dp smaller.
        float cornerRadius = 15 * activity.getResources().getDisplayMetrics().density;
        gradientDrawable.setCornerRadius(cornerRadius);
        final int colorPrimary = Color.rgb(234, 234, 234);
        gradientDrawable.setColor(colorPrimary);
        tabContainer.setBackground(gradientDrawable);
        // 绑定事件
        leftTab = (TextView) view.findViewById(R.id.tab_home_switch_left);
        rightTab = (TextView) view.findViewById(R.id.tab_home_switch_right);
        cornerRadius = 14 * getActivity().getResources().getDisplayMetrics().density;
        GradientDrawable gradientDrawableSelected = new GradientDrawable();
        gradientDrawableSelected.setCornerRadius(cornerRadius);
        gradientDrawableSelected.setColor(Color.WHITE);
        selectedBackground = gradientDrawableSelected;
        // The left tab starts filled to match the feed child shown by switchFragment above.
        leftTab.setBackground(selectedBackground);
        TabClickListener tabClickListener = new TabClickListener();
        leftTab.setOnClickListener(tabClickListener);
        rightTab.setOnClickListener(tabClickListener);
        return view;
    }

    @Override
    public final void onBecameHidden() {
        final VisibilityAwareFragment currentFragment = TabSwitchFragment.this.currentFragment;
        if (currentFragment == null) {
            return;
        }
        currentFragment.onBecameHidden();
    }

    @Override
    public final void onBecameVisible() {
        // If this fragment becomes visible before any child is current, the feed child is shown
        // and its tab selected first.
        if (currentFragment == null) {
            switchFragment();
            selectTab(true);
        } else {
            currentFragment.onBecameVisible();
        }
    }

    public final class TabClickListener extends BaseClickListener {
        @Override
        public final void onViewClick(View view) {
            final boolean rightEnable;
            switch (view.getId()) {
                case R.id.tab_home_switch_left:
                    rightEnable = true;
                    break;
                case R.id.tab_home_switch_right:
                    rightEnable = false;
                    break;
                // Clicks on any other view return without changing anything.
                default:
                    return;
            }
            final boolean selected = selectTab(rightEnable);
            // execute runs only when selectTab changed the tabs, so tapping the tab that is
            // already selected does nothing.
            if (selected) {
                TabSwitchFragment.this.execute();
            }
        }
    }
}
