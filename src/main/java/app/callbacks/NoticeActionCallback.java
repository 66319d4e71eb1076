/*
 * Handles the action sheet on a post notice. It either sends a like, or opens the post, comment or
 * user that the notice points to. The mode is fixed by which constructor was called: (listener,
 * int, JSON) gives mode 0, and (listener, JSON, int) gives mode 1. The int type and the notice
 * JSON decide which fields are read and which call is made. Opening a nested comment with a
 * nonzero tcmtUC first fetches that comment, and the other paths go straight to loadUser.
 */
package app.callbacks;

import club.bradelix.dianjian.activity.PostNoticeListActivity;

import app.api.ApiClient;
import app.api.NavigationHelper;
import app.ui.ActionSheetDialog;
import app.util.IdGenerator;

import org.json.JSONObject;

public final class NoticeActionCallback implements ActionSheetDialog.OnSheetItemClickListener {
    // 0: like action, 1: open the notice target
    public final int mode;

    public final PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener holder;
    /**
     * Notice category. Only the values 1, 2, 3 and 4 change behavior, and other values fall
     * through to plain post navigation.
     */
    public final int type;
    public final JSONObject data;

    @Override
    public void onItemClick(int index) {
        switch (mode) {
            case 0: {
                PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener listener = holder;
                int i7 = this.type;
                JSONObject jSONObject2 = this.data;
                listener.getClass();
                Integer valueOf2 = 1;
                // A comment like is sent for comment notices, and for type-4 notices that carry a
                // "cmt". Everything else likes the post.
                if (i7 == 2 || (i7 == 4 && jSONObject2.has("cmt"))) {
                    ApiClient.likeComment(
                            listener.viewHolder.adapter.activity,
                            jSONObject2.optLong("pid", 0L),
                            jSONObject2.has("cid") ? jSONObject2.optLong("cid", 0L) : Long.parseLong(jSONObject2.optString("id", "").substring(2)),
                            valueOf2,
                            IdGenerator.nextId(),
                            jSONObject2.optString("postOwnerNickname", ""),
                            jSONObject2.optString("nickname", ""),
                            new PostLikeCallback(listener, 0),
                            null,
                            null
                    );
                    return;
                }
                ApiClient.likePost(
                        listener.viewHolder.adapter.activity,
                        jSONObject2.optLong("pid", 0L),
                        valueOf2,
                        IdGenerator.nextId(),
                        jSONObject2.optString("postOwnerNickname", ""),
                        new PostLikeCallback(listener, 1),
                        null
                );
                return;
            }
            default: {
                PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener listener2 = holder;
                JSONObject jSONObject3 = this.data;
                int i8 = this.type;
                listener2.getClass();
                // These defaults lead to the post itself. The branches below may add a comment
                // seq, a sub-comment seq or a sub-comment owner.
                long optLong = jSONObject3.optLong("postOwner", 0L);
                int optInt2 = jSONObject3.optInt("postSeq", 0);
                boolean hasTcmt = jSONObject3.has("tcmtTxt");
                long tcmtUc = jSONObject3.optLong("tcmtUC");
                int tcmtSeq = jSONObject3.optInt("tcmtSeq");
                int cmtSeq = jSONObject3.optInt("cmtSeq");
                // A status of 1 means the comment can be shown. Any other value shows the reason
                // text as a toast and navigates nowhere. Missing fields count as 1.
                int cmtStatus = jSONObject3.optInt("cmtStatus", 1);
                int tcmtStatus = jSONObject3.optInt("tcmtStatus", 1);
                Integer valueOf = null;
                Long tc = null;
                Integer valueOf333 = null;
                if (i8 != 1) {
                    if (i8 == 2) {
                        if (cmtStatus != 1) {
                            listener2.viewHolder.adapter.activity.showToast(PostNoticeListActivity.NoticeAdapter.hiddenReasonText(cmtStatus));
                            return;
                        }
                        if (!hasTcmt) {
                            // With no sub-comment, only the comment seq is set, so loadUser opens
                            // the post at that comment.
                            valueOf333 = cmtSeq;
                        } else if (tcmtUc != 0) {
                            // For example, with tcmtUC 77 and cmtSeq 3, fetchComment(77) runs, and
                            // the callback gets postOwner, postSeq and 3.
                            tc = Long.valueOf(tcmtUc);
                            valueOf = Integer.valueOf(cmtSeq);
                        } else {
                            // With tcmtUC 0, tcmtSeq 5 and cmtSeq 3, this ends in
                            // loadUser(postOwner, postSeq, 5, 3).
                            valueOf333 = Integer.valueOf(tcmtSeq);
                            valueOf = Integer.valueOf(cmtSeq);
                        }
                    } else if (i8 == 4) {
                        if (!hasTcmt) {
                            if (jSONObject3.has("cmt")) {
                                valueOf333 = cmtSeq;
                            }
                        } else if (tcmtStatus != 1) {
                            listener2.viewHolder.adapter.activity.showToast(PostNoticeListActivity.NoticeAdapter.hiddenReasonText(tcmtStatus));
                            return;
                        } else if (tcmtUc != 0) {
                            tc = Long.valueOf(tcmtUc);
                            valueOf = Integer.valueOf(cmtSeq);
                        } else {
                            valueOf333 = Integer.valueOf(tcmtSeq);
                            valueOf = Integer.valueOf(cmtSeq);
                        }
                    } else if (i8 == 3) {
                        // Type 3 points to a user's post and not to a comment: the seq comes from
                        // cmtSeq and the owner from uid.
                        optInt2 = jSONObject3.optInt("cmtSeq", 0);
                        optLong = jSONObject3.optLong("uid");
                    }
                } else if (hasTcmt) {
                    if (tcmtStatus != 1) {
                        listener2.viewHolder.adapter.activity.showToast(PostNoticeListActivity.NoticeAdapter.hiddenReasonText(tcmtStatus));
                        return;
                    } else if (tcmtUc != 0) {
                        tc = Long.valueOf(tcmtUc);
                        // Unlike types 2 and 4, type 1 passes tcmtSeq here rather than cmtSeq.
                        valueOf = Integer.valueOf(tcmtSeq);
                    } else {
                        valueOf333 = Integer.valueOf(tcmtSeq);
                    }
                }
                // A nonzero sub-comment owner takes the fetch path, and the optional seqs stay
                // null where no branch set them.
                if (tc != null) {
                    ApiClient.fetchComment(tc.longValue(), new CommentDeleteCallback2(listener2, optLong, optInt2, valueOf), null);
                    return;
                } else {
                    NavigationHelper.loadUser(optLong, optInt2, valueOf333, valueOf);
                    return;
                }
            }
        }
    }

    public NoticeActionCallback(PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener noticeItemClickListener, int i, JSONObject jSONObject2) {
        this.mode = 0;
        this.holder = noticeItemClickListener;
        this.type = i;
        this.data = jSONObject2;
    }

    public NoticeActionCallback(PostNoticeListActivity.NoticeAdapter.BaseNoticeViewHolder.NoticeItemClickListener noticeItemClickListener, JSONObject jSONObject2, int i) {
        this.mode = 1;
        this.holder = noticeItemClickListener;
        this.data = jSONObject2;
        this.type = i;
    }
}
