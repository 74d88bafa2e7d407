// Stand-in for the Core's AtomicFilesInterface: whole-file writes that never leave a half-written file.
package Vystorm.vystorm_core._coreMethods.dataStorage;

import java.io.IOException;
import java.nio.file.Path;

public interface AtomicFilesInterface {
    void write(Path file, byte[] content) throws IOException;
}
