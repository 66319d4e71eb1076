package club.bradelix.dianjian.activity;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.post.PagedAdapter;
import crash.report.UrlUtils;

import org.json.JSONObject;

/**
 * Deletes one post draft off the UI thread: the stored draft with its files, then the
 * update-post-draft broadcast tells every draft list and editor that it is gone, and the list
 * drops the row.
 */
public final class DraftIO implements Runnable {
    /**
     * Draft types as stored in zy_post_draft: image/text posts and card posts.
     */
    public static final int TYPE_POST = 1, TYPE_POST_CARD = 2;
    public final BaseActivity activity;
    public final PagedAdapter<JSONObject> adapter;
    public final int type;
    public final int position;

    public DraftIO(BaseActivity activity, PagedAdapter<JSONObject> adapter, int type, int position) {
        this.activity = activity;
        this.adapter = adapter;
        this.type = type;
        this.position = position;
    }

    @Override
    public final void run() {
        JSONObject draft = adapter.dataList.get(position);
        UrlUtils.deleteDraft(draft);
        Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_update_post_draft");
        intent.putExtra("id", draft.optLong("id"));
        intent.putExtra("type", type);
        intent.putExtra("remove", true);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
