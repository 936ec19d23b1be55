/* Stand-in for Minecraft's StreamCodec: not the real thing, only what Heroic Map calls. */
package net.minecraft.network.codec;

/**
 * Unlike the game's, it extends neither StreamDecoder nor StreamEncoder, so it cannot pass as one.
 */
public interface StreamCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V wert);

    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> schreibe, StreamDecoder<B, V> lies) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buf) {
                return lies.decode(buf);
            }

            @Override
            public void encode(B buf, V wert) {
                schreibe.encode(buf, wert);
            }
        };
    }

    @FunctionalInterface
    interface StreamEncoder<B, V> {
        void encode(B buf, V wert);
    }

    @FunctionalInterface
    interface StreamDecoder<B, V> {
        V decode(B buf);
    }
}
