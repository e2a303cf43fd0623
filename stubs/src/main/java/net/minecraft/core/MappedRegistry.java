package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's MappedRegistry: a registry kept in registration order. */
public class MappedRegistry<T> implements Registry<T> {
    private final Map<ResourceLocation, T> values = new LinkedHashMap<>();

    public T register(ResourceLocation name, T value) {
        // A repeated name silently replaces the earlier value here, unlike Minecraft's registry,
        // which throws on a duplicate key.
        values.put(name, value);
        return value;
    }

    @Override
    public T get(ResourceLocation name) {
        return values.get(name);
    }

    @Override
    public boolean containsKey(ResourceLocation name) {
        return values.containsKey(name);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return values.keySet();
    }
}
