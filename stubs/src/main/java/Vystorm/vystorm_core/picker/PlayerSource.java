// Stand-in for the Core's Vystorm.vystorm_core.picker.PlayerSource: where the player picker finds candidates.
package Vystorm.vystorm_core.picker;

public enum PlayerSource { ONLINE, NEARBY, RECENT, SEARCH }
