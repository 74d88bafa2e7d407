// Stand-in server: the console program; loads a plug-in jar and reads one verb per line from standard input.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** {@code java -cp "stubs/target/standins.jar:stubs/target/lib/*" host.Main <plugin jar> <work folder>} */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java -cp \"stubs/target/standins.jar:stubs/target/lib/*\" host.Main <plugin jar> <work folder>");
            System.exit(2);
        }
        Path jar = Path.of(args[0]);
        if (!Files.isRegularFile(jar)) {
            System.err.println("no plug-in jar at " + jar);
            System.exit(2);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Main.class.getClassLoader());
        Console console;
        try {
            console = Console.boot(Path.of(args[1]), loader);
        } catch (IllegalStateException refused) {
            System.exit(1);
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !console.stopped() && (line = in.readLine()) != null; ) console.line(line);
        console.shutdown();
        loader.close();
        System.exit(0);
    }
}
