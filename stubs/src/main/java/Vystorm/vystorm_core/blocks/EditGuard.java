// Stand-in for the Core's EditGuard: asked by Core block tools before they edit a chunk section.
package Vystorm.vystorm_core.blocks;

public interface EditGuard {
    EditVerdict ask(EditAsk ask);
}
