// Starts the plug-in as the server does (plugin.yml's main, data folder, onEnable) on the stand-ins and
// checks that every Core part is joined and that the first edit writes areas.yml.
package at.pelnolin.vystormprotect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Console;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnableTest {
    @TempDir
    Path dir;

    @Test
    void enablesWithEveryPartJoined() throws Exception {
        Path data = dir.resolve("plugins/VystormProtect");
        Files.createDirectories(data);
        Files.writeString(data.resolve("plugin-flags.yml"), "version: 1\nrules:\n  spawn:\n    everyone:\n      shops.trade: deny\n");
        Console server = Console.start(dir, null);
        try {
            String start = server.startOutput();
            assertTrue(start.contains("VystormProtect enabled"), start);
            assertFalse(start.contains("not registered"), start);
            assertFalse(Files.exists(data.resolve("areas.yml")));

            String out = server.run("/protect list", "join Admin op", "join Alex",
                    "/protect spawn 16", "offer Shops trade player Trading",
                    "ask shops.trade Alex 0 65 0", "guards 0 64 0 Alex", "admin", "setting",
                    "placeholders Alex %protect_area% %protect_count%", "Admin /protect", "hit Admin Alex");
            assertTrue(out.contains("console: There are no areas yet."), out);
            assertTrue(Files.readString(data.resolve("areas.yml")).contains("spawn:"));
            assertTrue(out.contains("flag shops.trade for Alex at 0 65 0: deny"), out);   // area-flag resolver
            assertTrue(out.contains("  VystormProtect: partial"), out);                    // edit guard
            assertTrue(out.contains("admin: protect/reload:"), out);                       // admin module
            assertTrue(out.contains("setting: VystormProtect border-display.seconds = 10"), out); // config editor
            assertTrue(out.contains("filled: spawn 1"), out);                              // placeholders
            assertTrue(out.contains("Admin sees panel protect:"), out);                    // panel
            assertTrue(out.contains("event EntityDamageByEntityEvent: cancelled"), out);   // PvP policy
            assertFalse(out.contains("not registered"), out);
        } finally {
            server.stop();
        }
    }
}
