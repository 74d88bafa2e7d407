// Stand-in for the Core's Vystorm.vystorm_core.commands.CommandHandler: what a command node runs.
package Vystorm.vystorm_core.commands;

@FunctionalInterface
public interface CommandHandler {
    void execute(CommandContext ctx);
}
