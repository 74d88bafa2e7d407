// Stand-in for the Core's plug-in class ("VystormCore"): creates every service and publishes the API.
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

import org.bukkit.plugin.java.JavaPlugin;

public final class CorePlugin extends JavaPlugin {

    private record Services(AdminService admin, Languages lang, DataService data, PriorityService priority,
                            TaskService tasks, RuntimeService runtime, Gui gui, PlaceholderService placeholders,
                            Commands command, SettingsService settings, CompatService compat, AreaService area,
                            Messages message, Dialogs dialogs, ParticleService particle) implements API {
    }

    @Override
    public void onEnable() {
        // UI parts first, in the agreed order, then the world parts; listeners register in the constructors.
        Languages lang = new Languages(this);
        Dialogs dialogs = new Dialogs(this);
        Messages message = new Messages(this);
        Gui gui = new Gui(this);
        Commands command = new Commands(this);
        AdminService admin = new AdminService(this);
        DataService data = new DataService(this);
        PriorityService priority = new PriorityService(this);
        TaskService tasks = new TaskService(this);
        RuntimeService runtime = new RuntimeService(this);
        PlaceholderService placeholders = new PlaceholderService(this);
        SettingsService settings = new SettingsService(this);
        CompatService compat = new CompatService(this);
        AreaService area = new AreaService(this);
        ParticleService particle = new ParticleService(this);
        CoreApi.install(new Services(admin, lang, data, priority, tasks, runtime, gui, placeholders, command,
                settings, compat, area, message, dialogs, particle));
        getLogger().info("Vystorm Core " + CoreApi.VERSION + " enabled.");
    }

    @Override
    public void onDisable() {
        CoreApi.install(null);
    }
}
