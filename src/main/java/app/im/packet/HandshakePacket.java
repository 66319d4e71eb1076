package app.im.packet;

/**
 * The handshake: with no arguments the hello (type 64, empty body) that the server answers with a
 * block the client checks against pbk; with kind 0 the authentication carrying the login token
 * (type 1 {"token"}). Kind 1 is a text message to customer service (type -93 {"msg"}).
 */
public final class HandshakePacket extends MessageContent {

    public HandshakePacket() {
        super((byte) 64, null);
    }

    public HandshakePacket(String text, int kind) {
        super(kind == 0 ? (byte) 1 : (byte) -93, kind == 0 ? json("token", text) : json("msg", text));
    }
}
