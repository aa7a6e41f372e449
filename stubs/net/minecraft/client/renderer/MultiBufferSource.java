// Stand-in for Minecraft's MultiBufferSource: a batch that draws nothing here.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        /** End batch. */
        public void m_109911_() {
        }
    }
}
