/*
 * Builds the /zarith command tree and runs each subcommand's handler. Every node that can end a
 * command has its own executes lambda, which reads the typed arguments and fills in defaults for
 * the rest before calling one private handler. Most handlers call space first, so they fail with a
 * chat error before changing the world when the level has no physics space. They then hand the
 * work to PhysicsSpace, Contraptions, Links or Grabs and send one feedback line. Flag tails are
 * parsed into a bitmask by flags(context), which describe turns back into text, and each handler's
 * return value becomes the command result.
 */
package com.brarira.zarith.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.brarira.zarith.ZarithEntities;
import com.brarira.zarith.api.ZarithSolid;
import com.brarira.zarith.api.ZarithSolids;
import com.brarira.zarith.core.jolt.ZarithJolt;
import com.brarira.zarith.core.physics.PhysicsSpace;
import com.brarira.zarith.entity.PhysicsBlockEntity;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.physics.Grabs;
import com.brarira.zarith.physics.LevelPhysics;
import com.brarira.zarith.physics.Links;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The /zarith command tree: one root with a subcommand per feature, most of them
 * handing the work to {@link PhysicsSpace} or {@code Contraptions}.
 * <p>
 * {@code spawn}, {@code physicify}, {@code assemble}, {@code rope} and {@code cloth}
 * take optional trailing flags - any order, any combination of collision, float
 * and loose.
 */
public final class ZarithCommands {

    /** Most blocks one physicify turns into physics blocks. */
    private static final int MAX_PHYSICIFY = 4096;

    /** The spawn-flag keywords tab completion suggests; matching is forgiving (synonyms), so these are just the clean spellings. */
    private static final String[] FLAGS = {"collision", "float", "loose"};

    /**
     * Thrown by spawn, rope, cloth, car and motorcycle when the chosen or default state passes the
     * m_60795_ test, so nothing is spawned.
     */
    private static final SimpleCommandExceptionType NOT_A_BLOCK =
        new SimpleCommandExceptionType(Component.m_237113_("That block has nothing to simulate."));

    /**
     * The message quotes the offending word as flags(context) lowercased it, so typing "Bounce"
     * reports 'bounce'.
     */
    private static final DynamicCommandExceptionType UNKNOWN_FLAG =
        new DynamicCommandExceptionType(flag -> Component.m_237113_(
            "Unknown flag '" + flag + "'; use collision, float and/or loose"));

    /**
     * Everything here is static and reached through register.
     */
    private ZarithCommands() {}

