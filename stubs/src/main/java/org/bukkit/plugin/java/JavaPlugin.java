// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: name, data folder, config.yml, logger, enabled flag.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLogger;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private File dataFolder;
    private File configFile;
    private Server server;
    private ClassLoader loader;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    /** Called by the host before enabling: the loader reads files from the plug-in's jar. */
    public final void init(String name, File dataFolder, Server server, ClassLoader loader) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.server = server;
        this.loader = loader;
        this.logger = new PluginLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** true runs onEnable, false runs onDisable (only on a change). */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return name; }
    @Override public final Server getServer() { return server; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final File getDataFolder() { return dataFolder; }

    @Override
    public InputStream getResource(String path) {
        if (loader == null) return null;
        try {
            URL url = loader instanceof URLClassLoader u ? u.findResource(path) : loader.getResource(path);
            if (url == null) return null;
            var connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a file from the jar into the data folder; IllegalArgumentException when the jar has none. */
    public void saveResource(String path, boolean replace) {
        // A null path throws NullPointerException here, while Bukkit's JavaPlugin throws
        // IllegalArgumentException for a null or empty path.
        String p = path.replace('\\', '/');
        File out = new File(dataFolder, p);
        try (InputStream in = getResource(p)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + p + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName()
                        + " already exists.");
                return;
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder again (empty when missing or broken; a broken file is logged). */
    public void reloadConfig() {
        // Unlike Bukkit's JavaPlugin, this stub does not set the jar's config.yml as defaults, so
        // keys missing from the data folder's file read as absent.
        YamlConfiguration fresh = new YamlConfiguration();
        if (configFile.isFile()) {
            try {
                fresh.load(configFile);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Cannot load " + configFile, e);
            }
        }
        config = fresh;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    /** Copies the jar's config.yml when the data folder has none. */
    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    @Override
    public String toString() {
        return name;
    }
}
