/*
 * Form for creating a topic, or for requesting an edit of one's details when the "action" extra is
 * 1. The name comes from the intent and can only be edited when "canEditName" is true. A cover is
 * picked in PhotoWallActivity after a storage permission is granted and comes back through a local
 * broadcast tied to this instance's requestId. canSubmit drives both the look of the submit button
 * and whether a tap goes through. A valid tap checks the name's characters and then runs
 * CreateTopicTask asynchronously. The broadcast receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package club.bradelix.dianjian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.io.File;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.callbacks.CreateTopicTask;
import app.callbacks.EditTextFocusListener;
import app.callbacks.FocusChangeDispatcher;
import club.bradelix.dianjian.R;
import app.util.IdGenerator;
import app.listener.BaseClickListener;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.ImageUtils;
import app.net.PermissionHelper;

public class CreateTopicActivity extends BaseActivity {
    /**
     * Unique per instance through the shared counter. It is part of the broadcast action and is
     * passed to the photo wall as broadcastId, so only this screen's receiver gets the picked
     * image.
     */
    public final int requestId = IdGenerator.counter.addAndGet(1);

    public static final int DEFAULT_ACTION = 0;

    /**
     * Overwritten from the intent in onCreate. A value of 1 switches the form title to the
     * edit-request wording.
     */
    public int action = 2;

    public String name, path, description;

    public EditText nameEdit;

    public EditText focusedEdit = null;

    public ImageView coverImage;

    public ImageView coverPlaceholder;

    public TextView confirmButton;

    public boolean simpleCreateMode;

    /**
     * Set just before the task is started. While it is true, further submit taps are ignored, so
     * the topic isn't sent twice. It is volatile so a write made on another thread is seen here.
     */
    public volatile boolean submitting = false;

    public LocalBroadcastManager localBroadcast;

    public SelectImageReceiver receiver;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_topic);
        enableSoftInputAdjust(null);

        name = getIntent().getStringExtra("name");
        action = getIntent().getIntExtra("action", 2);
        boolean canEditName = getIntent().getBooleanExtra("canEditName", false);
        simpleCreateMode = getIntent().getBooleanExtra("simpleCreateMode", false);
        // The description divider and field are made visible only in simple create mode.
        if (simpleCreateMode) {
            findViewById(R.id.descriptionDivider).setVisibility(View.VISIBLE);
            findViewById(R.id.descriptionContainer).setVisibility(View.VISIBLE);
        }
        TextView title = (TextView) findViewById(R.id.form_title);
        if (action == 1) {
            title.setText("申请编辑话题信息");
        }

        localBroadcast = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("club.bradelix.dianjian.broadcast_local_select_images_" + requestId);
        receiver = new SelectImageReceiver();
        localBroadcast.registerReceiver(receiver, filter);

        ActionClickListener clickListener = new ActionClickListener();
        confirmButton = (TextView) findViewById(R.id.btn_submit);
        confirmButton.setOnClickListener(clickListener);
        // Shows the disabled style first. It is recomputed once the intent's name is in the field,
        // because the TextWatcher is added after setText and does not fire for the prefilled name.
        updateSubmitState(false);

        LinearLayout nameContainer = (LinearLayout) findViewById(R.id.nameEditGrid);
        GradientDrawable drawable = new GradientDrawable();
        float dip = getResources().getDisplayMetrics().density;
        drawable.setColor(Color.BLACK);
        drawable.setCornerRadius(4f * dip);
        nameContainer.setBackground(drawable);
        nameEdit = (EditText) findViewById(R.id.editText_name);
        nameEdit.setText(name);
        updateSubmitState(canSubmit());
        // A non-focusable EditText keeps the prefilled name read-only. Only the editable branch
        // adds the watcher that copies edits into name.
        if (!canEditName) {
            nameEdit.setFocusable(false);
        }
        else {
            nameEdit.setTextColor(Color.WHITE);
            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public final void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public final void afterTextChanged(Editable s) {
                    name = s.toString();
                    updateSubmitState(canSubmit());
                }
            });
        }

        CardView coverContainer = (CardView) findViewById(R.id.coverAddContainer);
        coverContainer.setOnClickListener(clickListener);
        coverImage = (ImageView) findViewById(R.id.coverImage);
        coverPlaceholder = (ImageView) findViewById(R.id.coverHint);

        final TextView countText = (TextView) findViewById(R.id.textCount);
        ScrollView descriptionContainer = (ScrollView) findViewById(R.id.descriptionEditGrid);
        EditText contentEdit = (EditText) findViewById(R.id.editText_content);
        drawable = new GradientDrawable();
        dip = getResources().getDisplayMetrics().density;
        drawable.setColor(Color.parseColor("#151518"));
        drawable.setCornerRadius(10f * dip);
        descriptionContainer.setBackground(drawable);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public final void afterTextChanged(Editable s) {
                // Shows the running length, for example "(25/140)" after 25 characters. The
                // counter only displays the length and does not cut the text.
                countText.setText("(" + s.length() + "/140)");
                description = s.toString();
                updateSubmitState(canSubmit());
            }
        });

        RelativeLayout cancelBar = (RelativeLayout) findViewById(R.id.cancel_bar);
        cancelBar.setOnClickListener(clickListener);

        nameEdit.setOnFocusChangeListener(new FocusChangeDispatcher(1, this));
        contentEdit.setOnFocusChangeListener(new EditTextFocusListener(this, contentEdit, 0));
    }

    @Override
    public final void onResult(int requestCode, boolean isPermitted) {
        if (!isPermitted) {
            return;
        }
        switch (requestCode) {
            case 1:
                Intent intent = new Intent(this, PhotoWallActivity.class);
                intent.putExtra("action", 3);
                intent.putExtra("cropWindowSize", String.valueOf(ImageUtils.getScreenWidth(this)));
                intent.putExtra("broadcastId", requestId);
                startActivity(intent);
                break;
        }
    }

    public final boolean canSubmit() {
        // The name must be non-blank. Outside simple create mode, a cover path and a non-blank
        // description are also required. For example, with name "abc", no cover and simple mode
        // on, this is true; with simple mode off it is false.
        return !(AppUtils.isBlank(name) || !simpleCreateMode && (path == null || AppUtils.isBlank(description)));
    }

    /**
     * Only restyles the button as active (black with white text) or dimmed; it does not disable
     * clicks. The click handler re-checks canSubmit itself.
     */
    public final void updateSubmitState(boolean canSubmit) {
        if (canSubmit) {
            GradientDrawable drawable = new GradientDrawable();
            float dip = getResources().getDisplayMetrics().density;
            drawable.setColor(Color.BLACK);
            drawable.setCornerRadius(11f * dip);
            confirmButton.setBackground(drawable);
            confirmButton.setTextColor(Color.WHITE);
        }
        else {
            confirmButton.setTextColor(Color.argb(100, 150, 150, 150));
            GradientDrawable drawable = new GradientDrawable();
            float dip = getResources().getDisplayMetrics().density;
            drawable.setColor(Color.argb(100, 230, 230, 230));
            drawable.setCornerRadius(11f * dip);
            confirmButton.setBackground(drawable);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        localBroadcast.unregisterReceiver(receiver);
    }

    public final class SelectImageReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The picked file's path arrives in the "name" extra. Storing it in path is what
            // satisfies the cover requirement in canSubmit.
            path = new File(intent.getStringExtra("name")).getPath();
            if (coverImage.getVisibility() != View.VISIBLE) {
                coverImage.setVisibility(View.VISIBLE);
            }
            ImageUtils.loadImage(path, CreateTopicActivity.this, coverImage, true);
            coverPlaceholder.setVisibility(View.INVISIBLE);
            // Only ever turns the button on here, because adding a cover can make the form
            // submittable but never less so.
            if (canSubmit()) {
                updateSubmitState(true);
            }
        }
    }

    public final class ActionClickListener extends BaseClickListener {
        public final CreateTopicActivity activity = CreateTopicActivity.this;
        @Override
        public final void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.cancel_bar:
                    finish();
                    break;
                case R.id.btn_submit:
                    // Checks run cheapest first: an in-flight request, then required fields, then
                    // the name's characters. Each failing check stops the tap before anything is
                    // sent.
                    if (submitting) {
                        break;
                    }
                    if (!canSubmit()) {
                        break;
                    }
                    // Names with whitespace or a '#' are rejected with a toast-style message and
                    // nothing is sent.
                    if (AppUtils.hasWhitespace(name)) {
                        showMessage("话题名称不能包含空字符");
                        break;
                    }
                    if (name.contains("#")) {
                        showMessage("话题名称不能包含#字符");
                        break;
                    }
                    submitting = true;
                    dismissTip();
                    HttpRequest.runAsync(new CreateTopicTask(this, 0));
                    break;
                case R.id.coverAddContainer:
                    // Request code 1 here is the one onResult matches to open the photo wall once
                    // storage read access is granted.
                    PermissionHelper.requestPermissions2(CreateTopicActivity.this, 1, "android.permission.READ_EXTERNAL_STORAGE");
                    break;
            }
        }
    }
}