    /**
     * Optional arguments are modelled by nesting, with an executes on each node that may end the
     * input. For example, "spawn stone" runs spawn with inFront, count 1 and flags 0, while "spawn
     * stone ~ ~ ~ 5" reads pos and count and still uses flags 0. The flags node hangs off several
     * depths of the same branch so flags can follow the block, the pos or the count.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        // The requires predicate sits on the root, so it gates every subcommand. The root's own
        // executes runs stats, the same as "/zarith stats".
        dispatcher.register(Commands.m_82127_("zarith")
            .requires(source -> source.m_6761_(2))

            .executes(ZarithCommands::stats)

            // /zarith spawn <block> [pos] [count] [flags...]
            .then(Commands.m_82127_("spawn")
                .then(Commands.m_82129_("block", BlockStateArgument.m_234650_(context))
                    .executes(c -> spawn(c, inFront(c.getSource()), 1, 0))
                    .then(Commands.m_82129_("pos", Vec3Argument.m_120841_())
                        .executes(c -> spawn(c, Vec3Argument.m_120844_(c, "pos"), 1, 0))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 64))
                            .executes(c -> spawn(c, Vec3Argument.m_120844_(c, "pos"),
                                IntegerArgumentType.getInteger(c, "count"), 0))
                            .then(flags().executes(c -> spawn(c, Vec3Argument.m_120844_(c, "pos"),
                                IntegerArgumentType.getInteger(c, "count"), flags(c)))))
                        .then(flags().executes(c -> spawn(c, Vec3Argument.m_120844_(c, "pos"),
                            1, flags(c)))))
                    .then(flags().executes(c -> spawn(c, inFront(c.getSource()), 1, flags(c))))))

            // /zarith physicify <from> <to> [flags...] - convert a box of blocks
            .then(Commands.m_82127_("physicify")
                .then(Commands.m_82129_("from", BlockPosArgument.m_118239_())
                    .then(Commands.m_82129_("to", BlockPosArgument.m_118239_())
                        .executes(c -> physicify(c, 0))
                        .then(flags().executes(c -> physicify(c, flags(c)))))))

            // /zarith assemble <from> <to> [flags...] - weld a rectangular region into one rigid body
            .then(Commands.m_82127_("assemble")
                .then(Commands.m_82129_("from", BlockPosArgument.m_118239_())
                    .then(Commands.m_82129_("to", BlockPosArgument.m_118239_())
                        .executes(c -> assemble(c, 0))
                        .then(flags().executes(c -> assemble(c, flags(c)))))))

            // /zarith rope <from> <to> [<block>] [flags...] - a rope of links between two points (default chain)
            .then(Commands.m_82127_("rope")
                .then(Commands.m_82129_("from", Vec3Argument.m_120841_())
                    .then(Commands.m_82129_("to", Vec3Argument.m_120841_())
                        .executes(c -> rope(c, null, 0))
                        .then(Commands.m_82129_("block", BlockStateArgument.m_234650_(context))
                            .executes(c -> rope(c, BlockStateArgument.m_116123_(c, "block").m_114669_(), 0))
                            .then(flags().executes(c -> rope(c, BlockStateArgument.m_116123_(c, "block").m_114669_(), flags(c))))))))

            // /zarith cloth [<width> <height> [<block>] [flags...]] - a sheet of blocks (default 4 by 4 white carpet)
            .then(Commands.m_82127_("cloth")
                .executes(c -> cloth(c, 4, 4, null, 0))
                .then(Commands.m_82129_("width", IntegerArgumentType.integer(1, 16))
                    .then(Commands.m_82129_("height", IntegerArgumentType.integer(1, 16))
                        .executes(c -> cloth(c, IntegerArgumentType.getInteger(c, "width"),
                            IntegerArgumentType.getInteger(c, "height"), null, 0))
                        .then(Commands.m_82129_("block", BlockStateArgument.m_234650_(context))
                            .executes(c -> cloth(c, IntegerArgumentType.getInteger(c, "width"),
                                IntegerArgumentType.getInteger(c, "height"),
                                BlockStateArgument.m_116123_(c, "block").m_114669_(), 0))
                            .then(flags().executes(c -> cloth(c, IntegerArgumentType.getInteger(c, "width"),
                                IntegerArgumentType.getInteger(c, "height"),
                                BlockStateArgument.m_116123_(c, "block").m_114669_(), flags(c))))))))

            // /zarith car [<hull>] | /zarith car manual [<hull>] - a drivable car (auto or manual gearbox)
            .then(Commands.m_82127_("car")
                .executes(c -> car(c, null, false))
                .then(Commands.m_82127_("manual")
                    .executes(c -> car(c, null, true))
                    .then(Commands.m_82129_("block", BlockStateArgument.m_234650_(context))
                        .executes(c -> car(c, BlockStateArgument.m_116123_(c, "block").m_114669_(), true))))
                .then(Commands.m_82129_("block", BlockStateArgument.m_234650_(context))
                    .executes(c -> car(c, BlockStateArgument.m_116123_(c, "block").m_114669_(), false))))

            // /zarith motorcycle [<hull>] - a rideable motorcycle
            .then(Commands.m_82127_("motorcycle")
                .executes(c -> motorcycle(c, null))
                .then(Commands.m_82129_("block", BlockStateArgument.m_234650_(context))
                    .executes(c -> motorcycle(c, BlockStateArgument.m_116123_(c, "block").m_114669_()))))

            // /zarith link [<mode>|off] - joint drawing mode
            .then(link())

            // /zarith drag [on|off] - pick-up-and-throw grab tool
            .then(Commands.m_82127_("drag")
                .executes(c -> drag(c, null))
                .then(Commands.m_82127_("on").executes(c -> drag(c, true)))
                .then(Commands.m_82127_("off").executes(c -> drag(c, false))))

            // /zarith explode [<pos>] [<radius>] [<strength>] - blast the physics objects in range
            .then(Commands.m_82127_("explode")
                .executes(c -> explode(c, c.getSource().m_81371_(), 6.0F, 12.0F))
                .then(Commands.m_82129_("pos", Vec3Argument.m_120841_())
                    .executes(c -> explode(c, Vec3Argument.m_120844_(c, "pos"), 6.0F, 12.0F))
                    .then(Commands.m_82129_("radius", FloatArgumentType.floatArg(0.5F, 64.0F))
                        .executes(c -> explode(c, Vec3Argument.m_120844_(c, "pos"),
                            FloatArgumentType.getFloat(c, "radius"), 12.0F))
                        .then(Commands.m_82129_("strength", FloatArgumentType.floatArg(0.0F, 100.0F))
                            .executes(c -> explode(c, Vec3Argument.m_120844_(c, "pos"),
                                FloatArgumentType.getFloat(c, "radius"),
                                FloatArgumentType.getFloat(c, "strength")))))))

            // /zarith ignite [radius] - set nearby block groups alight
            .then(Commands.m_82127_("ignite")
                .executes(c -> ignite(c, 3.0F))
                .then(Commands.m_82129_("radius", FloatArgumentType.floatArg(0.5F, 64.0F))
                    .executes(c -> ignite(c, FloatArgumentType.getFloat(c, "radius")))))

            // /zarith gravity <x> <y> <z> | /zarith gravity reset
            .then(Commands.m_82127_("gravity")
                .then(Commands.m_82127_("reset").executes(c -> gravity(c, 0.0F, -9.81F, 0.0F)))
                .then(Commands.m_82129_("x", FloatArgumentType.floatArg(-100.0F, 100.0F))
                    .then(Commands.m_82129_("y", FloatArgumentType.floatArg(-100.0F, 100.0F))
                        .then(Commands.m_82129_("z", FloatArgumentType.floatArg(-100.0F, 100.0F))
                            .executes(c -> gravity(c, FloatArgumentType.getFloat(c, "x"),
                                FloatArgumentType.getFloat(c, "y"), FloatArgumentType.getFloat(c, "z")))))))

            .then(Commands.m_82127_("pause").executes(c -> pause(c, true)))
            .then(Commands.m_82127_("resume").executes(c -> pause(c, false)))

            // /zarith clear [<radius>] - remove physics blocks (all of them when no radius is given)
            .then(Commands.m_82127_("clear")
                .executes(c -> clear(c, -1.0F))
                .then(Commands.m_82129_("radius", FloatArgumentType.floatArg(1.0F))
                    .executes(c -> clear(c, FloatArgumentType.getFloat(c, "radius")))))

            .then(Commands.m_82127_("stats").executes(ZarithCommands::stats)));
    }

    // ------------------------------------------------------------ spawn flags

    private static RequiredArgumentBuilder<CommandSourceStack, String> flags() {
        // greedyString swallows the rest of the input, spaces included, so this node must always
        // be a leaf. All flag words arrive as one string and are split later.
        return Commands.m_82129_("flags", StringArgumentType.greedyString())
            .suggests(ZarithCommands::suggestFlags);
    }

    /** Suggests only the flags not typed yet and completes just the word being written. */
    private static CompletableFuture<Suggestions> suggestFlags(
            CommandContext<CommandSourceStack> c, SuggestionsBuilder builder) {
        // remaining is everything typed so far in the flags argument, for example "float lo".
        String remaining = builder.getRemaining();
        // The builder is moved to the start of the last word. lastIndexOf returns -1 when there is
        // no space, which makes the offset 0. For "float lo" the index is 5, so completion starts
        // 6 characters in and replaces only "lo".
        SuggestionsBuilder last = builder.createOffset(builder.getStart() + remaining.lastIndexOf(' ') + 1);
        // typed is the part of the current word already written, lowercased so that "LO" still
        // matches "loose".
        String typed = last.getRemaining().toLowerCase(Locale.ROOT);
        for (String flag : FLAGS) {
            // A flag counts as already used only when it appears followed by a space. A synonym
            // such as "solid" therefore does not hide "collision", and the word still being typed
            // is not excluded from its own completion.
            if (flag.startsWith(typed) && !remaining.contains(flag + " ")) {
                last.suggest(flag);
            }
        }
        // Suggestions are built on the offset builder, not on the original one, so the client
        // replaces only the current word.
        return last.buildFuture();
    }

