package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's EntityType: makes entities of one kind. */
public class EntityType<T extends Entity> {
    /** Players join through the server, never through create. */
    public static final EntityType<Entity> PLAYER = new EntityType<>((type, level) -> null);

    private final EntityFactory<T> factory;

    public EntityType(EntityFactory<T> factory) {
        this.factory = factory;
    }

    public T create(Level level) {
        return factory.create(this, level);
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
