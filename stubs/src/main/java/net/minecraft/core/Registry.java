package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's Registry: values by id. */
public interface Registry<T> {
    /** Null when the id is not registered. */
    T get(ResourceLocation name);

    boolean containsKey(ResourceLocation name);

    Set<ResourceLocation> keySet();
}
