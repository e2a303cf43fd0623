package net.minecraft.world.entity;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/** Stand-in for Minecraft's Mob: keeps its target, its path goal, its look goal and persistence. */
public class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation();
    private final LookControl lookControl = new LookControl();
    private LivingEntity target;
    private boolean persistenceRequired;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /**
     * Returns the group data untouched, while Minecraft's version also sets up the mob, such as
     * its random attributes and left-handedness.
     */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData groupData) {
        return groupData;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }
}
