/*
 * Screen for narrowing topic chat by sex, distance and age range, returning the choice to its
 * caller. onCreate reads the distance and age limits from intent extras, sizes the sliders to
 * them, then overlays any values cached in ConfigStore under "topic_chat_filter_params", clamped
 * to those limits. The public fields hold the current choice and the activity is handed to the
 * slider and gender listeners. On confirm, the non-null fields are written to JSON, cached under
 * the same key and returned as the "params" extra with RESULT_OK.
 */
package club.bradelix.dianjian.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.api.ConfigStore;

import app.callbacks.GenderPickListener;
import app.callbacks.TopicChatCallback;
import app.callbacks.TopicChatRangeListener;

import app.listener.BaseClickListener;

import app.net.ImageUtils;
import app.net.AppUtils;

import app.ui.ActionSheetDialog;

import club.bradelix.dianjian.R;
import club.bradelix.dianjian.customview.DuplexSeekBar;
import club.bradelix.dianjian.customview.ItemView;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicChatFilterActivity extends BaseActivity {

  public static final int DEFAULT_VALUE = 0;

  // 维度
  public Integer sex;
  /**
   * These stay null unless a cached value sets them, and confirm writes only the non-null ones.
   */
  public Integer distance;
  public Integer ageMin;
  public Integer ageMax;

  // 性别选择视图
  public ItemView sexItem;

  // 距离视图
  public TextView distanceText;
  // 年龄视图
  public TextView ageText;

  /**
   * A value of 1 gives "<1km" and a value equal to max gives the no-limit label; otherwise the
   * value gets a km suffix. With max 100, 100 gives no limit and 40 gives "40km". The check for 1
   * comes first, so with max 1 the result is "<1km".
   */
  public static String formatDistance(int value, int max) {
    if (value == 1) {
      return "<" + value + "km";
    } else if (value == max) {
      return "无限制";
    } else {
      return value + "km";
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_topic_chat_filter);
    ImageUtils.makeStatusBarTransparent(this);

    // 加载默认值
    int ageMax = getIntent().getIntExtra("ageMax", 38);
    int ageMin = getIntent().getIntExtra("ageMin", 18);
    int distance = getIntent().getIntExtra("distanceLimit", 100);

    // 限制
    ((TextView) findViewById(R.id.distanceLimitText)).setText(String.valueOf(distance));
    ((TextView) findViewById(R.id.ageMinLimitText)).setText(String.valueOf(ageMin));
    ((TextView) findViewById(R.id.ageMaxLimitText)).setText(String.valueOf(ageMax));

    // 距离
    DuplexSeekBar distanceBar = findViewById(R.id.distanceSlider);
    // 年龄
    DuplexSeekBar ageSlider = findViewById(R.id.ageSlider);

    // 设置范围
    distanceBar.setMax(distance);
    ageSlider.setMin(ageMin);
    ageSlider.setMax(ageMax);

    // 初始值
    Integer iSex = null;
    int iDistance = distance;
    int iAgeMin = ageMin;
    int iAgeMax = ageMax;

    try {
      // 从缓存中读取
      String configValue = ConfigStore.getConfigValue("topic_chat_filter_params");
      // An empty cache skips parsing. A malformed cached string throws JSONException, which is
      // rethrown unchecked and ends onCreate.
      JSONObject jParams = AppUtils.isEmpty(configValue) ? null : new JSONObject(configValue);
      if (jParams != null) {
        if (jParams.has("sex")) {
          // Sex is taken as stored, with no range check.
          this.sex = iSex = jParams.getInt("sex");
        }
        if (jParams.has("distance")) {
          // 初始值
          int val = jParams.getInt("distance");
          // Only an upper clamp applies: a cached 150 with a limit of 100 becomes 100.
          iDistance = val > distance ? distance : val;
          this.distance = iDistance;
        }
        if (jParams.has("ageMin")) {
          // 初始值
          int val = jParams.getInt("ageMin");
          // A cached 16 with a minimum of 18 is raised to 18. Nothing here checks that ageMin
          // stays at or below ageMax.
          iAgeMin = val >= ageMin ? val : ageMin;
          this.ageMin = iAgeMin;
        }
        if (jParams.has("ageMax")) {
          // 初始值
          int val = jParams.getInt("ageMax");
          // A cached 45 with a maximum of 38 is lowered to 38.
          iAgeMax = val <= ageMax ? val : ageMax;
          this.ageMax = iAgeMax;
        }
      }
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }

    distanceBar.setInitialRightX(iDistance);
    ageSlider.setInitialLeftX(iAgeMin);
    ageSlider.setInitialRightX(iAgeMax);

    sexItem = findViewById(R.id.sex);
    distanceText = findViewById(R.id.distanceText);
    ageText = findViewById(R.id.ageRangeText);

    if (iSex != null) {
      // 1 shows 男 and any other non-null value shows 女.
      sexItem.setHint(iSex == 1 ? "男" : "女");
    } else {
      sexItem.setHint("不限制");
    }

    distanceText.setText(formatDistance(iDistance, distance));
    ageText.setText(iAgeMin + " - " + iAgeMax);
    distanceBar.setOnChangeListener(new TopicChatCallback(distance, this));
    // The range listener takes the current maximum before the minimum.
    ageSlider.setOnChangeListener(new TopicChatRangeListener(this, iAgeMax, iAgeMin));

    // OnClickListener
    FilterClickListener onClickListener = new FilterClickListener();
    sexItem.setOnClickListener(onClickListener);
    findViewById(R.id.confirmButton).setOnClickListener(onClickListener);
    findViewById(R.id.topic_chat_dialog_close).setOnClickListener(onClickListener);
  }

  public final class FilterClickListener extends BaseClickListener {
    /**
     * GenderPickListener receives this listener, and through this field it reaches the activity.
     */
    public final TopicChatFilterActivity activity = TopicChatFilterActivity.this;

    @Override
    public final void onViewClick(View v) {
      int vId = v.getId();
      switch (vId) {
        case R.id.sex:

          ActionSheetDialog genderDialog = new ActionSheetDialog(TopicChatFilterActivity.this);
          genderDialog.buildDialog();
          // Back does not dismiss the sheet, but a touch outside does.
          genderDialog.dialog.setCancelable(false);
          genderDialog.dialog.setCanceledOnTouchOutside(true);

          genderDialog.addItem("男", new GenderPickListener(this,0));
          genderDialog.addItem("女", new GenderPickListener(this,1));
          genderDialog.addItem("无", new GenderPickListener(this,2));
          genderDialog.show();

          break;

        case R.id.confirmButton:

          TopicChatFilterActivity that = TopicChatFilterActivity.this;

          JSONObject jResult = new JSONObject();
          try {
            if (that.sex != null)
              jResult.put("sex", that.sex);
            if (that.distance != null)
              jResult.put("distance", that.distance);
            if (that.ageMin != null)
              jResult.put("ageMin", that.ageMin);
            if (that.ageMax != null)
              jResult.put("ageMax", that.ageMax);
          } catch (JSONException e) {
            throw new RuntimeException(e);
          }

          // If no value is set, confirm does nothing and the screen stays open.
          if (jResult.length() > 0) {
            // 保存到缓存
            String result = jResult.toString();

            // Caching the JSON lets the next onCreate restore these values.
            ConfigStore.setConfigValue("topic_chat_filter_params", result);
            Intent intent = new Intent();

            intent.putExtra(
                "params",result
            );
            that.setResult(Activity.RESULT_OK, intent);
            that.finish();
          }
          break;

        case R.id.topic_chat_dialog_close:
          // Closing sets no result, so the caller gets Android's default RESULT_CANCELED.
          TopicChatFilterActivity.this.finish();
          break;
      }
    }
  }
}
