package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's Player. */
public abstract class Player extends LivingEntity {
    /**
     * Minecraft's constructor also takes a position, an angle and a profile.
     */
    @SuppressWarnings("unchecked")
    protected Player(Level level) {
        super((EntityType<? extends LivingEntity>) (EntityType<?>) EntityType.PLAYER, level);
    }
}
