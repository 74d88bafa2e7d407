// Checks that lang/en.yml holds a text for every message key the plug-in builds at run time from
// its enums and constants (flags, rules, lists, groups, presets, roles, states, shapes, kinds,
// access times, tabs, feature switches, refusal edits), plus the few literal keys reached only
// through variables. Every value must be a non-blank string with balanced {placeholder} braces.
package at.pelnolin.vystormprotect;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class LangFileTest {

    /** The file's leaves as dotted keys; a non-string leaf is kept as is so it can be reported. */
    static Map<String, Object> texts() throws Exception {
        try (InputStream in = LangFileTest.class.getClassLoader().getResourceAsStream("lang/en.yml")) {
            assertNotNull(in, "lang/en.yml is not on the class path");
            Map<String, Object> out = new LinkedHashMap<>();
            flatten("", new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8)), out);
            return out;
        }
    }

    static void flatten(String prefix, Object node, Map<String, Object> out) {
        if (node instanceof Map<?, ?> m) {
            m.forEach((k, v) -> flatten(prefix + k + ".", v, out));
        } else {
            out.put(prefix.substring(0, prefix.length() - 1), node);
        }
    }

    /** Every key the code builds from its enums and constants. */
    static Set<String> builtKeys() {
        Set<String> k = new LinkedHashSet<>();
        for (Flag f : Flag.values()) { k.add("flag." + f.key); k.add("flag-desc." + f.key); }
        for (Flag.Group g : Flag.Group.values()) k.add("group." + g.key());
        for (Rule r : Rule.values()) {
            k.add("rule." + r.key); k.add("rule-desc." + r.key);
            for (String o : r.options) k.add("choice." + o);
        }
        for (ListRule r : ListRule.values()) {
            k.add("list." + r.key); k.add("list-desc." + r.key);
            k.add("menu.list-add-hint." + r.kind.name().toLowerCase(Locale.ROOT));
        }
        for (Feature f : Feature.values()) { k.add(f.label()); k.add(f.description()); }
        for (String p : Feature.PLAIN) { k.add(Feature.plainLabel(p)); k.add(Feature.plainDescription(p)); }
        for (String p : Presets.NAMES) k.add("preset." + p);
        for (String p : Group.PRESETS) k.add("group-preset." + p);
        for (Member.Role r : Member.Role.values()) { k.add("role." + r.key()); k.add("role-desc." + r.key()); }
        for (String d : Member.DURATION_KEYS) k.add("access." + d);
        for (FlagState s : FlagState.values()) k.add("state." + s.key());
        for (Shape s : Shape.values()) k.add("shape." + s.key());
        for (String kind : Area.KINDS) k.add("kind." + kind);
        for (MenuState.Page p : MenuState.Page.values()) k.add("menu.tab." + p.key());
        for (SetRights.Edit e : SetRights.Edit.values()) k.add("rights.what." + e.key);
        // literal keys that are reached only through variables or a fixed set of words
        k.addAll(List.of("exists", "bad-name", "group-attached", "group-detached",
                "menu.list-remove-prompt", "menu.public.unset", "menu.public.lists", "menu.public.groups",
                "subject." + Subject.EVERYONE, "subject." + Subject.MEMBERS, "subject." + Subject.NON_MEMBERS,
                "subject.group", "subject.global", "subject.player",
                "duration.days", "duration.hours", "duration.minutes",
                "placeholder.area", "placeholder.area_id", "placeholder.pvp", "placeholder.count",
                "admin.title", "admin.list", "admin.info", "admin.spawn", "admin.bypass", "admin.reload"));
        return k;
    }

    @Test
    void everyBuiltKeyHasAText() throws Exception {
        Map<String, Object> texts = texts();
        List<String> missing = new ArrayList<>();
        for (String key : builtKeys()) if (!texts.containsKey(key)) missing.add(key);
        if (!missing.isEmpty()) fail(missing.size() + " keys missing from lang/en.yml: " + missing);
    }

    @Test
    void everyTextIsAPlainStringWithBalancedPlaceholders() throws Exception {
        List<String> bad = new ArrayList<>();
        texts().forEach((key, value) -> {
            if (!(value instanceof String s) || s.isBlank()
                    || !s.replaceAll("\\{[a-z_]+}", "").matches("[^{}]*")) bad.add(key + " = " + value);
        });
        if (!bad.isEmpty()) fail("bad texts in lang/en.yml: " + bad);
    }
}
