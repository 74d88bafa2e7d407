// Stand-in for Paper's org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    Server getServer();

    boolean isEnabled();

    Logger getLogger();

    File getDataFolder();

    /** A file from the plug-in's jar; null when absent. */
    InputStream getResource(String path);
}
