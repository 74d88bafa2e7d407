// Stand-in for the Core's CellTest: the per-block answer of a partial edit verdict.
package Vystorm.vystorm_core.blocks;

@FunctionalInterface
public interface CellTest {
    boolean allowed(int x, int y, int z);
}
