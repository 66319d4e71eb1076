package club.bradelix.dianjian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import app.account.AccountManager;
import app.api.DraftPostBar;
import app.callbacks.ActionConsumer;
import app.callbacks.HomeUpdateTask;
import app.home.LayoutListenerTask;
import app.home.MineFragment;
import app.listener.BaseClickListener;
import app.model.Broadcast;
import app.model.InstallationPackage;
import app.model.PageSection;
import app.model.ServiceStatusButton;
import app.model.ServiceToggleButton;
import app.net.ImageUtils;
import app.ui.Command;
import app.ui.ImageAdDialog;
import app.ui.PostMenu;
import club.bradelix.dianjian.R;
import club.bradelix.dianjian.base.DYApplication;
import club.bradelix.dianjian.customview.RoundTextView;
import club.bradelix.dianjian.im.IMService;
import crash.report.UrlUtils;

/**
 * The main screen: four tabs (square, meet/monologue, messages, mine) and the publish button. It
 * starts the IM service, checks for an update, shows pending popups, and shows a post being
 * published in the bar at the top.
 */
public class HomeActivity extends BaseActivity {
    /**
     * The update package of HomeUpdateTask.
     */
    public InstallationPackage tabIndicator;
    /**
     * The popup on screen or last shown; ActionConsumer 3 shows the next one when it is closed.
     */
    public ImageAdDialog broadcastPresenter;
    /**
     * In tab order: 0 square, 1 meet/monologue, 2 messages, 3 mine.
     */
    public PageSection[] sections;
    public int currentIndex = -1;
    public View postTip;
    public TextView postTipText;
    public LocalBroadcastManager broadcastManager;
    public HomeReceiver receiver;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ImageUtils.makeStatusBarTransparent(this);

        sections = new PageSection[]{
                new ServiceStatusButton(this),
                new ServiceToggleButton(this),
                new ServiceStatusButton(this, R.id.home_tab_msg_ll, (RoundTextView) findViewById(R.id.home_tab_msg_count_tv), 1),
                new ServiceStatusButton(this, R.id.home_tab_mine_ll, (RoundTextView) findViewById(R.id.home_tab_mine_msg_count_tv), 0)
        };
        // Every page is added once, hidden, so each keeps its state and receivers while another
        // shows.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        TabClickListener tabClickListener = new TabClickListener();
        for (PageSection section : sections) {
            transaction.add(R.id.container, section.status, null);
            transaction.hide(section.status);
            // Unselected look; it also keeps the toggle tab's mode on its first selection.
            section.release();
            section.container.setOnClickListener(tabClickListener);
        }
        transaction.commitNow();
        selectTab(0);

        findViewById(R.id.ac_home_post_btn).setOnClickListener(tabClickListener);
        ImageUtils.loadAvatar(DYApplication.userInfo.getAvatar(), this, (ImageView) findViewById(R.id.ac_home_post_btn_avatar_iv));
        postTip = findViewById(R.id.ac_mask_post_tip_ll);
        postTipText = findViewById(R.id.cv_post_prg_tip_tv);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new HomeReceiver();
        IntentFilter filter = new IntentFilter("club.bradelix.dianjian.broadcast_local_notify_home_switching_tab");
        filter.addAction("club.bradelix.dianjian.broadcast_local_broadcast");
        filter.addAction("club.bradelix.dianjian.broadcast_local_post_square_post");
        filter.addAction("club.bradelix.dianjian.broadcast_local_im");
        broadcastManager.registerReceiver(receiver, filter);

        startService(new Intent(this, IMService.class));
        new HomeUpdateTask(this, 0).run();
        showBroadcast("select * from zy_broadcast where status = 0", new String[0]);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Shows the page at index and hides the current one. Tapping the current tab again runs the
     * page's command (a refresh, or the meet/monologue switch).
     */
    public final void selectTab(int index) {
        PageSection section = sections[index];
        if (index == currentIndex) {
            section.refresh();
            if (section.status instanceof Command) {
                ((Command) section.status).execute();
            }
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (currentIndex != -1) {
            PageSection current = sections[currentIndex];
            current.release();
            current.status.onBecameHidden();
            transaction.hide(current.status);
        }
        transaction.show(section.status);
        transaction.commitNow();
        currentIndex = index;
        section.refresh();
        section.status.onBecameVisible();
    }

    /**
     * Shows the first popup the query finds, unless one is on screen.
     */
    public final void showBroadcast(String sql, String[] args) {
        if (broadcastPresenter != null && broadcastPresenter.dialog.visible) return;
        Broadcast broadcast = null;
        Cursor cursor = DYApplication.database.rawQuery(sql, args);
        if (cursor.moveToNext()) {
            broadcast = UrlUtils.readBroadcast(cursor);
        }
        cursor.close();
        if (broadcast != null) {
            broadcastPresenter = new ImageAdDialog(this, broadcast, new ActionConsumer(3, this));
            broadcastPresenter.dialog.show();
        }
    }

    public final class TabClickListener extends BaseClickListener {
        @Override
        public final void onViewClick(View v) {
            if (v.getId() == R.id.ac_home_post_btn && currentIndex == 1) {
                // On the meet/monologue page the button publishes a monologue.
                startActivity(new Intent(HomeActivity.this, PostTopicChatActivity.class));
                return;
            }
            if (v.getId() == R.id.ac_home_post_btn) {
                PostMenu postMenu = new PostMenu(HomeActivity.this);
                postMenu.popup.show();
                postMenu.animateMenu(null, true);
                return;
            }
            for (int i = 0; i < sections.length; i++) {
                if (sections[i].container == v) {
                    selectTab(i);
                    return;
                }
            }
        }
    }

    public final class HomeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "club.bradelix.dianjian.broadcast_local_notify_home_switching_tab":
                    selectTab(intent.getIntExtra("index", 0));
                    break;
                case "club.bradelix.dianjian.broadcast_local_broadcast": {
                    long bid = intent.getLongExtra("bid", 0);
                    if ("show".equals(intent.getStringExtra("event"))) {
                        showBroadcast("select * from zy_broadcast where bid = ?", new String[]{String.valueOf(bid)});
                    } else if (broadcastPresenter != null && broadcastPresenter.ad.id == bid) {
                        broadcastPresenter.dialog.hide();
                    }
                    break;
                }
                case "club.bradelix.dianjian.broadcast_local_post_square_post": {
                    // The post was stored under KEY_POST by the screen that published it; the bar
                    // uploads it and hands the published post to the mine page.
                    DraftPostBar postBar = new DraftPostBar(HomeActivity.this, postTip, postTipText, null,
                            (JSONObject) AccountManager.get(AccountManager.KEY_POST));
                    postBar.onPublished = new LayoutListenerTask((MineFragment) sections[3].status);
                    postBar.start();
                    break;
                }
                default:
                    // A message from someone (event 2, direction 1) vibrates.
                    if (intent.getIntExtra("event", 0) == 2 && intent.getIntExtra("direction", 2) == 1) {
                        ImageUtils.vibrate(HomeActivity.this);
                    }
            }
        }
    }
}
