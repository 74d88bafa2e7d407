// Stand-in for the Core's Vystorm.vystorm_core.panel.Ui: the panel widgets a render function builds.
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.bukkit.Material;

public final class Ui {
    private Ui() {
    }

    public enum TextStyle { NORMAL, MUTED, WARN }

    /** Base of every widget; T is the widget's own type so chained calls keep it. */
    public abstract static class Element<T extends Element<T>> {
        String id;
        final List<Object> tooltip = new ArrayList<>();
        boolean disabled;

        @SuppressWarnings("unchecked")
        T self() { return (T) this; }

        /** Sets the tooltip lines (replacing any earlier ones): ref tokens, plain text, or arrays of them. */
        public T tooltip(Object... lines) {
            tooltip.clear();
            add(lines);
            return self();
        }

        private void add(Object[] lines) {
            for (Object line : lines) {
                if (line instanceof Object[] more) add(more);
                else if (line != null) tooltip.add(line);
            }
        }

        public T disabled(boolean disabled) { this.disabled = disabled; return self(); }

        public T id(String id) { this.id = id; return self(); }
    }

    public static final class Icon {
        final Material material;

        Icon(Material material) { this.material = material; }
    }

    public static final class Text extends Element<Text> {
        final String text;
        TextStyle style = TextStyle.NORMAL;

        Text(String text) { this.text = text; }

        public Text style(TextStyle style) { this.style = style; return this; }
    }

    public static final class Heading extends Element<Heading> {
        final String text;
        int level = 1;

        Heading(String text) { this.text = text; }

        public Heading level(int level) { this.level = level; return this; }
    }

    public static final class Section extends Element<Section> {
        final String title;
        boolean list;
        final List<Element<?>> children = new ArrayList<>();

        Section(String title) { this.title = title; }

        public Section list() { list = true; return this; }

        public Section child(Element<?> child) { children.add(child); return this; }
    }

    /** A column or row of widgets. */
    public static final class Box extends Element<Box> {
        final boolean row;
        int gap, grow;
        final List<Element<?>> children = new ArrayList<>();

        Box(boolean row) { this.row = row; }

        public Box gap(int gap) { this.gap = gap; return this; }

        public Box grow(int grow) { this.grow = grow; return this; }

        public Box child(Element<?> child) { children.add(child); return this; }

        public Box children(Element<?>... children) { this.children.addAll(List.of(children)); return this; }
    }

    /** One row of a table: its selection key and cells (text or widgets). */
    public static final class Row {
        final String key;
        final List<Object> cells = new ArrayList<>();

        Row(String key) { this.key = key; }

        public Row cell(Object cell) { cells.add(cell); return this; }
    }

    public static final class Table extends Element<Table> {
        final Map<String, String> columns = new LinkedHashMap<>();
        int columnWidth;
        String empty, selected;
        final List<Row> rows = new ArrayList<>();
        BiFunction<PanelAction, String, Result> onSelect;

        Table(String id) { this.id = id; }

        public Table column(String key, String label) { columns.put(key, label); return this; }

        public Table columnWidth(int width) { columnWidth = width; return this; }

        public Table empty(String text) { empty = text; return this; }

        public Table selected(String key) { selected = key; return this; }

        public Table row(Row row) { rows.add(row); return this; }

        public <R> Table rows(List<R> items, Function<R, Row> toRow) {
            for (R item : items) rows.add(toRow.apply(item));
            return this;
        }

        public Table onSelect(BiFunction<PanelAction, String, Result> handler) { onSelect = handler; return this; }
    }

    public static final class Buttons extends Element<Buttons> {
        final List<Button> buttons;

        Buttons(List<Button> buttons) { this.buttons = buttons; }
    }

    public static final class Button extends Element<Button> {
        String label = "", variant = "normal", confirmTitle, confirmQuestion;
        Icon icon;
        Function<PanelAction, Result> onClick;

        Button(String id) { this.id = id; }

        public Button label(String label) { this.label = label; return this; }

        public Button primary() { variant = "primary"; return this; }

        public Button ghost() { variant = "ghost"; return this; }

        public Button danger() { variant = "danger"; return this; }

        public Button icon(Icon icon) { this.icon = icon; return this; }

        /** Ask this question (yes/no) before running onClick. */
        public Button confirm(String title, String question) {
            confirmTitle = title;
            confirmQuestion = question;
            return this;
        }

