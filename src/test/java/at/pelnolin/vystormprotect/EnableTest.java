// Starts the plug-in as the server does (plugin.yml's main, data folder, onEnable) on the stand-ins and
// checks that it enables with every Core part joined.
package at.pelnolin.vystormprotect;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class EnableTest extends ServerTest {
    @Test
    void enablesWithEveryPartJoined() {
        start();
        String out = server.startOutput();
        has(out, "VystormProtect enabled", "0 protected areas loaded.");
        assertFalse(out.contains("not registered") || out.contains("SEVERE") || out.contains("WARNING"), out);
    }
}
