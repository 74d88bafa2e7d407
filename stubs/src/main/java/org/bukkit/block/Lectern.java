// Stand-in for Paper's org.bukkit.block.Lectern: a lectern's block state.
package org.bukkit.block;

public interface Lectern extends BlockState {
}
