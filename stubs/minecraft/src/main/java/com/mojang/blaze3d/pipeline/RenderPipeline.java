/* Stand-in for Blaze3D's RenderPipeline: not the real thing, only what Heroic Map calls. */
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
