// Stand-in for Paper's org.bukkit.configuration.file.FileConfigurationOptions: path separator and header lines.
package org.bukkit.configuration.file;

import java.util.List;

public class FileConfigurationOptions {
    private char pathSeparator = '.';
    private List<String> header = List.of();

    public char pathSeparator() {
        return pathSeparator;
    }

    /** Splits paths at this character from now on. */
    public FileConfigurationOptions pathSeparator(char separator) {
        this.pathSeparator = separator;
        return this;
    }

    public List<String> getHeader() {
        return header;
    }

    /** Lines written as "# line" comments at the top of the file. */
    public FileConfigurationOptions setHeader(List<String> lines) {
        this.header = lines == null ? List.of() : List.copyOf(lines);
        return this;
    }
}
