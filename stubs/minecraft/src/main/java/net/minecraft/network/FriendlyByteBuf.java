/* Stand-in for Minecraft's FriendlyByteBuf: not the real thing, only what Heroic Map calls. */
package net.minecraft.network;

import java.io.ByteArrayOutputStream;

/** The bytes of one packet. */
public final class FriendlyByteBuf {
    private final ByteArrayOutputStream aus = new ByteArrayOutputStream();
    private final byte[] ein;
    private int stelle;

    public FriendlyByteBuf() {
        this.ein = new byte[0];
    }

    public FriendlyByteBuf(byte[] ein) {
        this.ein = ein;
    }

    public int readableBytes() {
        return ein.length - stelle;
    }

    public byte[] readBytes(int n) {
        byte[] b = java.util.Arrays.copyOfRange(ein, stelle, stelle + n);
        stelle += n;
        return b;
    }

    public FriendlyByteBuf writeBytes(byte[] b) {
        aus.writeBytes(b);
        return this;
    }

    public byte[] geschrieben() {
        return aus.toByteArray();
    }
}
