// Stand-in for Forge's ModList: the ids of the mods the stand-in host counts as loaded.
package net.minecraftforge.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>(Set.of("minecraft", "forge", "evdetix"));

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Host side: another mod counts as loaded from now on. */
    public void add(String modId) {
        loaded.add(modId);
    }
}
