package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's LivingEntity. */
public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }
}
