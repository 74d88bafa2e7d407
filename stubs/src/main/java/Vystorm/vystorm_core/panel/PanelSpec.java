// Stand-in for the Core's Vystorm.vystorm_core.panel.PanelSpec: how a plug-in's panel is opened and drawn.
package Vystorm.vystorm_core.panel;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class PanelSpec {
    final String title;
    final Predicate<Player> access;
    final MenuCategory category;
    final Material menuIcon;
    final String menuLabel;
    final Consumer<Player> fallback;
    final Function<PanelContext, Panel> render;

    private PanelSpec(Builder b) {
        title = b.title;
        access = b.access;
        category = b.category;
        menuIcon = b.menuIcon;
        menuLabel = b.menuLabel;
        fallback = b.fallback;
        render = b.render;
    }

    public static Builder builder(String title) { return new Builder(title); }

    public static final class Builder {
        private final String title;
        private Predicate<Player> access = p -> true;
        private MenuCategory category;
        private Material menuIcon;
        private String menuLabel;
        private Consumer<Player> fallback;
        private Function<PanelContext, Panel> render;

        private Builder(String title) { this.title = title; }

        public Builder access(Predicate<Player> access) { this.access = access; return this; }

        /** An entry in the Core's main menu. */
        public Builder menu(MenuCategory category, Material icon, String label) {
            this.category = category;
            this.menuIcon = icon;
            this.menuLabel = label;
            return this;
        }

        /** What the Core opens from its menu when the player's client cannot show the panel. */
        public Builder fallback(Consumer<Player> fallback) { this.fallback = fallback; return this; }

        public Builder render(Function<PanelContext, Panel> render) { this.render = render; return this; }

        public PanelSpec build() {
            if (render == null) throw new IllegalStateException("a panel needs a render function");
            return new PanelSpec(this);
        }
    }
}
