// Stand-in for Paper's org.bukkit.plugin.PluginLogger: prints "log <LEVEL> [<plugin>]: <text>" through host.Out.
package org.bukkit.plugin;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import host.Out;

public class PluginLogger extends Logger {
    public PluginLogger(String pluginName) {
        super(pluginName, null);
        // Records never reach a parent logger here; Bukkit's PluginLogger passes them to the
        // server's logger.
        setUseParentHandlers(false);
        setLevel(Level.INFO);
        addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String text = r.getMessage();
                Object[] params = r.getParameters();
                if (params != null && params.length > 0 && text != null) {
                    text = java.text.MessageFormat.format(text, params);
                }
                Throwable t = r.getThrown();
                Out.line("log " + r.getLevel().getName() + " [" + pluginName + "]: " + text
                        + (t == null ? "" : " (" + t + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }
}
