// Stand-in for the Core's Vystorm.vystorm_core.panel.Panel: one rendered panel page.
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.List;

public final class Panel {
    public enum Size { SMALL, MEDIUM, LARGE }

    final String title;
    String subtitle;
    Ui.Icon icon;
    Size size = Size.MEDIUM;
    final List<Ui.Element<?>> children = new ArrayList<>();

    private Panel(String title) { this.title = title; }

    public static Panel page(String title) { return new Panel(title); }

    public Panel subtitle(String subtitle) { this.subtitle = subtitle; return this; }

    public Panel icon(Ui.Icon icon) { this.icon = icon; return this; }

    public Panel size(Size size) { this.size = size; return this; }

    public Panel children(Ui.Element<?>... children) { this.children.addAll(List.of(children)); return this; }
}
