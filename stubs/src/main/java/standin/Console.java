// Stand-in for the server console: a command sender whose replies are printed and kept.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;

public final class Console implements CommandSender {
    private final List<String> received = new CopyOnWriteArrayList<>();

    /**
     * Paper's console keeps no record of what it receives, while this list keeps each message as
     * plain text.
     */
    public List<String> received() { return received; }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        received.add(text);
        Host.out("[console] " + text);
    }

    @Override
    public void sendMessage(String message) { sendMessage(LegacyComponentSerializer.legacySection().deserialize(message)); }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String permission) { return true; }

    @Override
    public boolean isOp() { return true; }
}
