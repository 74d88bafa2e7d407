// Stand-in for the Core's Vystorm.vystorm_core.picker.PlayerPick: what the player picker offers and what it calls.
package Vystorm.vystorm_core.picker;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import Vystorm.vystorm_core.panel.Result;
import org.bukkit.entity.Player;

public final class PlayerPick {
    /** The players the viewer chose. */
    public record Picks(List<PickedPlayer> chosen) {
    }

    final String title, subtitle, confirmLabel;
    final List<PlayerSource> sources;
    final boolean includeSelf;
    final BiPredicate<Player, PickedPlayer> filter;
    final int multiple;
    final BiFunction<Player, Picks, Result> onPick;

    private PlayerPick(Builder b) {
        title = b.title;
        subtitle = b.subtitle;
        confirmLabel = b.confirmLabel;
        sources = List.copyOf(b.sources);
        includeSelf = b.includeSelf;
        filter = b.filter;
        multiple = b.multiple;
        onPick = b.onPick;
    }

    public static Builder builder(String title) { return new Builder(title); }

    public static final class Builder {
        private final String title;
        private String subtitle, confirmLabel;
        private final List<PlayerSource> sources = new ArrayList<>();
        private boolean includeSelf;
        private BiPredicate<Player, PickedPlayer> filter = (v, c) -> true;
        private int multiple = 1;
        private BiFunction<Player, Picks, Result> onPick = (v, p) -> Result.ok();

        private Builder(String title) { this.title = title; }

        public Builder subtitle(String subtitle) { this.subtitle = subtitle; return this; }

        public Builder sources(PlayerSource... sources) { this.sources.addAll(List.of(sources)); return this; }

        public Builder includeSelf(boolean includeSelf) { this.includeSelf = includeSelf; return this; }

        public Builder filter(BiPredicate<Player, PickedPlayer> filter) { this.filter = filter; return this; }

        /** At most this many players per pick. */
        public Builder multiple(int max) { this.multiple = Math.max(1, max); return this; }

        public Builder confirmLabel(String label) { this.confirmLabel = label; return this; }

        public Builder onPick(BiFunction<Player, Picks, Result> onPick) { this.onPick = onPick; return this; }

        public PlayerPick build() {
            if (sources.isEmpty()) sources.add(PlayerSource.ONLINE);
            return new PlayerPick(this);
        }
    }
}
