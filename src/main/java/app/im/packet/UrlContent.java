package app.im.packet;

/**
 * A media message, referring to its upload group ut: kind 2 is a voice message (-125), any other
 * kind an image (-126), {"to","ut"}; with ut alone an image to customer service (-92) {"ut"}.
 */
public final class UrlContent extends MessageContent {

    public UrlContent(int kind, long to, String ut) {
        super(kind == 2 ? (byte) -125 : (byte) -126, json("to", to, "ut", ut));
    }

    public UrlContent(String ut) {
        super((byte) -92, json("ut", ut));
    }
}
