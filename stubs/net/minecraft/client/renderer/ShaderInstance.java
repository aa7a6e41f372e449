// Stand-in for Minecraft's ShaderInstance: a shader, never compiled here.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
