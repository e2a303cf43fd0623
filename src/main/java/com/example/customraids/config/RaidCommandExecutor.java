/*
 * Runs the raid commands from the config at a raid anchor, from a server command source with
 * permission level 2, after filling placeholders in each command. Nothing runs while the
 * enableRaidCommands option is off. Placeholder text comes from
 * DynamicRaidTypeManager.formatRaidMessage, which gets the record's values in field order. The
 * nearest player within the visibility radius, if any, becomes the command's executing entity.
 */
package com.example.customraids.config;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RaidCommandExecutor {
    private static final Logger LOGGER = LogManager.getLogger();

    private RaidCommandExecutor() {
    }

    /**
     * Carries everything formatRaidMessage needs; the wave fields describe the current wave, such
     * as its index, the wave count and its spawned versus alive mobs.
     */
    public record RaidMessageContext(
            DynamicRaidTypeManager.RaidTypeDefinition def,
            String raidName,
            String locationLabel,
            int colonyRaidLevel,
            int totalSpawnCount,
            List<DynamicRaidTypeManager.SpawnInstruction> executedPlan,
            int waveIndex,
            int totalWaves,
            int waveInitialCount,
            int waveAliveCount) {
    }

    public static void runCommands(
            ServerLevel level,
            BlockPos anchor,
            int visibilityRadiusBlocks,
            List<String> commands,
            RaidMessageContext ctx) {
        // Checked on each call, so toggling the option takes effect without a restart.
        if (!CustomRaidConfig.ENABLE_RAID_COMMANDS.get()) {
            return;
        }
        if (commands == null || commands.isEmpty() || level == null || anchor == null) {
            return;
        }

        // When found, the player becomes the source entity, so selectors such as @s refer to them
        // while the position stays at the anchor; with no player in range, the source has no
        // entity.
        ServerPlayer anchorPlayer = findNearestPlayer(level, anchor, visibilityRadiusBlocks);
        // Centers on the block, for example anchor (10, 64, -3) becomes (10.5, 64.5, -2.5).
        Vec3 position = Vec3.atCenterOf(anchor);
        CommandSourceStack source = level.getServer().createCommandSourceStack()
                .withPermission(2)
                .withPosition(position)
                .withLevel(level);
        if (anchorPlayer != null) {
            source = source.withEntity(anchorPlayer);
        }

        // One source is shared by every command; null or blank entries are skipped, and a failing
        // command is logged without stopping the rest.
        for (String rawCommand : commands) {
            if (rawCommand == null || rawCommand.isBlank()) {
                continue;
            }

            String command = substitutePlaceholders(rawCommand, ctx);
            try {
                level.getServer().getCommands().performPrefixedCommand(source, command);
            } catch (Exception ex) {
                LOGGER.warn("Raid command failed: {} ({})", command, ex.getMessage());
            }
        }
    }

    /**
     * A blank template yields an empty string, and a null context returns the template unchanged.
     */
    public static String substitutePlaceholders(String template, RaidMessageContext ctx) {
        if (template == null || template.isBlank()) {
            return "";
        }
        if (ctx == null) {
            return template;
        }
        return DynamicRaidTypeManager.formatRaidMessage(
                ctx.def(),
                template,
                ctx.raidName(),
                ctx.locationLabel(),
                ctx.colonyRaidLevel(),
                ctx.totalSpawnCount(),
                ctx.executedPlan(),
                ctx.waveIndex(),
                ctx.totalWaves(),
                ctx.waveInitialCount(),
                ctx.waveAliveCount());
    }

    /**
     * Compares squared distances to avoid square roots; a radius of 128 gives 16384. The cast to
     * double comes before multiplying, so large radii cannot overflow an int. The strict
     * comparison keeps the first player found on a tie, and the method returns null when no player
     * is in range.
     */
    private static ServerPlayer findNearestPlayer(ServerLevel level, BlockPos anchor, int radiusBlocks) {
        ServerPlayer nearest = null;
        double nearestDistanceSq = Double.MAX_VALUE;
        double radiusSq = (double) radiusBlocks * radiusBlocks;

        for (ServerPlayer player : level.players()) {
            double distanceSq = player.blockPosition().distSqr(anchor);
            if (distanceSq <= radiusSq && distanceSq < nearestDistanceSq) {
                nearest = player;
                nearestDistanceSq = distanceSq;
            }
        }

        return nearest;
    }
}
