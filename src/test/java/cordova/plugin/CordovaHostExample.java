package cordova.plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs the calls of the file named by -Dcalls=FILE through the plugin, as Cordova would, and prints
 * each action with the status and message that came back. A line is an action, a space, then its
 * JSON argument array; blank lines and lines starting with '#' are skipped. Calls are read one
 * at a time, so the file may be a named pipe that is fed while the plugin runs.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHostExample {
    @Test
    public void runCalls() throws Exception {
        CordovaHost host = new CordovaHost();
        try (BufferedReader calls = Files.newBufferedReader(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            for (String line; (line = calls.readLine()) != null;) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int space = line.indexOf(' ');
                String action = space < 0 ? line : line.substring(0, space);
                String args = space < 0 ? "[]" : line.substring(space + 1);
                System.out.println(action + " -> " + CordovaHost.describe(host.call(action, args)));
            }
        }
    }
}