    /** Parses the free-text flags tail; tolerant of synonyms, strict about typos. */
    private static int flags(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        int flags = 0;
        // An all-blank tail splits into a single empty word, which the empty case skips, so the
        // result is 0. Runs of several spaces between words are collapsed by the \s+ split.
        for (String word : StringArgumentType.getString(c, "flags").trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            switch (word) {
                case "" -> {}
                // The flag bits are 1 for collision, 2 for float and 0x40 for loose; describe
                // decodes the same constants.
                // Repeating a flag or its synonym just sets the same bit again.
                case "collision", "collide", "solid" -> flags |= PhysicsBlockEntity.COLLISION;
                case "float", "floats", "floating" -> flags |= PhysicsBlockEntity.FLOATS;
                case "loose", "free" -> flags |= Contraptions.LOOSE;
                // Because flags(c) is evaluated as an argument inside the executes lambda, this
                // exception ends the command before any handler touches the world.
                default -> throw UNKNOWN_FLAG.create(word);
            }
        }
        return flags;
    }

    /** Chat-friendly suffix naming the non-default flags, "" for the common case. */
    private static String describe(int flags) {
        // Zero is the plain case, and the feedback line then gets no suffix at all.
        if (flags == 0) {
            return "";
        }
        // The words come out in a fixed order regardless of typing order, so collision and loose
        // give " (solid, loose)".
        List<String> words = new ArrayList<>();
        if ((flags & PhysicsBlockEntity.COLLISION) != 0) words.add("solid");
        if ((flags & PhysicsBlockEntity.FLOATS) != 0) words.add("floating");
        if ((flags & Contraptions.LOOSE) != 0) words.add("loose");
        return " (" + String.join(", ", words) + ")";
    }

