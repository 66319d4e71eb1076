/*
 * Hosts three swipeable pages (fans, followed users and friends) under a row of tab titles with a
 * sliding indicator. The starting tab comes from the "initialPosition" extra, defaulting to 2, the
 * friends page. The selected and unselected title styles and the indicator offset are applied
 * first. Those same sizes, the colours split into ARGB components, the pager, the titles and the
 * indicator are then passed to TabTextIndicator. A nav bar offers back and user search.
 */
package club.bradelix.dianjian.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import club.bradelix.dianjian.R;
import app.home.ConcernListFragment;
import app.home.FansListFragment;
import app.home.FriendListFragment;
import app.listener.BaseClickListener;
import app.net.ImageUtils;
import app.post.FragmentTabAdapter;
import app.ui.TabTextIndicator;

public class ContactsActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        ImageUtils.makeStatusBarTransparent(this);
        // Used directly as an index into titles, so it must be 0, 1 or 2. Any other value throws
        // ArrayIndexOutOfBoundsException below.
        int position = getIntent().getIntExtra("initialPosition", 2);
        TextView[] titles = new TextView[] {
                (TextView) findViewById(R.id.fansTitle),
                (TextView) findViewById(R.id.concernedTitle),
                (TextView) findViewById(R.id.friendsTitle)
        };
        float tabSelectedTextSize = getResources().getDimension(R.dimen.font_18);
        float tabTextSize = getResources().getDimension(R.dimen.font_16);
        int tabSelectedTextColor = getResources().getColor(R.color.black2);
        int tabTextColor = getResources().getColor(R.color.grey5);
        titles[position].setTextSize(TypedValue.COMPLEX_UNIT_PX, tabSelectedTextSize);
        titles[position].setTextColor(tabSelectedTextColor);
        // Every title except the starting one gets the unselected size and colour, so exactly one
        // tab looks selected at start.
        for (int i = 0; i < 3; i++) {
            if (i != position) {
                titles[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
                titles[i].setTextColor(tabTextColor);
            }
        }
        // Components are stored in alpha, red, green, blue order, matching tabRGBA below.
        int[] tabSelectedRGBA = {
                Color.alpha(tabSelectedTextColor), Color.red(tabSelectedTextColor), Color.green(tabSelectedTextColor),
                Color.blue(tabSelectedTextColor)
        };
        int[] tabRGBA = {Color.alpha(tabTextColor), Color.red(tabTextColor), Color.green(tabTextColor), Color.blue(tabTextColor)};

        ImageView titleIndicator = (ImageView) findViewById(R.id.tabIndicator);

        // The width divided into three tab slots is read from the horizontal_margin dimension,
        // whatever the local variable's name says.
        float screenWidth = getResources().getDimension(R.dimen.horizontal_margin);
        float indicatorWidth = getResources().getDimension(R.dimen.tab_indicator_width);
        float width = screenWidth / 3;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleIndicator.getLayoutParams();
        // Centres the indicator in the starting tab's slot. With a width of 1080 px the slot is
        // 360; with an indicator width of 60 and position 1, the left margin is 360 + 150 = 510.
        layoutParams.leftMargin = (int) (width * position + (width - indicatorWidth) / 2);
        titleIndicator.setLayoutParams(layoutParams);

        ArrayList<Fragment> pages = new ArrayList<>(3);
        pages.add(new FansListFragment());
        pages.add(new ConcernListFragment());
        pages.add(new FriendListFragment());
        ViewPager viewPager = (ViewPager) findViewById(R.id.contacts_view_pager);
        viewPager.setAdapter(new FragmentTabAdapter(getSupportFragmentManager(), pages));
        // A limit of 2 keeps all three fragments alive whichever page is showing, so switching
        // tabs doesn't rebuild them.
        viewPager.setOffscreenPageLimit(2);
        new TabTextIndicator(viewPager, titles, tabSelectedTextSize, tabTextSize, tabSelectedRGBA,
                tabRGBA, titleIndicator, position);

        NavClickListener clickListener = new NavClickListener();
        findViewById(R.id.nav_back).setOnClickListener(clickListener);
        findViewById(R.id.nav_search).setOnClickListener(clickListener);
    }

    public final class NavClickListener extends BaseClickListener {
        @Override
        public final void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.nav_back:
                    finish();
                    break;
                case R.id.nav_search:
                    Intent intent = new Intent(ContactsActivity.this, SearchUserActivity.class);
                    // Opens user search with search type 3.
                    intent.putExtra("searchType", 3);
                    startActivity(intent);
                    break;
            }
        }
    }
}
