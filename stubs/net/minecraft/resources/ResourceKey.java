// Stand-in for Minecraft's ResourceKey: only what EvdeTix calls.
package net.minecraft.resources;

/** A typed id; T only tells what kind of thing it names. */
public class ResourceKey<T> {
    private final ResourceLocation location;

    public ResourceKey(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation m_135782_() {
        return location;
    }

    public ResourceLocation location() {
        return m_135782_();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && location.equals(k.location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }
}
