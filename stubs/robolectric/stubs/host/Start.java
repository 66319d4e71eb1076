/*
 * The start: runs the replacement server (stubs/server) and the app in its host (AppHost, under
 * Robolectric), from the launcher activity on. README gives the command.
 */
package stubs.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import stubs.server.ReplacementServer;

public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        ReplacementServer server = ReplacementServer.start(Integer.getInteger("dianjian.port", 8443),
                Integer.getInteger("dianjian.imPort", 9443), null);
        System.setProperty("dianjian.server", server.baseUrl());
        // Robolectric's native graphics, which draw the picture, ship for these platforms only.
        String os = System.getProperty("os.name").toLowerCase(), arch = System.getProperty("os.arch");
        if (!os.contains("linux") || arch.equals("amd64") || arch.equals("x86_64")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
