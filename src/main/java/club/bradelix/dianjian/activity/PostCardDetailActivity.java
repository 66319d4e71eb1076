/*
 * Shows one post card full screen from intent extras. The card width and its text and image boxes
 * are sized from the screen width with golden-ratio factors. The text gets a bundled font, a
 * color, an alignment and mention formatting. An optional image loads either as a fixed-height top
 * cover or as a background stretched to the text's height. The signed-in user from AccountManager
 * fills the author row, whose clicks either open that user's page or close the screen with its
 * return transition.
 */
package club.bradelix.dianjian.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.api.NavigationHelper;
import app.callbacks.DispatchCallback;
import com.bumptech.glide.load.model.GlideUrl;
import app.account.AccountManager;
import app.listener.BaseClickListener;
import app.model.User;
import app.net.AppUtils;
import app.net.ImageUtils;
import app.post.SquareFeedAdapter;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.CircularImageView;

import crash.report.UrlUtils;
import com.bumptech.glide.Glide;

public class PostCardDetailActivity extends BaseActivity {

    /**
     * Read from AccountManager in onCreate and read again by ClickHandler, so the author row and
     * its click target use the same account.
     */
    public User user;

    public static final int defaultValue = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate so the flag already holds its value while the base class
        // runs its own setup.
        useSwipeBack = false;
        super.onCreate(savedInstanceState);
        ImageUtils.makeStatusBarTransparent(this);
        setContentView(R.layout.activity_post_card_detail);

        Intent intent = this.getIntent();
        String text = intent.getStringExtra("txt");
        String image = intent.getStringExtra("image");
        int color = intent.getIntExtra("color", 0xFF000000);
        int gravity = intent.getIntExtra("gravity", 1);
        boolean isFull = intent.getBooleanExtra("full", false);

        user = (User) AccountManager.get(AccountManager.KEY_USER);

        float density = ImageUtils.getScreenDensity(this);
        int screenWidth = ImageUtils.getScreenWidth(this);
        //计算相关尺寸参数
        int itemWidth = (int) (screenWidth * 0.67);
        // The card is 67% of the screen width, its height is width / 0.618, and the image band is
        // 38.2% of that height; a 1080 px screen gives 723, 1169 and 446 px.
        int itemHeight = (int) (itemWidth / 0.618);
        int imgHeight = (int) (itemHeight * 0.382);

        CardView postCardLayout = findViewById(R.id.post_card_layout);
        //设置卡片宽度
        ViewGroup.LayoutParams layoutParams = postCardLayout.getLayoutParams();
        layoutParams.width = itemWidth;
        postCardLayout.setLayoutParams(layoutParams);

        ImageView coverImageView = findViewById(R.id.post_card_top_cover_iv);
        ImageView bgImageView = findViewById(R.id.post_card_bottom_bg_iv);
        TextView postCardContentEt = findViewById(R.id.post_card_content_et);

        //设置文本字体
        Typeface typeface = Typeface.createFromAsset(this.getAssets(), "FZKTJW.TTF");
        postCardContentEt.setTypeface(typeface);

        //无图或图片铺满背景时，文本框占满整个卡片高度
        if (AppUtils.isEmpty(image) || isFull) {
            // With no image, or with the image as a full background, the text's minimum height is
            // the whole card, 1169 px in the example.
            int minHeight = itemHeight;
            postCardContentEt.setMinHeight(minHeight);
        } else {
            //计算新的小窗文本框最小高度
            int minHeight = itemHeight - imgHeight;
            // With a top cover the text keeps only the part below it: 1169 − 446 = 723 px in the
            // example.
            postCardContentEt.setMinHeight(minHeight);
        }

        postCardContentEt.setTextColor(color);
        // Gravity codes are 1 left, 2 center, 3 right, 4 bottom-right and 5 bottom-left; the extra
        // defaults to 1, and any other value leaves the layout's gravity untouched.
        switch (gravity) {
            case 1:
                postCardContentEt.setGravity(Gravity.LEFT);
                break;
            case 2:
                postCardContentEt.setGravity(Gravity.CENTER);
                break;
            case 3:
                postCardContentEt.setGravity(Gravity.RIGHT);
                break;
            case 4:
                postCardContentEt.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                break;
            case 5:
                postCardContentEt.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                break;
        }
        postCardContentEt.setText(text);

        // Replaces the plain text with the span result built for this view's font height; the null
        // argument passes no mention map.
        postCardContentEt.setText(SquareFeedAdapter.buildMentionText(ImageUtils.getFontHeight(postCardContentEt), text, null));

        if (!AppUtils.isEmpty(image)) {
            if (isFull) {
                // Measured at exactly the card width with an unspecified height, so
                // getMeasuredHeight gives the full wrapped text height, never below the minimum
                // set above; the background then takes that height.
                postCardContentEt.measure(View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                //如果full为true则铺满照片作为小窗的背景
                bgImageView.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = bgImageView.getLayoutParams();
                //背景高度与文字高度一致
                params.height = postCardContentEt.getMeasuredHeight();
                bgImageView.setLayoutParams(params);
                // The image path from the extra is appended to a fixed host prefix and resolved
                // before Glide loads it; each of the two loads passes its own DispatchCallback
                // argument.
                Glide.with(this)
                        .load(new GlideUrl(UrlUtils.resolveUrl("https://ugc.cdn.example/" + image), new DispatchCallback(3)))
                        .into(bgImageView);
            } else {
                //有图模式
                coverImageView.setVisibility(View.VISIBLE);
                // The cover keeps a fixed height of imgHeight, 446 px in the example, whatever the
                // image's aspect.
                ViewGroup.LayoutParams layoutParams3 = coverImageView.getLayoutParams();
                //设置图片框固定高度
                layoutParams3.height = imgHeight;
                coverImageView.setLayoutParams(layoutParams3);
                Glide.with(this)
                        .load(new GlideUrl(UrlUtils.resolveUrl("https://ugc.cdn.example/" + image), new DispatchCallback(4)))
                        .into(coverImageView);
            }
        }

        CircularImageView postCardUserAvatarCIV = findViewById(R.id.post_card_user_avatar_civ);
        // user is dereferenced without a check, so this screen needs a User stored under KEY_USER.
        ImageUtils.loadAvatar(user.getAvatar(), postCardUserAvatarCIV.getContext(), postCardUserAvatarCIV);
        TextView postCardUserNameTv = findViewById(R.id.post_card_user_name_tv);
        postCardUserNameTv.setText(user.getNickname());

        RelativeLayout postCardUserLayout = findViewById(R.id.post_card_user_layout);

        // One handler serves all three views and tells them apart by view id.
        ClickHandler clickHandler = new ClickHandler();
        postCardUserLayout.setOnClickListener(clickHandler);
        postCardUserAvatarCIV.setOnClickListener(clickHandler);
        postCardUserNameTv.setOnClickListener(clickHandler);

    }


    /**
     * The avatar and the name open the stored user's page through NavigationHelper. A tap on the
     * row itself, outside those two children, closes the screen with the shared-element return
     * transition.
     */
    public final class ClickHandler extends BaseClickListener {

        @Override
        public final void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.post_card_user_avatar_civ:
                case R.id.post_card_user_name_tv:
                    NavigationHelper.loadUser(user.getUid(), null, null, null);
                    break;
                case R.id.post_card_user_layout:
                    finishAfterTransition();
                    break;
            }
        }
    }
}
