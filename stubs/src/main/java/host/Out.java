// Stand-in server: where everything the plug-ins show is printed, one line each (System.out unless swapped).
package host;

import java.io.PrintStream;

public final class Out {
    private static PrintStream to = System.out;

    private Out() {
    }

    public static synchronized void to(PrintStream stream) {
        to = stream;
    }

    public static synchronized void line(String text) {
        to.println(text);
        to.flush();
    }
}
