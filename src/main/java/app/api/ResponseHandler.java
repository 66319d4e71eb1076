/*
 * Parses server replies for one request kind, chosen by type, and leaves the outcome in the shared
 * Holder target for the caller to read. On success, the reply is a raw JSON string for types 0 and
 * 15 and a JSONObject otherwise; it becomes lists of users, topics, posts, mentions or messages,
 * or plain values. On failure target.value is cleared, and server error codes show a message on
 * the current activity. JSON errors in any branch are rethrown as RuntimeException from the
 * callback. Several list branches leave target.value untouched when the list is empty, so the
 * caller sees whatever it put there before.
 */
package app.api;

import android.util.Pair;

import app.model.KeyedValue;
import app.model.Mention;
import app.model.Holder;
import app.model.Pair2;
import app.model.PoiInfo;
import app.model.Topic;
import app.model.User;
import app.net.ErrorCallback;
import app.net.FailureCallback;
import app.net.SuccessCallback;
import app.util.PairCountComparator;

import club.bradelix.dianjian.activity.BaseActivity;
import club.bradelix.dianjian.base.DYApplication;

import com.amap.api.location.AMapLocationClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the success, failure and error callback for the same request, so all
 * three write to the same target.
 */
public final class ResponseHandler implements SuccessCallback, FailureCallback, ErrorCallback {
	public final Holder target;
	public final int type;

	public ResponseHandler(Holder holder, int type) {
		this.type = type;
		this.target = holder;
	}

	@Override
	public final void onError(String error_code, JSONObject data) {
		// With no current activity nothing happens, including the TOPIC_CHAT_CLOSE flag below.
		// Unlisted codes are ignored.
		BaseActivity activity = DYApplication.getCurrentActivity();
		if (activity == null) {
			return;
		}
		if ("TOPIC_CHAT_LIKE_LIMIT".equals(error_code)) {
			activity.showToast("最多同时开启6个话题聊天");
		} else if ("ALREADY_IN_CHAT".equals(error_code)) {
			activity.showMessage("您已经与对方建立共鸣。\n可以先关闭上一个，再右滑");
		} else if ("TOPIC_CHAT_CLOSE".equals(error_code)) {
			activity.showMessage("该话题聊天已关闭");
			// Only this code marks the holder, with Boolean.TRUE, so the caller can tell the chat
			// was closed.
			target.value = Boolean.TRUE;
		}
	}

