package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/** Stand-in for Minecraft's BuiltInRegistries: a handful of vanilla hostile mobs. */
public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = createEntityTypes();

    private BuiltInRegistries() {
    }

    private static Registry<EntityType<?>> createEntityTypes() {
        final MappedRegistry<EntityType<?>> registry = new MappedRegistry<>();
        // Only these ten mobs are registered, each built as a plain Mob, unlike Minecraft, which
        // registers every entity type.
        for (String path : List.of("zombie", "skeleton", "husk", "stray", "spider", "creeper", "drowned", "pillager", "vindicator", "witch")) {
            registry.register(ResourceLocation.withDefaultNamespace(path), new EntityType<>(Mob::new));
        }
        return registry;
    }
}
