// Stand-in for the Core's Vystorm.vystorm_core.commands.Suggester: tab completions for one argument.
package Vystorm.vystorm_core.commands;

import java.util.List;

@FunctionalInterface
public interface Suggester {
    List<String> suggest(CommandContext ctx, String prefix);
}
