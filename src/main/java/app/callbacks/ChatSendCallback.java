/*
 * Serves as the completion callback for three chat and posting flows, chosen by kind and by which
 * interface method is called. accept handles a finished voice recording: it copies the file into
 * the current chat's file folder, and sending continues on a background task. onSuccess with kind
 * 1 turns a topic-chat server reply into a card message, broadcasts it, closes the non-home
 * screens and switches the home tab. With any other kind, onSuccess turns a published-post reply
 * into a SquarePost, rebuilds its forward chain from the draft, replaces mentioned uids with
 * nicknames and hands the post to the draft bar. The three untyped fields are cast differently on
 * each path, so the constructor arguments must match the kind.
 */
package app.callbacks;

import android.content.Intent;

import app.api.ApiClient;
import app.api.DraftPostBar;
import app.home.TopicChatFragment;
import app.im.sync.MessageFactory;
import app.message.ChatMessage;
import app.model.Message3;
import app.model.PairConsumer;
import app.model.SquarePost;
import app.model.TopicChat;
import app.model.User;
import app.net.AppUtils;
import app.net.HttpRequest;
import app.net.SuccessCallback;
import app.ui.InputPanelManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import club.bradelix.dianjian.activity.ChatActivity;
import club.bradelix.dianjian.base.DYApplication;
import crash.report.UrlUtils;

