/*
 * Handles an inbound IM packet according to the type given at construction. Types 0 and 1 and the
 * default parse a chat message, save it through UrlUtils, update its conversation and push a
 * MessageContent built from the message's mid onto MessageQueue. Type 2 settles an outgoing
 * message: it removes the pending entry named by the reply's seq, then either marks the row sent
 * and broadcasts its new mid, or marks it failed and broadcasts event 14. Type 3 only decides
 * whether to release sendLatch.
 */
package app.im.sync;

import app.api.ApiClient;

import app.api.ConfigStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.message.ChatMessage;

import app.model.Message3;

import app.model.User;

import app.net.AppUtils;

import app.net.ImageUtils;

import crash.report.UrlUtils;

import app.util.IdGenerator;

import app.im.packet.MessageContent;

import android.content.Intent;

import android.database.Cursor;

import club.bradelix.dianjian.base.DYApplication;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSendTask extends ChatMessage {
	public final int type;
	public static CountDownLatch sendLatch;

	public MessageSendTask(int type, byte[] header, byte[] data) {
		super(header, data);
		this.type = type;
	}

	public void checkHeader(Message3 msg) {
		switch (type) {
			case 1:
				byte headerStatus = ((byte[]) payload)[5];
				break;
			default:
				headerStatus = ((byte[]) payload)[5];
		}
	}
	
	@Override
	public Message3 parseMessage() throws JSONException {
		switch (type) {
			case 1:
				Message3 msg = super.parseMessage();
				msg.fid = 10000001L;
				JSONObject objContent = new JSONObject(msg.content);
				// tid is read from subMenuMap, not from the content JSON.
				long tid = (
						(JSONObject) subMenuMap
				).optLong("tid");
				String topicTitle = objContent.optString("name");
				msg.setExtra(Message3.buildTopicJson(objContent.optInt("status"), tid,
						topicTitle));
				msg.content = "";
				return msg;
			default:
				return super.parseMessage();
		}
	}

	@Override
	public final void process() {
		Message3 msg;
		switch (type) {
			case 1: {
				try {
					msg = parseMessage();
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				int status;
				// status is 1 when sessionCounter currently equals the message's fid, and 0
				// otherwise.
				if (DYApplication.sessionCounter.get() == msg.fid) {
					status = 1;
				} else {
					status = 0;
				}
				msg.status = status;
				JSONObject objExtra = msg.getExtra();
				int status2 = objExtra.optInt("status");
				// Only extra status 2 records kf_in_process; any other value clears it to an empty
				// string.
				if (status2 != 2) {
					ConfigStore.setConfigValue("kf_in_process", "");
				} else {
					long tid = objExtra.optLong("tid");
					String name = objExtra.optString("name");
					ConfigStore.saveKfInProcess(objExtra.optInt("status"), tid,
							name);
				}
				long msgId = UrlUtils.saveMessage(msg);
				// A saveMessage result below 0 skips the conversation update, the broadcast and
				// the queuing.
				if (msgId > -1l) {
					// status ^ 1 flips the value, so status 1 gives direction 0 and status 0 gives
					// direction 1.
					int direction = status ^ 1;
					UrlUtils.updateConversation(msg.conType,
							msg.fid, msgId, direction);
					msg.id = msgId;
					ChatMessage.broadcastLocal(msg, direction,
							2);
					checkHeader(msg);
					long clientSeq = msg.mid;
					// The null message means MessageQueue queues this item without tracking it or
					// adding a retry entry.
					MessageQueue.enqueue(new MessageContent(clientSeq), false, null);
				}
				break;
			}
			case 0:
				try {
					msg = parseMessage();
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				String content;
				try {
					content = msg.content;
					JSONObject json = new JSONObject(content);
					int action = json.getInt("action");
					// action 2 forces sort 2 and conType 1 and then saves the peer user; any other
					// action saves with sort 1 and only broadcasts event 5 with the fid.
					if (action == 2) {
						msg.sort = 2;
						msg.conType = 1;

						int status = 0;
						if (DYApplication.sessionCounter.get() == msg.fid) {
							status = 1;
						}
						msg.status = status;

						long msgId = UrlUtils.saveMessage(msg);
						if (msgId > -1l) {
							msg.id = msgId;
							long clientSeq = msg.mid;
							MessageQueue.enqueue(new MessageContent(clientSeq), false, null);
						}
						JSONObject jsonPeer = json.getJSONObject("peer");
						// The peer object must contain nickname and avatar, because saveUserAndAck
						// reads both with getString.
						saveUserAndAck(msg, jsonPeer, status ^ 1);
					} else {
						msg.sort = 1;
						long msgId = UrlUtils.saveMessage(msg);
						if (msgId > -1l) {
							msg.id = msgId;
							long clientSeq = msg.mid;
							MessageQueue.enqueue(new MessageContent(clientSeq), false, null);
						}
						long peerId = msg.fid;
						LocalBroadcastManager bus = LocalBroadcastManager.getInstance(DYApplication.appContext);
						Intent event = new Intent("club.bradelix.dianjian.broadcast_local_im");
						event.putExtra("event", 5);
						event.putExtra("fid", peerId);
						bus.sendBroadcast(event);
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			case 2:
				try {
					JSONObject objResp = new JSONObject(new String((byte[]) rawJson));
					String code = objResp.getString("code");
					JSONObject data = objResp.getJSONObject("data");
					long seq = data.getLong("seq");
					// 在这里判断消息是否发送成功
					msg = MessageQueue.pendingMessages.remove(seq);
					if (msg != null && "OK".equals(code)) {
						long mid = data.getLong("mid");
						long sort = data.getInt("sort");
						int conType = data.optInt("conType", 0);
						// The stored time is the device clock when this reply is handled.
						long sendTime = System.currentTimeMillis();

						// 入库
						DYApplication.database.execSQL(
								"update zy_message set `status` = 0, "
										+ "mid = ?, sort = ?, time = ?, "
										+ "conType = ? where direction = 2 "
										+ "and client_seq = ?",
								new Object[] {mid, sort, sendTime, conType, seq});

						UrlUtils.updateConversation(
								conType, msg.fid, null);

						broadcastLocalMessage(mid, seq, sort, sendTime,
								conType);
					} else if ("FORBID_LANDING".equals(code)) {
						ImageUtils.handleLoginExpired();
					} else {
						// 设置消息发送失败
						Cursor cursor = DYApplication.database.rawQuery(
								"select * from zy_message"
										+ " where client_seq = ?",
								new String[] {String.valueOf(seq)});
						Message3 msgFailed = null;
						if (cursor.moveToFirst()) {
							msgFailed = UrlUtils.messageFromCursor(cursor);
						}
						cursor.close();

						// 不处理在发送失败前已经成功发送的消息
						boolean alreadySuccess = msgFailed != null
								&& msgFailed.status >= 0;
						if (!alreadySuccess && msgFailed != null) {
							DYApplication.database.execSQL(
									"update zy_message set `status` = -2"
											+ " where direction = 2 and client_seq = ?",
									new Object[] {seq});
							LocalBroadcastManager bus = LocalBroadcastManager
									.getInstance(DYApplication.appContext);
							Intent event = new Intent(
									"club.bradelix.dianjian.broadcast_local_im");
							event.putExtra("event",
									14);
							event.putExtra("clientSeq", seq);
							event.putExtra("fid", msgFailed.fid);
							event.putExtra("code", code);
							bus.sendBroadcast(event);
						}
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			case 3:
				boolean hasError = false;
				try {
					// sendLatch counts down only if decrypting the body with publicKey throws
					// nothing. On any exception the waiters keep waiting.
					AppUtils.rsaCrypt(
							IdGenerator.publicKey, (byte[]) rawJson, false);
				} catch (Exception e) {
					hasError = true;
				}
				if (!hasError) {
					sendLatch.countDown();
				}
				break;
			default: {
				try {
					msg = parseMessage();
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				int status;
				if (DYApplication.sessionCounter.get() == msg.fid) {
					status = 1;
				} else {
					status = 0;
				}
				msg.status = status;
				long msgId = UrlUtils.saveMessage(msg);
				if (msgId > -1l) {
					int direction = status ^ 1;
					// Unlike type 1, the default path passes the extra JSON to updateConversation
					// as text, or null when there is none.
					String extra = msg.getExtra() != null ? msg.getExtra().toString() : null;
					UrlUtils.updateConversation(msg.conType,
							msg.fid, msgId, direction, extra, null);
					msg.id = msgId;
					ChatMessage.broadcastLocal(msg, direction,
							2);
					checkHeader(msg);
					long clientSeq = msg.mid;
					MessageQueue.enqueue(new MessageContent(clientSeq), false, null);
				}
				break;
			}
		}
	}

	/**
	 * Records the peer as a User built from msg.fid and the peer's nickname and avatar, then
	 * updates conversation type 1 with msg.id, using step as the direction, and broadcasts msg
	 * with 4. markFriendsNotified runs before any peer field is read, so it happens even when a
	 * field is missing.
	 */
	public static void saveUserAndAck(Message3 msg, JSONObject objPeer, int step) throws JSONException {
		ApiClient.markFriendsNotified(String.valueOf(msg.fid));
		User u = new User();
		u.setUid(msg.fid);
		u.setNickname(objPeer.getString("nickname"));
		u.setAvatar(objPeer.getString("avatar"));
		UrlUtils.saveUser(u);

		int direction = step;
		UrlUtils.updateConversation(1, u.getUid(),
				msg.id, direction);
		broadcastLocal(msg, direction,
				4);
	}

	/**
	 * Broadcasts event 1 carrying clientSeq together with the mid, sort, time and conType just
	 * written for that row.
	 */
	public static void broadcastLocalMessage(long mid, long clientSeq, long sort,
											 long time, int conType) {
		LocalBroadcastManager bus = LocalBroadcastManager.getInstance(DYApplication.appContext);
		Intent event = new Intent("club.bradelix.dianjian.broadcast_local_im");
		event.putExtra("event", 1);
		event.putExtra("mid", mid);
		event.putExtra("clientSeq", clientSeq);
		event.putExtra("sort", sort);
		event.putExtra("time", time);
		event.putExtra("conType", conType);
		bus.sendBroadcast(event);
	}

}
