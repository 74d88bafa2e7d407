package at.pelnolin.vystormprotect;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Validates YAML files and text, and backs up broken files. */
final class YamlCheck {

    private static final Pattern MARK = Pattern.compile("line (\\d+), column (\\d+)");

    private YamlCheck() {
    }

    /** The problem with a YAML file — null when it parses, or when it is missing or not a file. */
    static String problem(File file) {
        // A missing file or a directory is not reported as a problem here.
        if (file == null || !file.isFile()) return null;
        try {
            new YamlConfiguration().load(file);
            return null;
        } catch (InvalidConfigurationException bad) {
            return describe(bad.getMessage());
        } catch (IOException | RuntimeException unreadable) {
            // I/O and runtime failures are reported as text, not thrown.
            return "unreadable: " + unreadable.getMessage();
        }
    }

    /** The problem with YAML text already in memory, or null when it parses. */
    static String describeText(String yaml) {
        try {
            new YamlConfiguration().loadFromString(yaml);
            return null;
        } catch (InvalidConfigurationException bad) {
            return describe(bad.getMessage());
        }
    }

    /** A short form of a parser error: the last position marker and the last meaningful line before it. */
    static String describe(String message) {
        if (message == null || message.isBlank()) return "invalid YAML";
        Matcher mark = MARK.matcher(message);
        String where = null;
        int at = -1;
        // With several markers, the last one is kept.
        while (mark.find()) {
            where = "line " + mark.group(1) + ", column " + mark.group(2);
            at = mark.start();
        }
        // The last unindented line before the marker that is not a column caret or a source reference.
        String problem = null;
        // Only the text before the last marker is searched for the problem line.
        String head = at < 0 ? message : message.substring(0, at);
        String[] lines = head.split("\\R");
        for (String line : lines) {
            String t = line.strip();
            // Indented lines, the caret line and lines starting with "in '" are context, not the
            // problem itself. The last remaining line wins.
            if (!t.isEmpty() && !line.startsWith(" ") && !t.equals("^") && !t.startsWith("in '")) problem = t;
        }
        if (problem == null) {
            // If every line was filtered out, the first line of the message is used. A blank
            // message gives "invalid YAML".
            problem = lines.length > 0 && !lines[0].isBlank() ? lines[0].strip() : "invalid YAML";
        }
        return where == null ? problem : where + ": " + problem;
    }

    /** Copies a broken file next to itself with a timestamped {@code .broken-} suffix before it is
     *  written again. */
    static File backup(File areas, Logger log) throws IOException {
        // The stamp has second resolution. A second backup within the same second replaces the
        // first because of REPLACE_EXISTING.
        String stamp = LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        File keep = new File(areas.getParentFile(), areas.getName() + ".broken-" + stamp);
        // Timestamps are kept on the copy. A failed copy throws, and no warning is logged.
        Files.copy(areas.toPath(), keep.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        if (log != null) {
            log.warning(areas.getName() + " had a YAML error; the old file was copied to " + keep.getName()
                    + " before it was written again.");
        }
        return keep;
    }
}
