// Stand-in for Forge's registry: ids to values and back, in registration order.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class IForgeRegistry<V> {
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();

    /** Host side: adds a value under its id. */
    public void register(ResourceLocation id, V value) {
        byId.put(id, value);
    }

    public Collection<V> getValues() {
        return byId.values();
    }

    public V getValue(ResourceLocation id) {
        return byId.get(id);
    }

    public ResourceLocation getKey(V value) {
        for (Map.Entry<ResourceLocation, V> e : byId.entrySet()) {
            if (e.getValue() == value) return e.getKey();
        }
        return null;
    }
}
