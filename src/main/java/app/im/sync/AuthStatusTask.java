/*
 * Parses the JSON body of an authentication reply for its code. A forced offline starts
 * login-expired handling; any other code sets online (true only for OK) and counts down
 * readyLatch.
 */
package app.im.sync;

import app.message.ChatMessage;

import app.net.ImageUtils;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthStatusTask extends ChatMessage {
	public static volatile boolean online;
	public static volatile CountDownLatch readyLatch;

	public AuthStatusTask(byte[] header, byte[] data) {
		super(header, data);
	}

	@Override
	public final void process() {
		String code;
		try {
			JSONObject objResp = new JSONObject((new  String((byte[]) rawJson)));
			code = objResp.getString("code");
		} catch (JSONException e) {
			throw new RuntimeException();
		}
		// A forced offline skips the countdown, so waiters on readyLatch are not released by this
		// packet.
		if ("FORCE_OFFLINE".equals(code)) {
			ImageUtils.handleLoginExpired();
		}else {
			if ("OK".equals(code)) {
				online = true;
			}else {
				online = false;
			}
			readyLatch.countDown();
		}
	}

}
