// Stand-in for the Core's Vystorm.vystorm_core._uiMethods.admin.AdminModule: a plug-in's page in the Core's admin UI.
package Vystorm.vystorm_core._uiMethods.admin;

import java.util.List;

/** key: the module's short key (the plug-in passes its command name again). */
public record AdminModule(String id, String title, String pluginName, String command, String permission, String key,
                          List<AdminAction> actions) {
}
