/*
 * Stand-in for the app's backend: starts the replacement server by itself.
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.server.Main
 * Options (system properties): dianjian.port (8443), dianjian.imPort (9443), dianjian.data
 * (folder for the state and uploaded files; unset keeps everything in memory).
 */
package stubs.server;

import java.io.File;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("dianjian.port", 8443);
        int imPort = Integer.getInteger("dianjian.imPort", 9443);
        String data = System.getProperty("dianjian.data");
        ReplacementServer server = ReplacementServer.start(port, imPort, data == null ? null : new File(data));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
