package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Stand-in for Minecraft's ServerLevel: a plain in-memory world on flat ground, whose top solid
 * block is at y 63, with its players, its entities by UUID and the sounds played in it.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private static final int SURFACE_Y = 64;

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final List<SoundEvent> playedSounds = new ArrayList<>();

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Advances both clocks by one tick. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // Only the two clocks move here, unlike Minecraft's tick, which also runs entities and
        // chunks and moves the day time only while the daylight cycle is on.
        gameTime++;
        dayTime++;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public void addNewPlayer(ServerPlayer player) {
        players.add(player);
        entities.put(player.getUUID(), player);
    }

    public boolean addFreshEntity(Entity entity) {
        entities.put(entity.getUUID(), entity);
        return true;
    }

    /** Removed entities are no longer found. */
    public Entity getEntity(UUID uuid) {
        final Entity entity = entities.get(uuid);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        final List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (!entity.isRemoved() && type.isInstance(entity) && area.contains(entity.getX(), entity.getY(), entity.getZ())
                    && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** One past the top solid block, as the real heightmaps give it. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Always 64 here, whatever the type or column, unlike Minecraft, which reads the chunk's
        // heightmap.
        return SURFACE_Y;
    }

    public BlockState getBlockState(BlockPos pos) {
        return pos.getY() < SURFACE_Y ? BlockState.GROUND : BlockState.AIR;
    }

    public int getMinBuildHeight() {
        return -64;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance();
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // The sound is only recorded here, unlike Minecraft, which sends it to nearby players.
        playedSounds.add(sound);
    }

    public List<SoundEvent> getPlayedSounds() {
        return playedSounds;
    }
}