import java.io.File;
import java.util.Iterator;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatSendCallback implements PairConsumer, SuccessCallback
{
    /**
     * Selects the onSuccess path: 1 for the topic-chat card, anything else for a published post.
     * accept does not read it.
     */
    public final int kind;
    public final Object chatActivity;
    public final Object file;
    public final Object session;

    @Override
    public final void accept(Object key, Object value)
    {
        ChatActivity ca = (ChatActivity) chatActivity;
        File audioFile = (File) file;
        InputPanelManager im = (InputPanelManager) session;

        File key2 = (File) key;
        Float duration = (Float) value;

        int msgType = ChatActivity.defaultType;
        ca.getClass();
        // The copy keeps the recording's file name and goes into the folder for the current
        // session's uid, so the later send works on that copy.
        File target = new File(DYApplication.getChatFileDir(ca.session.uid), audioFile.getName());
        AppUtils.copyFile(audioFile, target);

        // The input panel is switched back to state 0 before the upload starts.
        im.switchPanel(0);
        // Sending runs off the calling thread through IndexedRunnable kind 4, which carries the
        // copied file and the recording duration.
        HttpRequest.runAsync(new IndexedRunnable(ca, target, duration, 4));
    }

    @Override
    public final void onSuccess(Object responseBody)
    {
        switch (kind)
        {
            case 1:
                TopicChatFragment chatFragment = (TopicChatFragment) chatActivity;
                Integer typeI = (Integer) file;
                TopicChat topicChat = (TopicChat) session;
                JSONObject resp = (JSONObject) responseBody;


                chatFragment.getClass();
                // Only type 1 produces a card; any other type does nothing.
                if (typeI == 1)
                {
                    try
                    {
                        // getLong throws when the reply has no deadline, which surfaces as the
                        // RuntimeException below. A missing sort falls back to 0 through optInt.
                        Message3 request = MessageFactory.createCardMessage(topicChat.owner,
                                topicChat.id, resp.optInt("sort"), 1, resp.getLong("deadline"));
                        final LocalBroadcastManager lb = LocalBroadcastManager.getInstance(chatFragment.activity);
                        Intent intent = new Intent("club.bradelix.dianjian.broadcast_local_im");
                        // Event 7 with reqConInfo set hands the new card message to the local IM
                        // receiver.
                        intent.putExtra("event", 7);
                        intent.putExtra("reqConInfo", true);
                        ChatMessage.putMessageExtras(intent, request, 0);
                        lb.sendBroadcast(intent);
                        // The non-home activities are closed before the tab-switch broadcast, so
                        // the home screen is left to show tab index 2.
                        DYApplication.finishNonHomeActivities();
                        LocalBroadcastManager lb1 = LocalBroadcastManager.getInstance(DYApplication.appContext);
                        Intent intent3 = new Intent("club.bradelix.dianjian.broadcast_local_notify_home_switching_tab");
                        intent3.putExtra("index", 2);
                        lb1.sendBroadcast(intent3);
                    }
                    catch (Exception e1)
                    {
                        throw new RuntimeException(e1);
                    }
                }
                break;
            default:
                DraftPostBar queryFragment = (DraftPostBar) chatActivity;
                JSONObject userInfo = (JSONObject) file;
                String txt = (String) session;
                JSONObject response = (JSONObject) responseBody;

                queryFragment.getClass();
                try
                {
                    JSONObject postObject = response.getJSONObject("post");

                    // When mentions were sent, the map of uid by nickname is attached to the post
                    // as atList.
                    if (userInfo != null)
                    {
                        postObject.put("atList", userInfo);
                    }

                    User userInfo2 = DYApplication.userInfo;

                    // A draft with prevForwardListObj is forwarding a post that already has a
                    // forward chain, and this user's entry is added at the head of that chain.
                    if (queryFragment.draft.has("prevForwardListObj"))
                    {
                        JSONObject prevForwardListObj = queryFragment.draft.getJSONObject("prevForwardListObj");
                        JSONArray list = prevForwardListObj.getJSONArray("list");

                        JSONObject newListItem = new JSONObject();
                        newListItem.put("txt", txt);
                        newListItem.put("uid", userInfo2.getUid());
                        newListItem.put("nickname", userInfo2.getNickname());
                        if (userInfo != null)
                        {
                            // The sender's own nickname and uid are added to the mention map, so
                            // the list entry carries the sender along with the mentioned users.
                            userInfo.put(userInfo2.getNickname(), userInfo2.getUid());
                            newListItem.put("atList", userInfo);
                        }
                        else
                        {
                            JSONObject userItem = new JSONObject();
                            userItem.put(userInfo2.getNickname(), userInfo2.getUid());
                            newListItem.put("atList", userItem);
                        }

                        // shift existing entries one slot to the right to prepend the new one
                        for (int i = list.length() - 1; i >= 0; --i)
                        {
                            // Copying from the end means nothing is overwritten before it is
                            // copied: [A, B] becomes [A, A, B], then slot 0 takes the new entry,
                            // giving [new, A, B].
                            list.put(i + 1, list.get(i));
                        }
                        list.put(0, newListItem);

                        JSONObject responseForwardList = new JSONObject(postObject.getString("forwardList"));
                        // Count is the server's count plus one for the entry just prepended
                        // locally. prev and truncate come straight from the server's forwardList.
                        prevForwardListObj.put("count", responseForwardList.getInt("count") + 1);
                        prevForwardListObj.put("prev", responseForwardList.getString("prev"));
                        prevForwardListObj.put("truncate", responseForwardList.getBoolean("truncate"));
                        postObject.put("forwardList", prevForwardListObj.toString());
                    }
                    else if (queryFragment.draft.has("forwardPid"))
                    {
                        // A draft with forwardPid but no previous chain starts a new forward list
                        // with one entry, wrapping the original post stored in the draft.
                        JSONObject forwardList = new JSONObject();
                        forwardList.put("count", 1);
                        forwardList.put("truncate", false);
                        forwardList.put("prev", 0);
                        forwardList.put("post", queryFragment.draft.getJSONObject("originPost").toString());
                        JSONArray newList = new JSONArray();

                        JSONObject newListItem = new JSONObject();
                        newListItem.put("txt", txt);
                        newListItem.put("uid", userInfo2.getUid());
                        newListItem.put("nickname", userInfo2.getNickname());
                        if (userInfo != null)
                        {
                            userInfo.put(userInfo2.getNickname(), userInfo2.getUid());
                            newListItem.put("atList", userInfo);
                        }
                        else
                        {
                            JSONObject obj3 = new JSONObject();
                            obj3.put(userInfo2.getNickname(), userInfo2.getUid());
                            newListItem.put("atList", obj3);
                        }
                        newList.put(newListItem);
                        forwardList.put("list", newList);

                        postObject.put("forwardList", forwardList.toString());
                    }

                    SquarePost item = ApiClient.parsePost(postObject);
                    // Mention replacement runs only when mentions exist and the post text is not
                    // empty.
                    if (userInfo != null && !AppUtils.isEmpty(item.getTxt()))
                    {
                        Iterator<String> it = userInfo.keys();
                        while (it.hasNext())
                        {
                            String key = it.next();
                            long uid = userInfo.getLong(key);
                            // The lookahead stops a uid from matching the front of a longer one:
                            // with {Ann: 12}, "hi @12 and @123" becomes "hi @Ann and @123".
                            // quoteReplacement keeps any $ or \ in a nickname literal.
                            item.setTxt(item.getTxt().replaceAll("@" + uid + "(?!\\d)", Matcher.quoteReplacement("@" + key)));
                        }
                    }

                    item.setUser(DYApplication.userInfo);
                    DraftPostBar.DraftMessage msg = new DraftPostBar.DraftMessage();
                    // Action 2 hands the parsed post to the draft bar for display.
                    msg.action = 2;
                    msg.post = item;
                    queryFragment.sendUiMessage(msg);

                    {
                        // A forward keeps its draft; any other draft is deleted once the post is
                        // published.
                        if (!queryFragment.draft.has("forwardPid"))
                        {
                            UrlUtils.deleteDraft(queryFragment.draft.optLong("id"));
                        }
                    }
                }
                catch (JSONException e)
                {
                    throw new RuntimeException(e);
                }
                break;
        }
    }

    public ChatSendCallback(Object chatActivity, Object file, Object session, int kind)
    {
        this.kind = kind;
        this.chatActivity = chatActivity;
        this.file = file;
        this.session = session;
    }
}
