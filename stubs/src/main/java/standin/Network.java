// Stand-in for Lumina Network: the relay between a server and its launchers.
package standin;

import com.google.gson.*;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

public final class Network {
    public final ServerSocket socket;
    private final Map<PrintWriter, String> conns = new ConcurrentHashMap<>();

    public Network(int port) throws IOException {
        socket = new ServerSocket(port);
        new Thread(() -> {
            try {
                for (int id = 1; ; id++) serve(socket.accept(), id);
            } catch (IOException e) {
                conns.keySet().forEach(PrintWriter::close);
            }
        }).start();
    }

    public static void main(String[] a) throws Exception { new Network(Integer.parseInt(a[0])); }

    public boolean online(String code) { return conns.containsValue(code); }

    private void serve(Socket s, int id) throws IOException {
        var in = new Scanner(s.getInputStream());
        var out = new PrintWriter(s.getOutputStream(), true);
        Thread.startVirtualThread(() -> {
            try (s) {
                var hello = JsonParser.parseString(in.nextLine()).getAsJsonObject();
                var code = hello.get("code").getAsString();
                boolean server = hello.get("t").getAsString().equals("server");
                conns.put(out, server ? code : code + " " + id + " ");
                while (in.hasNextLine()) {
                    var msg = JsonParser.parseString(in.nextLine()).getAsJsonObject();
                    if (!server) msg.addProperty("from", id);
                    if (!server) msg.add("admin", hello.get("admin"));
                    String to = code + " " + (msg.has("to") ? msg.get("to").getAsString() + " " : "");
                    conns.forEach((c, k) -> { if (server ? k.startsWith(to) : k.equals(code)) c.println(msg); });
                }
            } catch (Exception e) {}
            conns.remove(out);
        });
    }
}
