package app.im.packet;

/**
 * A text message to a user: type -127 {"to","msg"}. fresh is false for a packet rebuilt from a
 * stored message (Message3.toContent), whose seq then comes from its idGenerator seed.
 */
public final class TextContent extends MessageContent {

    public TextContent(long to, String text, boolean fresh) {
        super((byte) -127, json("to", to, "msg", text));
        if (!fresh) {
            header.seq = 0;
        }
    }
}
