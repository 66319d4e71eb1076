/*
 * Handles a type2 1 push whose parsed message is then given image data by fillThumbnail, which
 * reads the msg text as thumbnail JSON.
 */
package app.im.sync;

import app.model.Message3;

import org.json.JSONException;

public final class ThumbnailPushMessage extends PushMessage {

  public ThumbnailPushMessage(byte[] payload, byte[] rawJson) {
    super(1, payload, rawJson);
  }

  @Override
  public final Message3 parseMessage() throws JSONException {
    Message3 message = super.parseMessage();
    fillThumbnail(message);
    return message;
  }
}
