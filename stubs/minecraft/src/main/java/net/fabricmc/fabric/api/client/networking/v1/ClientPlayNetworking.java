/* Stand-in for Fabric API's ClientPlayNetworking: not the real thing, only what Heroic Map calls. */
package net.fabricmc.fabric.api.client.networking.v1;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Payloads to and from the server; the runner delivers and prints them. */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> EMPFANG = new ConcurrentHashMap<>();
    private static volatile Set<Identifier> serverKanaele = Set.of();
    private static volatile Consumer<String> ausgabe = s -> { };

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> typ, PlayPayloadHandler<T> h) {
        EMPFANG.put(typ.id(), h);
        return true;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> typ) {
        return serverKanaele.contains(typ.id());
    }

    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload p) {
        FriendlyByteBuf b = new FriendlyByteBuf();
        ((StreamCodec<FriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.playC2S().codec(p.type().id())).encode(b, p);
        ausgabe.accept(p.type().id() + " " + new String(b.geschrieben(), StandardCharsets.UTF_8));
    }

    /** For the runner: the channels the server's plugins listen on, and where sent payloads go. */
    public static void server(Set<Identifier> kanaele, Consumer<String> aus) {
        serverKanaele = kanaele;
        ausgabe = aus;
    }

    /** For the runner: a payload from the server. */
    @SuppressWarnings("unchecked")
    public static boolean empfange(Identifier kanal, byte[] daten) {
        PlayPayloadHandler<CustomPacketPayload> h = (PlayPayloadHandler<CustomPacketPayload>) EMPFANG.get(kanal);
        var codec = PayloadTypeRegistry.playS2C().codec(kanal);
        if (h == null || codec == null) return false;
        h.receive(codec.decode(new FriendlyByteBuf(daten)), new Context(Minecraft.getInstance()));
        return true;
    }

    public record Context(Minecraft client) {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }
}
