// Stand-in for the Core's EditVerdict: a guard's answer for a chunk section.
package Vystorm.vystorm_core.blocks;

public sealed interface EditVerdict {

    /** Every block may be edited. */
    record Allow() implements EditVerdict { }

    /** No block may be edited. */
    record Deny(String reason) implements EditVerdict { }

    /** Each block is asked through the test. */
    record Partial(CellTest test) implements EditVerdict { }
}
