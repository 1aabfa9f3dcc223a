// Stand-in for the host program's start: java -jar <stubs jar> <plugin jar> [--with A,B]; reads
// input lines from standard input (see README).
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar lumina-stubs-1.0-server.jar <plugin jar> [--with LuckPerms,CoreProtect,WorldGuard,Essentials|CMI]");
            System.exit(2);
        }
        String[] with = args.length > 2 && args[1].equals("--with") ? args[2].split(",") : new String[0];
        var loader = new URLClassLoader(new URL[]{Path.of(args[0]).toUri().toURL()}, Main.class.getClassLoader());
        Host host = Host.start(Path.of("."), loader, with);
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !host.isStopped() && (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                host.line(line);
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
        }
        host.stop();
        System.exit(0);
    }
}
