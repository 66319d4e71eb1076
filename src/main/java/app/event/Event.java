package app.event;

import app.im.packet.MessageContent;

/**
 * Acknowledges a received social notice (-95): type 5 {"mid"}.
 */
public final class Event extends MessageContent {

    public Event(long mid) {
        super((byte) 5, json("mid", mid));
    }
}
