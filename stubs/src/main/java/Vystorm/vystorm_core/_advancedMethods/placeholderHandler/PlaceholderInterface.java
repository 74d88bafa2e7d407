// Stand-in for the Core's PlaceholderInterface (core.placeholders()): placeholder namespaces per plug-in.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import org.bukkit.plugin.Plugin;

public interface PlaceholderInterface {
    PlaceholderNamespace register(Plugin owner, String namespace);
}
