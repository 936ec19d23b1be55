/* Stand-in for Fabric API's PayloadTypeRegistry: not the real thing, only what Heroic Map calls. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Which payload types each direction knows, with their codecs. */
public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry();
    private final Map<Identifier, StreamCodec<FriendlyByteBuf, ? extends CustomPacketPayload>> je = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry playS2C() {
        return S2C;
    }

    public static PayloadTypeRegistry playC2S() {
        return C2S;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> typ, StreamCodec<? super FriendlyByteBuf, T> codec) {
        @SuppressWarnings("unchecked")
        StreamCodec<FriendlyByteBuf, T> c = (StreamCodec<FriendlyByteBuf, T>) codec;
        // A second registration of the same id silently replaces the first here, whereas Fabric
        // API throws.
        je.put(typ.id(), c);
    }

    public StreamCodec<FriendlyByteBuf, ? extends CustomPacketPayload> codec(Identifier id) {
        return je.get(id);
    }
}
