package net.minecraft.world.level;

import net.minecraft.util.RandomSource;

/** Stand-in for Minecraft's Level: its clocks and its random source. */
public abstract class Level {
    public final RandomSource random = RandomSource.create();
    protected long gameTime;
    protected long dayTime;

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }
}
