/*
 * Stand-in for an online player of the Paper server: not Paper. It prints the chat and the dialogs
 * it is sent, and presses a dialog's buttons as the player would.
 */
package standin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.entity.Player;

/**
 * Imitates an online player whose chat lines, plugin messages and dialogs are printed to a stream
 * and queued for waiting callers. klicke presses a button of the last shown dialog: its inputs
 * take their initial values, the given ones override them, and then the button's callback runs.
 * Plugin messages are also handed to the server's proxyAntwort.
 */
public final class Spieler implements Player {

    private final String name;
    private final UUID uuid;
    private final Set<String> rechte;
    private final PrintStream aus;
    private volatile boolean online = true;
    private final java.net.URL skin;
    private final PaperStandIn server;
    /** Every plugin message sent to this player, as "channel text". */
    public final BlockingQueue<String> nachrichten = new LinkedBlockingQueue<>();
    private volatile Dialog offen;
    /** Every dialog and chat line as it was printed, for whoever waits on them. */
    public final BlockingQueue<Dialog> dialoge = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> chat = new LinkedBlockingQueue<>();

    public Spieler(String name, Set<String> rechte, java.net.URL skin, PaperStandIn server, PrintStream aus) {
        this.skin = skin;
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.rechte = rechte;
        this.aus = aus;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void verlasse() {
        online = false;
    }

    @Override
    public void sendPluginMessage(org.bukkit.plugin.Plugin plugin, String kanal, byte[] nachricht) {
        String text = kanal.equals("BungeeCord") ? "(binary)" : new String(nachricht, StandardCharsets.UTF_8);
        aus.println("[channel " + name + " " + kanal + "] " + text);
        nachrichten.add(kanal + " " + text);
        server.proxyAntwort(this, kanal, nachricht);
    }

    @Override
    public java.net.InetSocketAddress getVirtualHost() {
        return java.net.InetSocketAddress.createUnresolved("localhost", server.server.getPort());
    }

    @Override
    public com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile() {
        return () -> () -> skin;
    }

    @Override
    public boolean hasPermission(String recht) {
        // Only exact entries in the set count here; Bukkit also falls back to operator status and
        // a permission's registered default.
        return rechte.contains(recht);
    }

    @Override
    public void sendMessage(Component text) {
        String t = klar(text);
        aus.println("[chat " + name + "] " + t);
        chat.add(t);
    }

    @Override
    public void showDialog(DialogLike d) {
        Dialog dialog = (Dialog) d;
        offen = dialog;
        StringBuilder b = new StringBuilder("[dialog " + name + "] " + klar(dialog.base().title()) + "\n");
        dialog.base().body().forEach(z -> b.append("  | ").append(klar(((PlainMessageDialogBody) z).contents())).append('\n'));
        dialog.base().inputs().forEach(e -> {
            if (e instanceof TextDialogInput t) {
                b.append("  input ").append(t.key()).append(" (").append(klar(t.label())).append(") = ").append(t.initial()).append('\n');
            } else if (e instanceof SingleOptionDialogInput o) {
                b.append("  input ").append(o.key()).append(" (").append(klar(o.label())).append("):");
                o.entries().forEach(x -> b.append(x.initial() ? " [" : " ").append(x.id()).append(x.initial() ? "]" : ""));
                b.append('\n');
            }
        });
        b.append("  buttons:");
        dialog.type().actions().forEach(k -> b.append(" [").append(klar(k.label())).append(']'));
        aus.println(b);
        dialoge.add(dialog);
    }

    /** The next dialog shown to this player, waiting for it. */
    public Dialog naechsterDialog(Duration frist) throws InterruptedException {
        Dialog d = dialoge.poll(frist.toMillis(), TimeUnit.MILLISECONDS);
        if (d == null) throw new IllegalStateException("kein Dialog für " + name);
        return d;
    }

    /**
     * Presses the button of the open dialog whose text is the given one, or else contains it, with
     * the inputs at their shown values unless given.
     */
    public void klicke(String text, Map<String, String> eingaben) {
        Dialog d = offen;
        if (d == null) throw new IllegalArgumentException(name + " hat keinen Dialog offen");
        ActionButton knopf = d.type().actions().stream().filter(k -> klar(k.label()).equals(text)).findFirst()
                .or(() -> d.type().actions().stream().filter(k -> klar(k.label()).contains(text)).findFirst())
                .orElseThrow(() -> new IllegalArgumentException("kein Knopf " + text));
        HashMap<String, String> werte = new HashMap<>();
        d.base().inputs().forEach(e -> {
            if (e instanceof TextDialogInput t) werte.put(t.key(), t.initial());
            if (e instanceof SingleOptionDialogInput o) {
                o.entries().stream().filter(SingleOptionDialogInput.OptionEntry::initial).findFirst()
                        .ifPresent(x -> werte.put(o.key(), x.id()));
            }
        });
        werte.putAll(eingaben);
        offen = null;
        DialogResponseView antwort = werte::get;
        ((DialogAction.CustomClickAction) knopf.action()).callback().accept(antwort, this);
    }

    /** The plain text of a component and its children. */
    public static String klar(Component c) {
        StringBuilder b = new StringBuilder(c instanceof TextComponent t ? t.content() : "");
        c.children().forEach(k -> b.append(klar(k)));
        return b.toString();
    }
}