        public Button onClick(Function<PanelAction, Result> handler) { onClick = handler; return this; }
    }

    public static final class Toggle extends Element<Toggle> {
        final String label;
        String description;
        boolean value;
        BiFunction<PanelAction, Boolean, Result> onChange;

        Toggle(String id, String label) { this.id = id; this.label = label; }

        public Toggle description(String description) { this.description = description; return this; }

        public Toggle value(boolean value) { this.value = value; return this; }

        public Toggle onChange(BiFunction<PanelAction, Boolean, Result> handler) { onChange = handler; return this; }
    }

    public static final class Input extends Element<Input> {
        final String label;
        String value = "", placeholder;
        int maxLength = 256;
        BiFunction<PanelAction, String, Result> onChange;

        Input(String id, String label) { this.id = id; this.label = label; }

        public Input value(String value) { this.value = value == null ? "" : value; return this; }

        public Input maxLength(int maxLength) { this.maxLength = maxLength; return this; }

        public Input placeholder(String placeholder) { this.placeholder = placeholder; return this; }

        public Input onChange(BiFunction<PanelAction, String, Result> handler) { onChange = handler; return this; }
    }

    public static final class NumberField extends Element<NumberField> {
        final String label;
        double min = -Double.MAX_VALUE, max = Double.MAX_VALUE, step = 1, value;
        BiFunction<PanelAction, Double, Result> onChange;

        NumberField(String id, String label) { this.id = id; this.label = label; }

        public NumberField range(double min, double max, double step) {
            this.min = min;
            this.max = max;
            this.step = step;
            return this;
        }

        public NumberField value(double value) { this.value = value; return this; }

        public NumberField onChange(BiFunction<PanelAction, Double, Result> handler) { onChange = handler; return this; }
    }

    public static final class Slider extends Element<Slider> {
        final String label;
        double min, max = 100, step = 1, value;
        String format = "{v}";
        BiFunction<PanelAction, Double, Result> onChange;

        Slider(String id, String label) { this.id = id; this.label = label; }

        public Slider range(double min, double max, double step) {
            this.min = min;
            this.max = max;
            this.step = step;
            return this;
        }

        public Slider value(double value) { this.value = value; return this; }

        /** How the value is shown; {v} stands for the number. */
        public Slider format(String format) { this.format = format; return this; }

        public Slider onChange(BiFunction<PanelAction, Double, Result> handler) { onChange = handler; return this; }
    }

    public static final class Select extends Element<Select> {
        final String label;
        final Map<String, String> options = new LinkedHashMap<>();
        String value;
        BiFunction<PanelAction, String, Result> onChange;

        Select(String id, String label) { this.id = id; this.label = label; }

        public Select option(String key, String label) { options.put(key, label); return this; }

        public Select value(String key) { value = key; return this; }

        public Select onChange(BiFunction<PanelAction, String, Result> handler) { onChange = handler; return this; }
    }

    public static final class Tabs extends Element<Tabs> {
        record Tab(String key, String label, List<Element<?>> content) {
        }

        final List<Tab> tabs = new ArrayList<>();
        String selected;
        BiFunction<PanelAction, String, Result> onTab;

        Tabs(String id) { this.id = id; }

        public Tabs select(String key) { selected = key; return this; }

        public Tabs onTab(BiFunction<PanelAction, String, Result> handler) { onTab = handler; return this; }

        public Tabs tab(String key, String label, Element<?>... content) {
            tabs.add(new Tab(key, label, List.of(content)));
            return this;
        }
    }

    public static Text text(String text) { return new Text(text); }

    public static Heading heading(String text) { return new Heading(text); }

    public static Section section(String title) { return new Section(title); }

    public static Box col() { return new Box(false); }

    public static Box row() { return new Box(true); }

    public static Row row(String key) { return new Row(key); }

    public static Table table(String id) { return new Table(id); }

    public static Buttons buttons(Button... buttons) { return new Buttons(List.of(buttons)); }

    public static Button button(String id) { return new Button(id); }

    public static Icon item(Material material) { return new Icon(material); }

    public static Toggle toggle(String id, String label) { return new Toggle(id, label); }

    public static Input input(String id, String label) { return new Input(id, label); }

    public static NumberField number(String id, String label) { return new NumberField(id, label); }

    public static Slider slider(String id, String label) { return new Slider(id, label); }

    public static Select select(String id, String label) { return new Select(id, label); }

    public static Tabs tabs(String id) { return new Tabs(id); }
}
