/*
 * Converts a raw network result into a typed value before handing it to the wrapped
 * SuccessCallback, choosing the conversion by the type fixed at construction. Every branch except
 * type 1 casts the input to a JSONObject and extracts one field, object or list from it. Type 1
 * instead takes an InputStream, passes on ApiClient.readGzip's result and closes the stream. A
 * JSONException from a get-based lookup becomes a RuntimeException before the wrapped callback is
 * called.
 */
package app.im.sync;

import app.api.ApiClient;

import app.model.NearbyStranger;

import app.model.Topic;

import app.model.User;

import app.net.AppUtils;

import app.net.SuccessCallback;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonResultConverter implements SuccessCallback {
	public final SuccessCallback callback;
	public final int type;

	public JsonResultConverter(SuccessCallback cb, int type) {
		this.type = type;
		this.callback = cb;
	}
	
	@Override
	public final void onSuccess(Object o) {
		// Any type outside 0–20 falls to default, which expects an id object holding cid and seq.
		switch (type) {
			case 0:
				JSONObject resp1 = (JSONObject) o;
				try {
					resp1 = resp1.getJSONObject("count");
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				callback.onSuccess(resp1);
				break;
			case 1:
				InputStream stream = (InputStream) o;
				try {
					// The stream is closed only after the callback has consumed the decoded
					// result.
					callback.onSuccess(ApiClient.readGzip(stream));
					stream.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				break;
			case 2:
				JSONObject respMap2 = (JSONObject) o;
				Topic topic;
				try {
					topic = ApiClient.parseTopic(respMap2.getJSONObject("topic"));
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				callback.onSuccess(topic);
				break;
			case 3:
				JSONObject respMap3 = (JSONObject) o;
				LinkedList<Object> data3;
				try {
					// A missing list throws, and so does any failure inside parseChatMessage,
					// because the catch takes every Exception; an empty list delivers an empty
					// LinkedList.
					JSONArray arr3 = respMap3.getJSONArray("list");
					data3 = new LinkedList<Object>();
					int _i = 0;
					for (; _i < arr3.length(); ++_i) {
						JSONObject obj = arr3.getJSONObject(
								_i);
						Object msg = ApiClient.parseChatMessage(obj);
						data3.add(msg);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				callback.onSuccess(data3);
				break;
			case 4:
				JSONObject respMap4 = (JSONObject) o;
				User user;
				try {
					user = ApiClient.parseUser(respMap4.getJSONObject("user"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				callback.onSuccess(user);
				break;
			case 5:
				JSONObject respMap5 = (JSONObject) o;
				Object comment;
				try {
					JSONObject commentObj = respMap5.getJSONObject("comment");
					// An empty comment object ({}) is delivered as null rather than parsed, while
					// a missing comment key throws.
					if (commentObj.length() > 0) {
						comment = ApiClient.parseCommentDetail(commentObj);
					} else {
						comment = null;
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				callback.onSuccess(comment);
				break;
			case 6:
				JSONObject resp6 = (JSONObject) o;
				resp6 = resp6.optJSONObject("kf");
				// A missing kf and an empty one both deliver null; the return here has the same
				// effect as break.
				if (resp6 == null || resp6.length() <= 0) {
					callback.onSuccess(null);
					return;
				}
				callback.onSuccess(resp6);
				break;
			case 7:
				JSONObject resp7 = (JSONObject) o;
				// optJSONObject yields null when params is absent or not an object, and that null
				// is passed on unchanged.
				JSONObject reject = resp7.optJSONObject("params");
				callback.onSuccess(reject);
				break;
			case 8:
				JSONObject resp9 = (JSONObject) o;
				JSONArray arr = resp9.optJSONArray("list");
				ArrayList<NearbyStranger> strangers;
				// A missing list delivers an empty ArrayList, not null.
				if (arr != null) {
					strangers = new ArrayList<NearbyStranger>(arr.length());
					for (int i = 0; i < arr.length(); ++i) {
						JSONObject li = arr.optJSONObject(i);
						NearbyStranger stranger = new NearbyStranger();
						// Scalar fields use opt getters, so absent keys fall back to 0, an empty
						// string, or NaN for lat and lon.
						stranger.uid = li.optLong("uid");
						stranger.nickname = li.optString("nickname");
						stranger.avatar = li.optString("avatar");
						stranger.gender = li.optInt("gender");
						stranger.age = li.optInt("age");
						stranger.slogan = li.optString("slogan");
						String finalVoice = li.optString("voice");
						// voice and covers arrive as JSON text inside string fields and are parsed
						// again; empty text leaves the field unset, but malformed text throws.
						if (!AppUtils.isEmpty(finalVoice)) {
							try {
								stranger.voice = new JSONObject(finalVoice);
							} catch (JSONException e) {
								throw new RuntimeException(e);
							}
						}
						stranger.distance = li.optInt("distance");
						stranger.onlineTime = li.optLong("onlineTime");
						stranger.address = li.optString("address");
						stranger.lat = li.optDouble("lat");
						stranger.lon = li.optDouble("lon");
						String finalCovers = li.optString("covers");
						if (!AppUtils.isEmpty(finalCovers)) {
							try {
								stranger.covers = new JSONArray(finalCovers);
							} catch (JSONException e) {
								throw new RuntimeException(e);
							}
						}
						strangers.add(stranger);
					}
				} else {
					strangers = new ArrayList<NearbyStranger>(0);
				}
				callback.onSuccess(strangers);
				break;
			case 9:
				JSONObject resp10 = (JSONObject) o;
				callback.onSuccess(resp10.optJSONObject("con"));
				break;
			case 10:
				JSONObject resp11 = (JSONObject) o;
				try {
					// Delivers Pair(tid, sort); for example {tid:5, sort:2} gives (5L, 2).
					long tid = resp11
							.getLong("tid");
					int sort = resp11
							.getInt("sort");
					callback.onSuccess(new Pair<Long, Integer>(tid, sort));
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			case 11:
				JSONObject resp12 = (JSONObject) o;
				try {
					JSONArray arr12 = resp12
							.getJSONArray("list");
					ArrayList<Pair<Long, String>> items = new ArrayList<
							Pair<Long, String>>(
									arr12.length());
					if (arr12.length() > 0) {
						for (int _i = 0; _i < arr12.length(); ++_i) {
							JSONObject item = arr12.getJSONObject(_i);
							// Each item needs both id and name, otherwise the lookup throws and no
							// list is delivered at all.
							items.add(new Pair<Long, String>(
									item.getLong("id"),
									item.getString("name")));
						}
					}
					callback.onSuccess(items);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			case 12:
				JSONObject resp13 = (JSONObject) o;
				try {
					// Only an exact 1 maps to true; 0, 2 or any other integer gives false, and a
					// missing key throws.
					boolean notify = resp13
							.getInt("notify") == 1;
					callback.onSuccess(notify);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			case 13:
				JSONObject resp = (JSONObject) o;
				// A missing sort becomes 0 instead of an error.
				callback.onSuccess(resp.optInt("sort"));
				break;
			case 14:
				JSONObject resp15 = (JSONObject) o;
				try {
					JSONArray arr15 = resp15
							.getJSONArray("reasons");
					ArrayList<Pair<String, String>> reasons = new ArrayList<
							Pair<String, String>>(
									arr15.length());
					JSONObject reason = null;
					int _i = 0;
					// Unlike case 11, reason ids are read as strings, so numeric ids are delivered
					// as their text.
					while (_i < arr15.length()) {
						reason = arr15.getJSONObject(_i);
						reasons.add(new Pair<String, String>(
								reason.getString("id"),
								reason.getString("name")));
						++_i;
					}
					callback.onSuccess(reasons);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			case 15:
				JSONObject resp16 = (JSONObject) o;
				callback.onSuccess(resp16);
				break;
			case 16:
				JSONObject resp17 = (JSONObject) o;
				try {
					int status = resp17
							.getInt("status");
					int sort = resp17
							.getInt("sort");
					// Both status and sort are required; for example {status:1, sort:4} gives
					// Pair(1, 4).
					callback.onSuccess(new Pair<Integer, Integer>(status, sort));
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			case 17:
				JSONObject resp18 = (JSONObject) o;
				try {
					boolean success = resp18
							.getBoolean("success");
					callback.onSuccess(success);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			case 18:
				JSONObject resp19 = (JSONObject) o;
				resp19 = resp19
						.optJSONObject("tc");
				Object msg21 = null;
				// A missing tc object delivers null instead of a parsed message.
				if (resp19 != null) {
					try {
						msg21 = ApiClient.parseChatMessage(resp19);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
				callback.onSuccess(msg21);
				break;
			case 19:
				JSONObject resp23 = (JSONObject) o;
				// A missing colors key delivers an empty string, not null.
				String colorJson = resp23.optString("colors");
				callback.onSuccess(colorJson);
				break;
			case 20:
				JSONObject resp24 = (JSONObject) o;
				try {
					resp24 = resp24
							.getJSONObject("post");
					Object post = null;
					// An empty post object delivers null, while a missing post key throws.
					if (resp24.length() > 0) {
						post = ApiClient.parsePost(resp24);
					}
					callback.onSuccess(post);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				break;
			default:
				JSONObject resp2 = (JSONObject) o;
				try {
					resp2 = resp2
							.getJSONObject("id");
					long mid = resp2.getLong("cid");
					int sort = resp2.getInt("seq");
					callback.onSuccess(new Pair<Long, Integer>(mid, sort));
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
		}
	}
}
