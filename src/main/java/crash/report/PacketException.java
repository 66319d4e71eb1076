/*
 * Unchecked exception type that carries only a message.
 */
package crash.report;

public final class PacketException extends RuntimeException {
  public PacketException(String paramString) {
    super(paramString);
  }
}