	@Override
	public final void onFailure(Exception exception) {
		// A transport failure leaves null, which differs from the untouched value that an empty
		// reply leaves in some branches.
		target.value = null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onSuccess(Object result) {
		// Types 21 and 22, and any other number not listed, fall to the default branch.
		switch (type) {
			case 0: {
				String json = (String) result;
				/* reading the client makes sure the location service is set up */
				AMapLocationClient client = LocationHelper.locationClient;
				try {
					JSONObject response = new JSONObject(json);
					// Only status 1 counts as success, and even then an empty pois array leaves
					// target.value as it was. Any other status shows a failure toast instead of
					// setting a value.
					if (response.getInt("status") == 1) {
						JSONArray array = response.getJSONArray("pois");
						if (array.length() > 0) {
							List<PoiInfo> list = new ArrayList<>(array.length());
							for (int i = 0; i < array.length(); i++) {
								list.add(LocationHelper.parsePoi(array.getJSONObject(i)));
							}
							// POIs keep server order and each goes through
							// LocationHelper.parsePoi, so a location without a comma or a missing
							// key aborts the whole list.
							this.target.value = list;
						}
					} else {
						BaseActivity activity = DYApplication.getCurrentActivity();
						if (activity != null) {
							activity.showToast("定位失败");
						}
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}

				break;
			}
			case 1: {
				JSONObject data = (JSONObject) result;
				try {
					// The list is set even when empty, unlike the branches that check the length
					// first.
					JSONArray array = data.getJSONArray("list");
					List<Object> list = new ArrayList<>(array.length());
					for (int i = 0; i < array.length(); i++) {

						list.add(ApiClient.parseActivity(array.getJSONObject(i)));
					}
					this.target.value = list;
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			}
			case 2: {
				JSONObject data = (JSONObject) result;
				try {
					JSONArray array = data.getJSONArray("list");
					if (array.length() > 0) {
						List<User> list = new ArrayList<>(array.length());
						for (int i = 0; i < array.length(); i++) {
							User user = new User();
							JSONObject item = array.getJSONObject(i);
							// Each item's peer field becomes the uid. friend and follow mean true
							// only when they equal 1.
							user.setUid(item.getLong("peer"));
							user.setNickname(item.getString("nickname"));
							user.setAvatar(item.getString("avatar"));
							user.setFriend(item.getInt("friend") == 1);
							user.setConcerned(item.getInt("follow") == 1);
							list.add(user);
						}
						this.target.value = list;
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				break;
			}
			case 3: {
				JSONObject data = (JSONObject) result;
				try {
					JSONArray recs = data.getJSONArray("recs");

					if (recs.length() > 0) {
						List<User> list = new ArrayList<>(recs.length() * 5);
						for (int i = 0; i < recs.length(); i++) {
							JSONObject rec = recs.getJSONObject(i);
							User user = ApiClient.parseUser(rec);
							// latestPostImages is read as a string and parsed into its own array.
							user.setLatestPostImages(new JSONArray(rec.optString("latestPostImages")));
							list.add(user);
						}
						this.target.value = list;
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				break;
			}
			case 4: {
				JSONObject data = (JSONObject) result;
				try {
					// list is read as text and parsed separately, rather than taken as a nested
					// array.
					JSONArray array = new JSONArray(data.getString("list"));
					int length = array.length();
					List<Topic> list = new ArrayList<>(length);
					// The list is published before it is filled, so if a later item fails to
					// parse, the holder keeps the items parsed so far while the exception
					// propagates.
					this.target.value = list;
					for (int i = 0; i < length; i++) {
						list.add(ApiClient.parseTopic(array.getJSONObject(i)));
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			}
			case 5: {
				JSONObject data = (JSONObject) result;
				try {
					JSONArray array = data.getJSONArray("list");
					List<KeyedValue<JSONObject>> list = new ArrayList<>(array.length());
					for (int i = 0; i < array.length(); i++) {
						JSONObject conv = array.getJSONObject(i);
						// Each conversation object is kept whole, keyed by its id field read as a
						// string.
						list.add(new KeyedValue<>(conv.getString("id"), conv));
					}
					this.target.value = list;
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			}
			case 6: {
				JSONObject data = (JSONObject) result;
				try {
					// Types 6, 7 and 11 build users with ApiClient.parseUser and keep the old
					// value on an empty list. Type 12 does the same but always sets the list.
					JSONArray array = data.getJSONArray("list");
					if (array.length() > 0) {
						List<User> list = new ArrayList<>(array.length());
						for (int i = 0; i < array.length(); i++) {
							list.add(ApiClient.parseUser(array.getJSONObject(i)));
						}
						this.target.value = list;
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				break;
			}
			case 7: {
				JSONObject data = (JSONObject) result;
				try {
					JSONArray array = data.getJSONArray("list");
					if (array.length() > 0) {
						List<User> list = new ArrayList<>(array.length());
						for (int i = 0; i < array.length(); i++) {
							list.add(ApiClient.parseUser(array.getJSONObject(i)));
						}
						this.target.value = list;
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				break;
			}
			case 8: {
				JSONObject data = (JSONObject) result;
				try {
					JSONArray array = data.getJSONArray("list");
					List<Mention> list = new ArrayList<>(array.length());
					this.target.value = list;
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						Mention greeting = new Mention();
						list.add(greeting);
						// Fields map onto the Mention names as written: sender into topicId,
						// receiver into postId, and status into type. Date takes time as
						// milliseconds.
						greeting.id = item.getLong("id");
						greeting.topicId = item.getLong("sender");
						greeting.postId = item.getLong("receiver");
						greeting.text = item.getString("greeting");
						greeting.type = item.getInt("status");
						greeting.time = new Date(item.getLong("time"));
						User peer = new User();
						// peer is a nested object whose id, nickname and avatar are all required.
						JSONObject peerJson = item.getJSONObject("peer");
						peer.setUid(peerJson.getLong("id"));
						peer.setNickname(peerJson.getString("nickname"));
						peer.setAvatar(peerJson.getString("avatar"));
						greeting.user = peer;
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			}
			case 9: {
				JSONObject data = (JSONObject) result;
				try {
					JSONArray jsonArray = data.getJSONArray("list");
					List<Object> chatMessageList = new ArrayList<>(jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++) {
						chatMessageList.add(ApiClient.parseChatMessage(jsonArray.getJSONObject(i)));
					}
					this.target.value = chatMessageList;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				break;
			}
			case 10: {
				JSONObject data = (JSONObject) result;
				try {
					JSONArray array = data.getJSONArray("recs");
					// Type 10 reads topics from recs rather than list and skips empty results.
					if (array.length() > 0) {
						List<Topic> list = new ArrayList<>(array.length());
						for (int i = 0; i < array.length(); i++) {
							list.add(ApiClient.parseTopic(array.getJSONObject(i)));
						}
						this.target.value = list;
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				break;
			}
			case 11: {
				JSONObject data = (JSONObject) result;
				try {
					JSONArray recs = data.getJSONArray("list");

					if (recs.length() > 0) {
						List<User> list = new ArrayList<>(recs.length());
						for (int i = 0; i < recs.length(); i++) {
							list.add(ApiClient.parseUser(recs.getJSONObject(i)));
						}
						this.target.value = list;
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				break;
			}
			case 12: {
				JSONObject data = (JSONObject) result;
				try {
					JSONArray array = data.getJSONArray("list");
					List<User> list = new ArrayList<>(array.length());
					for (int i = 0; i < array.length(); i++) {
						list.add(ApiClient.parseUser(array.getJSONObject(i)));
					}
					this.target.value = list;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				break;
			}
			// Types 13 and 14 ignore the reply body and just signal success with true.
			case 13:
				this.target.value = true;
				break;
			case 14: {
				this.target.value = true;
				break;
			}
			case 15: {

				String json = (String) result;
				try {
					JSONObject data = new JSONObject(json);
					// A reply without code, or with any code other than OK, leaves target.value
					// unchanged.
					if (data.has("code") && "OK".equals(data.getString("code"))) {
						this.target.value = true;
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			}
			case 16: {

				JSONObject data = (JSONObject) result;
				try {
					// The reply's value field is returned as text; type 19 does the same.
					this.target.value = data.getString("value");
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			}
			case 17: {
				JSONObject data = (JSONObject) result;
				try {
					JSONArray array = new JSONArray(data.getString("list"));
					int length = array.length();
					List<Topic> list = new ArrayList<>(length);
					this.target.value = list;
					for (int i = 0; i < length; i++) {
						Topic topic = ApiClient.parseTopic(array.getJSONObject(i));
						/* all topics are concerned by me */
						topic.concern = true;
						list.add(topic);
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			}
			case 18: {
				JSONObject data = (JSONObject) result;
				try {
					JSONArray array = data.getJSONArray("list");
					if (array.length() > 0) {
						List<Object> list = new ArrayList<>(array.length());
						for (int i = 0; i < array.length(); i++) {
							list.add(ApiClient.parsePost(array.getJSONObject(i)));
						}
						this.target.value = list;
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			}
			case 19: {
				JSONObject obj = (JSONObject) result;
				try {
					this.target.value = obj.getString("value");
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			}
			case 20: {
				JSONObject data = (JSONObject) result;
				try {
					// tokens is an object whose keys and string values become name/value pairs.
					// Lists of two or more pairs are sorted with PairCountComparator(1), so the
					// JSON key order is not kept for them.
					data = data.getJSONObject("tokens");
					List<Pair<String, String>> list = new ArrayList<>();
					Iterator<String> names = data.keys();
					while (names.hasNext()) {
						String name = names.next();
						list.add(new Pair<>(name, data.getString(name)));
					}
					if (list.size() > 1) {
						Collections.sort(list, new PairCountComparator(1));
					}
					// An empty tokens object yields an empty Pair array, not null.
					this.target.value = list.toArray(new Pair[0]);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			}
			// Types 18, 23 and 24 parse posts identically and leave target.value unchanged when
			// the list is empty.
			case 23: {

				JSONObject obj = (JSONObject) result;
				try {
					JSONArray array = obj.getJSONArray("list");
					if (array.length() > 0) {
						List<Object> list = new ArrayList<>(array.length());
						for (int i = 0; i < array.length(); i++) {
							list.add(ApiClient.parsePost(array.getJSONObject(i)));
						}
						this.target.value = list;
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			}
			case 24: {
				JSONObject response = (JSONObject) result;
				try {
					JSONArray array = response.getJSONArray("list");
					if (array.length() > 0) {
						List<Object> list = new ArrayList<>(array.length());
						for (int i = 0; i < array.length(); i++) {
							list.add(ApiClient.parsePost(array.getJSONObject(i)));
						}
						this.target.value = list;
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			}
			default: {

				JSONObject obj = (JSONObject) result;
				try {
					@SuppressWarnings("rawtypes")
					Pair2 _result = (Pair2) this.target.value;
					_result.first = obj.getLong("total");
					JSONArray array = obj.getJSONArray("list");
					List<Object> list = new ArrayList<>(array.length());
					for (int i = 0; i < array.length(); i++) {
						list.add(ApiClient.parseCommentDetail(array.getJSONObject(i)));
					}
					_result.second = list;
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			}
		}
	}
}
