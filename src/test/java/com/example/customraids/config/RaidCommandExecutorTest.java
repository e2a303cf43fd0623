/*
 * Tests RaidCommandExecutor.runCommands against a MinecraftServer that has a record command, which
 * logs its argument and its source. levelWithRecorder writes a common TOML with enableRaidCommands
 * set, binds the config, and registers record at permission level 2 before returning the
 * overworld. One test checks the permission level, placeholder filling, skipping of bad lines and
 * the player and position of the source; the other checks that the flag turned off runs nothing.
 */
package com.example.customraids.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class RaidCommandExecutorTest {
    /**
     * These are instance fields, and JUnit makes a new instance per test, so each test starts with
     * empty lists.
     */
    private final List<String> ran = new ArrayList<>();
    private final List<CommandSourceStack> sources = new ArrayList<>();

    private ServerLevel levelWithRecorder(boolean enableRaidCommands) throws IOException {
        // Each call gets a new game directory, so the TOML written below is the only config
        // present.
        final Path gameDir = Files.createTempDirectory("commands");
        FMLPaths.loadAbsolutePaths(gameDir);
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/mccustomraids-common.toml"),
                "[\"Custom Raid Settings\"]\nenableRaidCommands = " + enableRaidCommands + "\n");
        // The file is written before the config is registered, so the flag is read from it.
        new ModContainer("mccustomraids").registerConfig(ModConfig.Type.COMMON, CustomRaidConfig.COMMON_SPEC);

        final MinecraftServer server = new MinecraftServer();
        // The level 2 requirement means a run at a lower permission level would record nothing.
        server.getCommands().getDispatcher().register(Commands.literal("record")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("text", StringArgumentType.word()).executes(ctx -> {
                    ran.add(StringArgumentType.getString(ctx, "text"));
                    sources.add(ctx.getSource());
                    return 1;
                })));
        return server.overworld();
    }

    @Test
    void commandsRunAsTheServerAtPermissionTwoWithPlaceholdersFilled() throws IOException {
        final ServerLevel level = levelWithRecorder(true);
        final ServerPlayer near = new ServerPlayer(level, "Near");
        near.setPos(10, 64, 0);
        level.addNewPlayer(near);
        final DynamicRaidTypeManager.RaidTypeDefinition def = new DynamicRaidTypeManager.RaidTypeDefinition();
        def.displayName = "Frost";
        // Wave index 1 of 3 is shown as 2/3, and the progress arguments 4 and 1 give (4 - 1) / 4 =
        // 75.
        final RaidCommandExecutor.RaidMessageContext ctx = new RaidCommandExecutor.RaidMessageContext(
                def, "Frost", "North", 40, 6, List.of(), 1, 3, 4, 1);

        // The leading slash is stripped. The blank line and the unknown command are skipped
        // without stopping the lines after them, and {location} becomes North.
        RaidCommandExecutor.runCommands(level, new BlockPos(0, 64, 0), 48,
                List.of("/record {raid}_{wave}/{wave_total}_{wave_progress}", " ", "nosuchcommand", "record {location}"), ctx);

        assertEquals(List.of("Frost_2/3_75", "North"), ran);
        final CommandSourceStack source = sources.get(0);
        // The source has exactly permission level 2, not more.
        assertTrue(source.hasPermission(2) && !source.hasPermission(3));
        // The player 10 blocks away, within the radius of 48, is attached to the source.
        assertSame(near, source.getPlayer());
        // The source sits at the block centre: x 0 + 0.5.
        assertEquals(0.5, source.getPosition().x);
    }

    @Test
    void enableRaidCommandsOffRunsNothing() throws IOException {
        final ServerLevel level = levelWithRecorder(false);
        // With the flag off, nothing runs, even with a null context.
        RaidCommandExecutor.runCommands(level, new BlockPos(0, 64, 0), 48, List.of("record x"), null);
        assertEquals(List.of(), ran);
    }
}