    /**
     * Used both for its result and as a guard: spawn and physicify discard the return value and
     * call it only so they fail before any block or entity is touched.
     */
    private static PhysicsSpace space(CommandSourceStack source) throws CommandSyntaxException {
        PhysicsSpace space = LevelPhysics.get(source.m_81372_());
        if (space == null) {
            // The message carries ZarithJolt.failureReason(), so the player sees why the engine
            // could not start.
            throw new SimpleCommandExceptionType(Component.m_237113_(
                "Jolt physics is unavailable on this server: " + ZarithJolt.failureReason())).create();
        }
        return space;
    }

    /** Where "something appears in front of you" actually is. */
    private static Vec3 inFront(CommandSourceStack source) {
        // A source with no entity, such as the server console, gets its own position back
        // unchanged.
        Entity entity = source.m_81373_();
        if (entity == null) {
            return source.m_81371_();
        }
        // The point is the entity's m_146892_ position plus its m_20154_ vector scaled by 3.
        return entity.m_146892_().m_82549_(entity.m_20154_().m_82490_(3.0));
    }

    /**
     * count is limited to 1..64 by the argument type, and center is either the typed pos or
     * inFront.
     */
    private static int spawn(CommandContext<CommandSourceStack> c, Vec3 center, int count, int flags)
            throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        space(source); // fails early when Jolt isn't available
        // The block is re-read from the context because every spawn branch has a "block" argument.
        BlockState state = BlockStateArgument.m_116123_(c, "block").m_114669_();
        if (state.m_60795_()) {
            throw NOT_A_BLOCK.create();
        }
        ServerLevel level = source.m_81372_();
        // With center y at 10 and count 3, the blocks go to y 10, 11.02 and 12.04. They share x
        // and z.
        for (int i = 0; i < count; i++) {
            // Stack them with a little vertical gap.
            level.m_7967_(PhysicsBlockEntity.create(level, state, center.m_82520_(0.0, i * 1.02, 0.0), flags));
        }
        // The lambda captures count and flags, which are effectively final parameters.
        source.m_288197_(() -> Component.m_237113_("Spawned " + count + " physics "
            + (count == 1 ? "block" : "blocks") + " of " + state.m_60734_().m_49954_().getString()
            + describe(flags)), true);
        // The result is the requested count, because every loop pass adds one entity.
        return count;
    }

    /**
     * Turns every block in a box that Contraptions.movable accepts into a physics block entity
     * carrying the same state.
     */
    private static int physicify(CommandContext<CommandSourceStack> c, int flags) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        space(source);
        ServerLevel level = source.m_81372_();
        BlockPos from = BlockPosArgument.m_118242_(c, "from");
        BlockPos to = BlockPosArgument.m_118242_(c, "to");
        // Corners are put in order on each axis, so the box is the same whichever corner the
        // player typed first.
        BlockPos min = new BlockPos(Math.min(from.m_123341_(), to.m_123341_()),
            Math.min(from.m_123342_(), to.m_123342_()), Math.min(from.m_123343_(), to.m_123343_()));
        BlockPos max = new BlockPos(Math.max(from.m_123341_(), to.m_123341_()),
            Math.max(from.m_123342_(), to.m_123342_()), Math.max(from.m_123343_(), to.m_123343_()));
        // The widths are multiplied as a long so that a huge box reports its true size instead of
        // an int wrap. For example, 200 by 200 by 200 gives 8000000, which is rejected.
        long volume = (long) (max.m_123341_() - min.m_123341_() + 1) * (max.m_123342_() - min.m_123342_() + 1)
            * (max.m_123343_() - min.m_123343_() + 1);
        // The box limit of 16384 is separate from MAX_PHYSICIFY. A box can pass this check and
        // still hold more movable blocks than get converted.
        if (volume > 16384L) {
            source.m_81352_(Component.m_237113_("That box holds " + volume
                + " blocks; the limit is 16384"));
            return 0;
        }
        // Collect first, then convert.
        List<BlockPos> converted = new ArrayList<>();
        // The scan visits positions from min to max inclusive on all three axes.
        for (BlockPos pos : BlockPos.m_121940_(min, max)) {
            BlockState state = level.m_8055_(pos);
            if (Contraptions.movable(state)) {
                // The kept value is m_7949_ of the position, not the iterated object, because the
                // list is read after iteration ends.
                converted.add(pos.m_7949_());
                // Once 4096 movable blocks have been found the scan stops, so in a 16384-block
                // solid box only the first 4096 in iteration order are converted.
                if (converted.size() >= MAX_PHYSICIFY) {
                    break;
                }
            }
        }
        for (BlockPos pos : converted) {
            // The state is read again just before the world block is replaced, and that same state
            // is given to the new entity.
            BlockState state = level.m_8055_(pos);
            // The world block is set to the default state of Blocks.f_50016_ with flag 2 before
            // the entity is added at that position.
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            level.m_7967_(PhysicsBlockEntity.create(level, state, Vec3.m_82512_(pos), flags));
        }
        // count is copied into a local for the feedback lambda.
        int count = converted.size();
        source.m_288197_(() -> Component.m_237113_("Physicified " + count + " blocks"
            + describe(flags)), true);
        return count;
    }

    /** The linking-mode command: one literal per Mode plus "off", which turns the link tool off. */
    private static LiteralArgumentBuilder<CommandSourceStack> link() {
        // A bare "link" and "link off" both call link with null, which turns the tool off.
        LiteralArgumentBuilder<CommandSourceStack> link = Commands.m_82127_("link")
            .executes(c -> link(c, null))
            .then(Commands.m_82127_("off").executes(c -> link(c, null)));
        // One literal is made for each Links.Mode, named by mode.id(). Each lambda captures its
        // own loop variable, so every literal sets its own mode.
        for (Links.Mode mode : Links.Mode.values()) {
            link.then(Commands.m_82127_(mode.id()).executes(c -> link(c, mode)));
        }
        return link;
    }

    /** Largest box assemble will scan. */
    private static final int MAX_ASSEMBLE = 1 << 17;

    /**
     * Welds a box into one body through Contraptions.assemble, after the same corner ordering and
     * long volume check that physicify uses.
     */
    private static int assemble(CommandContext<CommandSourceStack> c, int flags) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        space(source);
        BlockPos from = BlockPosArgument.m_118242_(c, "from");
        BlockPos to = BlockPosArgument.m_118242_(c, "to");
        BlockPos min = new BlockPos(Math.min(from.m_123341_(), to.m_123341_()),
            Math.min(from.m_123342_(), to.m_123342_()), Math.min(from.m_123343_(), to.m_123343_()));
        BlockPos max = new BlockPos(Math.max(from.m_123341_(), to.m_123341_()),
            Math.max(from.m_123342_(), to.m_123342_()), Math.max(from.m_123343_(), to.m_123343_()));
        long volume = (long) (max.m_123341_() - min.m_123341_() + 1) * (max.m_123342_() - min.m_123342_() + 1)
            * (max.m_123343_() - min.m_123343_() + 1);
        if (volume > MAX_ASSEMBLE) {
            source.m_81352_(Component.m_237113_("That box holds " + volume
                + " blocks; the limit is " + MAX_ASSEMBLE));
            return 0;
        }
        // Contraptions.assemble reports how many blocks went into the body. Zero means nothing was
        // assembled, and the command returns 0 with an error line instead of feedback.
        int count = Contraptions.assemble(source.m_81372_(), min, max, flags);
        if (count == 0) {
            source.m_81352_(Component.m_237113_("Nothing solid in that box to assemble"));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Assembled " + count + " blocks into one body"
            + describe(flags)), true);
        return count;
    }

    /**
     * state is null when no block was typed, and chain is then used.
     */
    private static int rope(CommandContext<CommandSourceStack> c, BlockState state, int flags)
            throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        space(source);
        Vec3 from = Vec3Argument.m_120844_(c, "from");
        Vec3 to = Vec3Argument.m_120844_(c, "to");
        // length is the straight distance between the two points. From (0, 64, 0) to (0, 64, 10)
        // it is 10, which passes the check.
        double length = from.m_82554_(to);
        // Both ends are rejected: a rope shorter than 0.5 or longer than Contraptions.MAX_ROPE
        // spawns nothing and returns 0.
        if (length < 0.5 || length > Contraptions.MAX_ROPE) {
            // Locale.ROOT keeps the decimal point as "." whatever the server locale is.
            source.m_81352_(Component.m_237113_("A rope runs 0.5 to 64"
                + " blocks; that one would be " + String.format(Locale.ROOT, "%.1f", length)));
            return 0;
        }
        BlockState link = state != null ? state : Contraptions.block("chain");
        if (link.m_60795_()) {
            throw NOT_A_BLOCK.create();
        }
        // The number of links comes from Contraptions.rope and is used for the plural in the
        // message and as the result.
        int count = Contraptions.rope(source.m_81372_(), from, to, link, flags);
        source.m_288197_(() -> Component.m_237113_("Hung a rope of " + count + " "
            + link.m_60734_().m_49954_().getString() + (count == 1 ? " link" : " links") + describe(flags)), true);
        return count;
    }

    /**
     * Builds the sheet ahead of the player at eye height plus one, oriented by the horizontal
     * facing, with white carpet as the default tile.
     */
    private static int cloth(CommandContext<CommandSourceStack> c, int width, int height, BlockState state, int flags)
            throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        space(source);
        Entity entity = source.m_81373_();
        // A source without an entity faces +Z.
        Vec3 facing = entity != null ? entity.m_20154_() : new Vec3(0.0, 0.0, 1.0);
        // The horizontal part of the facing direction, straight ahead (+Z) when looking straight up or down.
        Vec3 flat = new Vec3(facing.f_82479_, 0.0, facing.f_82481_).m_82556_() < 1.0E-6
            ? new Vec3(0.0, 0.0, 1.0) : new Vec3(facing.f_82479_, 0.0, facing.f_82481_).m_82541_();
        // top is three units along flat from the entity's m_146892_ point, or from the source
        // position when there is no entity, then raised by 1 on y.
        Vec3 top = (entity != null ? entity.m_146892_() : source.m_81371_())
            .m_82549_(flat.m_82490_(3.0)).m_82520_(0.0, 1.0, 0.0);
        BlockState tile = state != null ? state : Contraptions.block("white_carpet");
        if (tile.m_60795_()) {
            throw NOT_A_BLOCK.create();
        }
        // The result is the count that Contraptions.cloth returns, while the message quotes width
        // by height as requested.
        int count = Contraptions.cloth(source.m_81372_(), top, flat, width, height, tile, flags);
        source.m_288197_(() -> Component.m_237113_("Hung a " + width + " by " + height + " cloth of "
            + tile.m_60734_().m_49954_().getString() + describe(flags)), true);
        return count;
    }

    /**
     * Spawns a car at vehiclePlace's position and heading, with an oak plank hull by default and
     * black concrete as the second block. manual selects the gearbox and the extra help text.
     */
    private static int car(CommandContext<CommandSourceStack> c, BlockState state, boolean manual)
            throws CommandSyntaxException {
        // vehiclePlace also runs the space check, so a server without physics fails here before
        // the hull is resolved.
        Vec3[] place = vehiclePlace(c);
        BlockState body = state != null ? state : Contraptions.block("oak_planks");
        if (body.m_60795_()) {
            throw NOT_A_BLOCK.create();
        }
        Contraptions.car(c.getSource().m_81372_(), place[0], place[1], body,
            Contraptions.block("black_concrete"), manual);
        // gears is an empty string in automatic mode, so the message then reads straight on to ",
        // sneak to get out".
        String gears = manual ? ", R and V to change gear (back is the brake until you shift into reverse)" : "";
        c.getSource().m_288197_(() -> Component.m_237113_(
            "Spawned a car: right-click it to get in, WASD to drive, jump for the handbrake"
                + gears + ", sneak to get out"), true);
        // The result is always 1, because one vehicle is spawned per successful call.
        return 1;
    }

    private static int motorcycle(CommandContext<CommandSourceStack> c, BlockState state)
            throws CommandSyntaxException {
        // This is the same placement and default blocks as car, but without a gearbox choice.
        Vec3[] place = vehiclePlace(c);
        BlockState body = state != null ? state : Contraptions.block("oak_planks");
        if (body.m_60795_()) {
            throw NOT_A_BLOCK.create();
        }
        Contraptions.motorcycle(c.getSource().m_81372_(), place[0], place[1], body,
            Contraptions.block("black_concrete"));
        c.getSource().m_288197_(() -> Component.m_237113_(
            "Spawned a motorcycle: right-click it to get in, WASD to ride, jump for the handbrake, sneak to get out"), true);
        return 1;
    }

    /** Where a vehicle builds: five blocks ahead of your feet, facing where you face horizontally. */
    private static Vec3[] vehiclePlace(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // space is checked here on behalf of both vehicle commands.
        CommandSourceStack source = c.getSource();
        space(source);
        Entity entity = source.m_81373_();
        Vec3 facing = entity != null ? entity.m_20154_() : new Vec3(0.0, 0.0, 1.0);
        // This flattening is the same one cloth uses, with a fallback to +Z when the facing is
        // nearly vertical.
        Vec3 flat = new Vec3(facing.f_82479_, 0.0, facing.f_82481_).m_82556_() < 1.0E-6
            ? new Vec3(0.0, 0.0, 1.0) : new Vec3(facing.f_82479_, 0.0, facing.f_82481_).m_82541_();
        // Unlike cloth, this starts from m_20182_ rather than m_146892_, and it reaches five units
        // out instead of three.
        Vec3 at = (entity != null ? entity.m_20182_() : source.m_81371_()).m_82549_(flat.m_82490_(5.0));
        // Index 0 is the build point and index 1 is the heading. car and motorcycle both read the
        // array in that order.
        return new Vec3[] {at, flat};
    }

    /**
     * This needs no physics space. It only records the player's mode in Links, and m_81375_ is the
     * call that can throw.
     */
    private static int link(CommandContext<CommandSourceStack> c, Links.Mode mode) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().m_81375_();
        // Linking and dragging are never on at the same time.
        if (mode != null && Grabs.isEnabled(player)) {
            // Dragging is switched off only when a mode is being turned on. Turning links off
            // leaves the drag state as it was.
            Grabs.setEnabled(player, false);
        }
        Links.setMode(player, mode);
        String text = mode == null ? "Link tool off"
            : mode == Links.Mode.UNLINK
            ? "Unlink: right-click a physics object to drop every joint on it"
            : "Link (" + mode.id() + "): right-click one physics object, then another; "
                + "sneak-right-click pins one to the world";
        c.getSource().m_288197_(() -> Component.m_237113_(text), false);
        // The result is 1 when a mode is active and 0 when the tool was turned off.
        return mode != null ? 1 : 0;
    }

    /**
     * on is a nullable Boolean: null comes from the bare "drag" and toggles the current state.
     */
    private static int drag(CommandContext<CommandSourceStack> c, Boolean on) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().m_81375_();
        boolean enable = on != null ? on : !Grabs.isEnabled(player);
        if (enable) {
            // Enabling drag clears the link mode, which mirrors link. Disabling drag leaves the
            // link mode alone.
            Links.setMode(player, null);
        }
        Grabs.setEnabled(player, enable);
        c.getSource().m_288197_(() -> Component.m_237113_(enable
            ? "Drag on: right-click a physics block to pick it up, right-click anywhere to drop it, "
                + "left-click to throw, sneak to reel in"
            : "Drag off"), false);
        // The result is 1 when drag ended up on and 0 when it is off.
        return enable ? 1 : 0;
    }

    /**
     * The tree supplies a radius of 6 and a strength of 12 when they are omitted, and the source
     * position when pos is omitted.
     */
    private static int explode(CommandContext<CommandSourceStack> c, Vec3 at, float radius, float strength)
            throws CommandSyntaxException {
        // The space does the blasting, and the number of objects it reports becomes both the
        // message count and the command result.
        int affected = space(c.getSource()).explode(at.f_82479_, at.f_82480_, at.f_82481_, radius, strength);
        c.getSource().m_288197_(() -> Component.m_237113_("Blasted " + affected + " physics objects"), true);
        return affected;
    }

    /**
     * Works on entities directly, without calling space, so it runs even when no physics space
     * exists.
     */
    private static int ignite(CommandContext<CommandSourceStack> c, float radius) {
        CommandSourceStack source = c.getSource();
        Vec3 at = source.m_81371_();
        int lit = 0;
        // Candidates come from a box around the source inflated by radius + 1. For a radius of 3,
        // that means 4 on every side. igniteNear then decides per group what catches.
        for (ZarithSolid solid : ZarithSolids.near(source.m_81372_(), new AABB(at, at).m_82400_(radius + 1.0))) {
            // Solids that are not BlockGroupEntity are skipped.
            if (solid instanceof BlockGroupEntity group) {
                group.igniteNear(at, radius);
                // The counter reads onFire after the call, so a group that was already burning in
                // range is counted too.
                if (group.onFire()) {
                    lit++;
                }
            }
        }
        // lit is copied to an effectively final local so the feedback lambda can capture it.
        int count = lit;
        source.m_288197_(() -> Component.m_237113_("Set " + count + " block groups alight"), true);
        return count;
    }

    /**
     * The argument types keep each component within -100..100, and "reset" passes (0, -9.81, 0).
     */
    private static int gravity(CommandContext<CommandSourceStack> c, float x, float y, float z)
            throws CommandSyntaxException {
        // Only the space for the source's level changes, which is why the message says "here".
        space(c.getSource()).setGravity(x, y, z);
        c.getSource().m_288197_(() -> Component.m_237113_(
            "Gravity here is now (" + x + ", " + y + ", " + z + ") m/s²"), true);
        return 1;
    }

    private static int pause(CommandContext<CommandSourceStack> c, boolean paused) throws CommandSyntaxException {
        // The flag is stored on this level's space, and stats reports it as PAUSED.
        space(c.getSource()).setPaused(paused);
        c.getSource().m_288197_(() -> Component.m_237113_(paused ? "Physics paused" : "Physics resumed"), true);
        return 1;
    }

    /**
     * radius is -1 for a bare "clear", meaning every physics block in the level. The typed
     * argument has a minimum of 1, so it can never select that mode.
     */
    private static int clear(CommandContext<CommandSourceStack> c, float radius) {
        CommandSourceStack source = c.getSource();
        Vec3 at = source.m_81371_();
        // An entity is kept when it is within radius of the source position, measured from its
        // m_20182_ point, or when the radius is negative.
        List<? extends PhysicsBlockEntity> blocks = source.m_81372_().m_143280_(ZarithEntities.physicsBlock(),
            e -> radius < 0.0F || e.m_20182_().m_82554_(at) <= radius);
        // The size is taken before removal. Only PhysicsBlockEntity instances are affected, not
        // other solids.
        int count = blocks.size();
        for (PhysicsBlockEntity block : blocks) {
            block.m_146870_();
        }
        source.m_288197_(() -> Component.m_237113_("Removed " + count + " physics blocks"), true);
        return count;
    }

    /**
     * Reports the engine version and the counters of this level's space. The result is the body
     * count, or 0 when nothing can be reported.
     */
    private static int stats(CommandContext<CommandSourceStack> c) {
        CommandSourceStack source = c.getSource();
        // ZarithJolt.load() is checked first, so a failed engine load is reported with its reason
        // before any space lookup.
        if (!ZarithJolt.load()) {
            source.m_81352_(Component.m_237113_(
                "Jolt physics is unavailable: " + ZarithJolt.failureReason()));
            return 0;
        }
        // A null result here is not an error: it is reported as plain feedback that nothing is
        // simulated in this dimension, and the command returns 0.
        PhysicsSpace space = LevelPhysics.getIfPresent(source.m_81372_());
        String jolt = "Zarith on Jolt " + ZarithJolt.versionString();
        if (space == null) {
            source.m_288197_(() -> Component.m_237113_(
                jolt + " - nothing simulated in this dimension yet"), false);
            return 0;
        }
        // g holds the three gravity components in x, y, z order, which the format prints to one
        // decimal.
        float[] g = space.gravity();
        String text = String.format(
            "%s - %d bodies (%d awake), %d joints, %d vehicles, %d terrain colliders, step %.2f ms, gravity (%.1f, %.1f, %.1f)%s",
            jolt, space.bodyCount(), space.activeBodyCount(), space.jointCount(), space.vehicleCount(),
            space.terrainColliderCount(), space.lastStepMillis(), g[0], g[1], g[2],
            space.isPaused() ? ", PAUSED" : "");
        source.m_288197_(() -> Component.m_237113_(text), false);
        return space.bodyCount();
    }
}
