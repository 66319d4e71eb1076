package app.im.packet;

/**
 * The heartbeat: type 2, empty body. The server answers with type 2 carrying this packet's seq.
 */
public final class HeartbeatContent extends MessageContent {

    public HeartbeatContent() {
        super((byte) 2, null);
    }
}
