package net.minecraft.world.level;

/** Stand-in for Minecraft's ServerLevelAccessor: what a mob spawn is set up against. */
public interface ServerLevelAccessor {
}
