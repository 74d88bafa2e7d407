// Stand-in for the Core's Vystorm.vystorm_core.picker.PickedPlayer: one candidate or chosen player.
package Vystorm.vystorm_core.picker;

import java.util.UUID;

public record PickedPlayer(UUID id, String name) {
}
