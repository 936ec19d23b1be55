/* Stand-in for Minecraft's DynamicTexture: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage bild;

    public DynamicTexture(Supplier<String> name, NativeImage bild) {
        this.bild = bild;
    }

    public NativeImage getPixels() {
        return bild;
    }
}
