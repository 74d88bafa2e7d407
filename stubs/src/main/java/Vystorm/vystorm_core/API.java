// Stand-in for the Core's Vystorm.vystorm_core.API: the services of the enabled Core.
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderService;
import Vystorm.vystorm_core._coreMethods.dataStorage.DataService;
import Vystorm.vystorm_core._coreMethods.eventRegulator.PriorityService;
import Vystorm.vystorm_core._coreMethods.settings.SettingsService;
import Vystorm.vystorm_core._coreMethods.tasks.TaskService;
import Vystorm.vystorm_core._uiMethods.admin.AdminService;
import Vystorm.vystorm_core.combat.RuntimeService;
import Vystorm.vystorm_core.commands.Commands;
import Vystorm.vystorm_core.compat.CompatService;
import Vystorm.vystorm_core.lang.Languages;
import Vystorm.vystorm_core.panel.Dialogs;
import Vystorm.vystorm_core.panel.Gui;
import Vystorm.vystorm_core.panel.Messages;
import Vystorm.vystorm_core.region.AreaService;
import Vystorm.vystorm_core.visual.ParticleService;

public interface API {
    AdminService admin();

    Languages lang();

    DataService data();

    PriorityService priority();

    TaskService tasks();

    RuntimeService runtime();

    Gui gui();

    PlaceholderService placeholders();

    Commands command();

    SettingsService settings();

    CompatService compat();

    AreaService area();

    Messages message();

    Dialogs dialogs();

    ParticleService particle();
}
