// Stand-in for the Core's Vystorm.vystorm_core._uiMethods.admin.AdminAction: one action of an admin module.
package Vystorm.vystorm_core._uiMethods.admin;

/** Runs "/<module command> <subcommand> [arg]"; argHint empty means no argument; confirm asks players first. */
public record AdminAction(String id, String label, String permission, String subcommand, String argHint,
                          String defaultArg, boolean confirm) {
}
