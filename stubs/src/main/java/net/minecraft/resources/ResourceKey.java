package net.minecraft.resources;

import net.minecraft.core.Registry;

/** Stand-in for Minecraft's ResourceKey: names a registry by its location. */
public final class ResourceKey<T> {
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation location) {
        this.location = location;
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(location);
    }

    public ResourceLocation location() {
        return location;
    }

    @Override
    public boolean equals(Object o) {
        // Keys are equal on location alone here, unlike Minecraft's keys, which also carry the
        // name of their registry.
        return o instanceof ResourceKey<?> other && location.equals(other.location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }
}
