/*
 * Builds the gun branch of the vevents command tree and runs each of its subcommands. The
 * read-only views print loaded definitions, rarities and validation problems as chat components.
 * The gated verbs roll a gun into the sender's inventory, reroll or lock columns of the held gun,
 * and copy out its identity tag. Each executor looks up a definition through resolve or the held
 * stack through VEventsCommand.heldGun, answers a miss with a failure message and a result of 0,
 * and otherwise builds one MutableComponent and sends it. Rolling goes through GunRoller, and
 * column state is read from and written to the stack via GunIdentity.
 */
package org.bridatro.pointblankevents.command;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.GunDefinition;
import org.bridatro.pointblankevents.register.GunRarity;
import org.bridatro.pointblankevents.register.MeldGrammar;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.register.PBEventFireModes;
import org.bridatro.pointblankevents.register.PBEventGunDefinitions;
import org.bridatro.pointblankevents.register.PBEventItemAttributes;
import org.bridatro.pointblankevents.register.PerkEntry;
import org.bridatro.pointblankevents.service.GunDefinitionValidator;
import org.bridatro.pointblankevents.service.GunRoller;
import org.bridatro.pointblankevents.util.GunIdentity;

/**
 * The {@code /vevents gun} inspector, plus the administrator rolling verbs.
 *
 * <p>The read-only subcommands need no permission level, so definitions can be
 * inspected in play without operator status. {@code get}, rolling and locking
 * require level 2.</p>
 */
final class VEventsGunCommand {
    /** The salt a command-given gun is seeded with when no seed is supplied. */
    private static final long DETERMINISTIC_SALT = 0x5042457645L;

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private VEventsGunCommand() {
    }

    /** Builds the {@code gun} command branch. */
    @NotNull
    static LiteralArgumentBuilder<CommandSourceStack> build() {
        // describe and give take the definition as a greedy string, so it consumes the rest of the
        // input. roll takes it as a resource location instead, which lets an optional seed follow
        // it. give passes a null seed, so give derives a fixed seed from the id. roll without a
        // seed draws randomSeed when it executes. reroll with no column passes an empty list,
        // meaning the whole gun. Both argument kinds share the name "definition", which is why
        // resolve reads it as Object.
        return Commands.m_82127_("gun")
                .then(Commands.m_82127_("list").executes(VEventsGunCommand::list))
                .then(Commands.m_82127_("validate").executes(VEventsGunCommand::validate))
                .then(Commands.m_82127_("rarities").executes(VEventsGunCommand::rarities))
                .then(Commands.m_82127_("describe")
                        .then(Commands.m_82129_("definition", StringArgumentType.greedyString())
                                .suggests(VEventsGunCommand::suggestDefinitions)
                                .executes(VEventsGunCommand::describe)))
                .then(Commands.m_82127_("get")
                        .requires(source -> source.m_6761_(2))
                        .executes(VEventsGunCommand::get))
                .then(Commands.m_82127_("give")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("definition", StringArgumentType.greedyString())
                                .suggests(VEventsGunCommand::suggestRollableDefinitions)
                                .executes(ctx -> give(ctx, null))))
                .then(Commands.m_82127_("roll")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("definition",
                                        ResourceLocationArgument.m_106984_())
                                .suggests(VEventsGunCommand::suggestRollableDefinitions)
                                .executes(ctx -> give(ctx, randomSeed(ctx)))
                                .then(Commands.m_82129_("seed", LongArgumentType.longArg())
                                        .executes(ctx -> give(ctx, LongArgumentType.getLong(ctx, "seed"))))))
                .then(Commands.m_82127_("reroll")
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> reroll(ctx, List.of()))
                        .then(Commands.m_82129_("column", StringArgumentType.word())
                                .suggests(VEventsGunCommand::suggestHeldColumns)
                                .executes(ctx -> reroll(ctx, List.of(StringArgumentType.getString(ctx, "column"))))))
                .then(Commands.m_82127_("lock")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("column", StringArgumentType.word())
                                .suggests(VEventsGunCommand::suggestHeldColumns)
                                .executes(ctx -> setLock(ctx, true))))
                .then(Commands.m_82127_("unlock")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("column", StringArgumentType.word())
                                .suggests(VEventsGunCommand::suggestHeldColumns)
                                .executes(ctx -> setLock(ctx, false))));
    }

    /**
     * Prints one line per loaded definition and returns the definition count as the command
     * result, or 0 when none are loaded.
     */
    private static int list(@NotNull CommandContext<CommandSourceStack> ctx) {
        Map<ResourceLocation, GunDefinition> definitions = PBEventGunDefinitions.all();
        if (definitions.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("No gun definitions are loaded. Add files under "
                    + "data/<namespace>/pointblankevents/gun_definitions/."));
            return 0;
        }
        // Every entry is appended to this single component, so the whole listing goes out as one
        // message.
        MutableComponent message = Component.m_237113_(definitions.size() + " gun definition(s):")
                .m_130940_(ChatFormatting.GRAY);
        // Each line shows the name, the id, then either an abstract marker or the base item, the
        // rarity when one is set, and the table count when the definition rolls.
        for (GunDefinition definition : definitions.values()) {
            message.m_7220_(Component.m_237113_("\n  "))
                    .m_7220_(definition.resolvedName().m_6881_().m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" — " + definition.id()).m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(definition.isAbstract()
                            ? Component.m_237113_(" abstract").m_130940_(ChatFormatting.DARK_PURPLE)
                            : Component.m_237113_(" on " + definition.base()).m_130940_(ChatFormatting.GRAY));
            if (definition.rarity() != null) {
                message.m_7220_(Component.m_237113_(" ")).m_7220_(definition.rarity().displayName());
            }
            if (definition.rolls()) {
                message.m_7220_(Component.m_237113_(" (" + definition.rollTables().size() + " table(s))")
                        .m_130940_(ChatFormatting.AQUA));
            }
        }
        // The read-only views pass false to this send call, while give, reroll and setLock pass
        // true.
        ctx.getSource().m_288197_(() -> message, false);
        return definitions.size();
    }

    /** Lists the fixed rarity names. */
    private static int rarities(@NotNull CommandContext<CommandSourceStack> ctx) {
        MutableComponent message = Component.m_237113_("Rarity names:").m_130940_(ChatFormatting.GRAY);
        // For each rarity, every loaded definition is scanned once, so the cost is rarities times
        // definitions. The result is the number of rarity values, whether or not any are used.
        for (GunRarity rarity : GunRarity.values()) {
            // How many loaded definitions use it, so an unused tier is visible at a glance.
            int used = 0;
            for (GunDefinition definition : PBEventGunDefinitions.all().values()) {
                if (definition.rarity() == rarity) {
                    used++;
                }
            }
            message.m_7220_(Component.m_237113_("\n  "))
                    .m_7220_(rarity.displayName())
                    .m_7220_(Component.m_237113_(" — " + rarity.id()).m_130940_(ChatFormatting.DARK_GRAY));
            // A rarity that no definition uses gets no count suffix at all, rather than a zero.
            if (used > 0) {
                message.m_7220_(Component.m_237113_(" (" + used + " definition(s))").m_130940_(ChatFormatting.AQUA));
            }
        }
        ctx.getSource().m_288197_(() -> message, false);
        return GunRarity.values().length;
    }

    /**
     * Shows the full picture a definition gives rolls to: what it carries, which
     * tables it rolls, and every candidate in every column with its weight,
     * quality, and the load each one carries.
     */
    private static int describe(@NotNull CommandContext<CommandSourceStack> ctx) {
        // resolve has already sent its own error on a miss, so this only returns 0.
        GunDefinition definition = resolve(ctx);
        if (definition == null) {
            return 0;
        }
        MutableComponent message = Component.m_237119_()
                .m_7220_(definition.resolvedName().m_6881_().m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" (" + definition.id() + ")").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(definition.isAbstract()
                        ? Component.m_237113_("\n  abstract: no base, inherited rather than rolled")
                        .m_130940_(ChatFormatting.DARK_PURPLE)
                        : Component.m_237113_("\n  base: " + definition.base()).m_130940_(ChatFormatting.GRAY));
        // Parents are joined with commas. Index 0 gets no leading separator, so two parents read
        // "a:x, b:y".
        List<ResourceLocation> parents = PBEventGunDefinitions.parentsOf(definition.id());
        if (!parents.isEmpty()) {
            message.m_7220_(Component.m_237113_("\n  inherits: ").m_130940_(ChatFormatting.GRAY));
            for (int index = 0; index < parents.size(); index++) {
                message.m_7220_(Component.m_237113_((index == 0 ? "" : ", ") + parents.get(index))
                        .m_130940_(ChatFormatting.DARK_PURPLE));
            }
        }
        if (definition.rarity() != null) {
            message.m_7220_(Component.m_237113_("\n  rarity: ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(definition.rarity().displayName());
        }
        // The fixed-perks line is left out entirely when the definition carries no traits.
        if (!definition.traits().isEmpty()) {
            message.m_7220_(Component.m_237113_("\n  fixed perks: ").m_130940_(ChatFormatting.GRAY));
            appendTraits(message, definition.traits());
        }
        // Sections appear in a fixed order: attributes, category limits, capacity, fire modes,
        // then the roll tables.
        appendAttributes(message, definition);
        if (!definition.maxPerCategory().isEmpty()) {
            message.m_7220_(Component.m_237113_("\n  category limits: " + definition.maxPerCategory())
                    .m_130940_(ChatFormatting.GRAY));
        }
        appendCapacity(message, definition);
        appendFireModes(message, definition);
        // Each table prints its id and weight, then each column prints "pick N of M". N is the
        // column's roll count and M is its number of candidates.
        for (GunDefinition.RollTable table : definition.rollTables()) {
            message.m_7220_(Component.m_237113_("\n  table '" + table.id() + "' (weight " + table.weight() + ")")
                    .m_130940_(ChatFormatting.GOLD));
            for (GunDefinition.RollColumn column : table.columns()) {
                List<PerkEntry> candidates = column.candidates();
                message.m_7220_(Component.m_237113_("\n    " + column.id() + " — pick " + column.rolls()
                        + " of " + candidates.size()).m_130940_(ChatFormatting.AQUA));
                for (PerkEntry candidate : candidates) {
                    // The load comes from the trait's meld entry. Zero quality and zero load are
                    // omitted, so a candidate with weight 5, quality 0 and load 2 prints " w5 load
                    // 2".
                    int spend = PBEventCombatTraits.meld(candidate.trait()).load();
                    message.m_7220_(Component.m_237113_("\n      ")).m_7220_(traitName(candidate.trait()))
                            .m_7220_(Component.m_237113_(" w" + candidate.weight()
                                    + (candidate.quality() == 0 ? "" : " q" + candidate.quality())
                                    + (spend == 0 ? "" : " load " + spend)).m_130940_(ChatFormatting.DARK_GRAY));
                }
            }
        }
        ctx.getSource().m_288197_(() -> message, false);
        return 1;
    }

    /**
     * A null seed means the give verb. The seed is then derived from the definition id, so give
     * makes the same roll every time for a given definition. roll supplies either its explicit
     * seed or randomSeed.
     */
    private static int give(@NotNull CommandContext<CommandSourceStack> ctx, @Nullable Long seed)
            throws CommandSyntaxException {
        GunDefinition definition = resolve(ctx);
        if (definition == null) {
            return 0;
        }
        // An abstract definition has no base item to build on, so it is refused before any roll.
        if (definition.isAbstract()) {
            ctx.getSource().m_81352_(Component.m_237113_("'" + definition.id() + "' declares no base item. "
                    + "It is a definition to inherit from, not one to roll — give a weapon that names it as a parent."));
            return 0;
        }
        ServerPlayer player = ctx.getSource().m_81375_();
        // The int hash is sign-extended to long before the XOR with the salt, so a negative hash
        // also sets the seed's upper 32 bits.
        long resolvedSeed = seed != null ? seed : (definition.id().toString().hashCode() ^ DETERMINISTIC_SALT);
        // The third argument is taken from the player and passed straight through to GunRoller.
        ItemStack rolled = GunRoller.create(definition, resolvedSeed, player.m_36336_());
        // An empty stack is read as the base item not being registered, and nothing is given.
        if (rolled.m_41619_()) {
            ctx.getSource().m_81352_(Component.m_237113_("'" + definition.id() + "' names base item '"
                    + definition.base() + "', which is not registered."));
            return 0;
        }
        // Read the perks before handing the stack over: a successful inventory add empties it.
        List<ResourceLocation> perks = List.copyOf(PBEventCombatTraits.activeReferences(rolled));
        // If the inventory add returns false, the same stack goes to a second call on the player
        // instead.
        if (!player.m_150109_().m_36054_(rolled)) {
            player.m_36176_(rolled, false);
        }
        // The seed is echoed so that passing it to roll feeds the same number to GunRoller.create.
        MutableComponent message = Component.m_237113_("Rolled ")
                .m_7220_(definition.resolvedName().m_6881_())
                .m_7220_(Component.m_237113_(" (seed " + resolvedSeed + "): "));
        appendTraits(message, perks);
        ctx.getSource().m_288197_(() -> message, true);
        return 1;
    }

    /**
     * Rerolls the held gun in place, or just the one named column of it, and
     * reports the columns that were kept locked.
     */
    private static int reroll(@NotNull CommandContext<CommandSourceStack> ctx, @NotNull List<String> forced)
            throws CommandSyntaxException {
        // A null result means there is no usable held gun, and this method adds no message of its
        // own.
        ItemStack held = VEventsCommand.heldGun(ctx);
        if (held == null) {
            return 0;
        }
        GunIdentity identity = GunIdentity.read(held);
        if (identity == null) {
            ctx.getSource().m_81352_(Component.m_237113_("The held gun was not produced by a gun definition, "
                    + "so there is nothing to reroll. Use /vevents gun give <definition> first."));
            return 0;
        }
        // Only the first forced column is checked. The check runs before a seed is drawn or the
        // stack is touched, so an unknown name fails without changing the gun.
        if (!forced.isEmpty() && identity.column(forced.get(0)) == null) {
            ctx.getSource().m_81352_(Component.m_237113_("The held gun has no column '" + forced.get(0) + "'."));
            return 0;
        }
        ServerPlayer player = ctx.getSource().m_81375_();
        // A fresh seed is drawn for every reroll, so it depends on game time and the sender.
        long seed = randomSeed(ctx);
        // GunRoller.reroll works on the held stack in place, and false is reported as the stack's
        // definition no longer being loaded.
        if (!GunRoller.reroll(held, seed, player.m_36336_(), forced)) {
            ctx.getSource().m_81352_(Component.m_237113_("No loaded gun definition '"
                    + identity.definition() + "'. It may have been removed from the datapack."));
            return 0;
        }
        MutableComponent message = Component.m_237113_(forced.isEmpty()
                ? "Rerolled (seed " + seed + "): "
                : "Rerolled column '" + forced.get(0) + "' (seed " + seed + "): ");
        // The perks are read back from the same stack after the reroll has changed it.
        appendTraits(message, List.copyOf(PBEventCombatTraits.activeReferences(held)));
        // The identity is read again because the reroll rewrote the tag, which makes the identity
        // read above stale for lock state.
        GunIdentity updated = GunIdentity.read(held);
        if (updated != null) {
            // Only the columns still flagged locked after the reroll are listed as kept.
            List<String> kept = new ArrayList<>();
            for (GunIdentity.Column column : updated.columns()) {
                if (column.locked()) {
                    kept.add(column.id());
                }
            }
            if (!kept.isEmpty()) {
                message.m_7220_(Component.m_237113_("\n  kept locked: " + String.join(", ", kept))
                        .m_130940_(ChatFormatting.GRAY));
            }
        }
        ctx.getSource().m_288197_(() -> message, true);
        return 1;
    }

    /**
     * Sets or clears the lock flag on one named column of the held gun. Asking for the state the
     * column already has is reported as an error and returns 0.
     */
    private static int setLock(@NotNull CommandContext<CommandSourceStack> ctx, boolean locked)
            throws CommandSyntaxException {
        ItemStack held = VEventsCommand.heldGun(ctx);
        if (held == null) {
            return 0;
        }
        GunIdentity identity = GunIdentity.read(held);
        if (identity == null) {
            ctx.getSource().m_81352_(Component.m_237113_("The held gun was not produced by a gun definition."));
            return 0;
        }
        String name = StringArgumentType.getString(ctx, "column");
        // The lookup result's own id is used in messages and in withLock below, not the raw typed
        // name.
        GunIdentity.Column column = identity.column(name);
        if (column == null) {
            ctx.getSource().m_81352_(Component.m_237113_("The held gun has no column '" + name + "'."));
            return 0;
        }
        if (column.locked() == locked) {
            ctx.getSource().m_81352_(Component.m_237113_("Column '" + column.id() + "' is already "
                    + (locked ? "locked" : "unlocked") + "."));
            return 0;
        }
        // withLock returns an identity carrying the new flag, and that value is written back onto
        // the held stack. The earlier identity is not what gets stored.
        identity.withLock(column.id(), locked).write(held);
        ctx.getSource().m_288197_(() -> Component.m_237113_((locked ? "Locked" : "Unlocked")
                + " column '" + column.id() + "'."), true);
        return 1;
    }

    /** Copies out the held gun's identity tag. */
    private static int get(@NotNull CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The player is fetched before the held-gun check, because copyNbt needs it.
        ServerPlayer player = ctx.getSource().m_81375_();
        ItemStack held = VEventsCommand.heldGun(ctx);
        if (held == null) {
            return 0;
        }
        // A stack without any tag yields null here and falls through to the failure message.
        CompoundTag tag = held.m_41783_();
        // 10 is the compound tag type.
        if (tag != null && tag.m_128425_("PBEGun", 10)) {
            // Only the PBEGun compound is exported, wrapped under the same key in a fresh tag, so
            // the stack's other data is left out.
            CompoundTag exported = new CompoundTag();
            exported.m_128365_("PBEGun",
                    tag.m_128469_("PBEGun").m_6426_());
            // The command result is whatever copyNbt returns.
            return VEventsCommand.copyNbt(ctx, player, "Gun", exported);
        }
        ctx.getSource().m_81352_(Component.m_237113_("The held gun has no PBE gun identity."));
        return 0;
    }

    /** Audits the loaded definitions and reports every problem found. */
    private static int validate(@NotNull CommandContext<CommandSourceStack> ctx) {
        // An empty problem list is a success that reports the definition count in green and
        // returns 1. Otherwise every problem goes out in one failure message and the result is 0.
        List<String> problems = GunDefinitionValidator.validate();
        if (problems.isEmpty()) {
            int count = PBEventGunDefinitions.all().size();
            ctx.getSource().m_288197_(() -> Component.m_237113_("No problems found across "
                    + count + " gun definition(s).").m_130940_(ChatFormatting.GREEN), false);
            return 1;
        }
        MutableComponent message = Component.m_237113_(problems.size() + " problem(s):");
        for (String problem : problems) {
            message.m_7220_(Component.m_237113_("\n  " + problem).m_130940_(ChatFormatting.GRAY));
        }
        ctx.getSource().m_81352_(message);
        return 0;
    }

    /** Resolves the id argument against the loaded definitions, reporting a miss. */
    @Nullable
    private static GunDefinition resolve(@NotNull CommandContext<CommandSourceStack> ctx) {
        // The argument is read as Object because describe and give store a String under this name
        // while roll stores a ResourceLocation.
        Object argument = ctx.getArgument("definition", Object.class);
        ResourceLocation id;
        if (argument instanceof ResourceLocation typed) {
            id = typed;
        } else {
            // The greedy string form, parsed here so a malformed id gets a readable error.
            String raw = argument.toString().trim();
            // A null result marks a malformed id, which gets its own message before any lookup is
            // attempted.
            id = ResourceLocation.m_135820_(raw);
            if (id == null) {
                ctx.getSource().m_81352_(Component.m_237113_("'" + raw
                        + "' is not a definition ID. Use namespace:path, and see /vevents gun list."));
                return null;
            }
        }
        // A well-formed id that matches no loaded definition gets a different message, pointing at
        // the list command.
        GunDefinition definition = PBEventGunDefinitions.get(id);
        if (definition == null) {
            ctx.getSource().m_81352_(Component.m_237113_("No loaded gun definition '" + id
                    + "'. Run /vevents gun list to see them."));
            return null;
        }
        return definition;
    }

    /**
     * Writes trait names separated by commas, with a separator before every name but the first. An
     * empty list prints "no perks" instead, so the give and reroll messages never end bare.
     */
    private static void appendTraits(@NotNull MutableComponent message, @NotNull List<ResourceLocation> traits) {
        if (traits.isEmpty()) {
            message.m_7220_(Component.m_237113_("no perks").m_130940_(ChatFormatting.DARK_GRAY));
            return;
        }
        for (int index = 0; index < traits.size(); index++) {
            if (index > 0) {
                message.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.DARK_GRAY));
            }
            message.m_7220_(traitName(traits.get(index)));
        }
    }

    /** Budget line: what the fixed perks leave, and what the rolls may draw against. */
    private static void appendCapacity(@NotNull MutableComponent message, @NotNull GunDefinition definition) {
        // Definitions without a budget print no capacity line.
        if (!definition.budgeted()) {
            return;
        }
        // The fixed perks' total load is set against the capacity. A negative total returns
        // capacity. For capacity 10, a total of 3 prints "spend 3, leaving 7", while a total of -2
        // prints "return 2, leaving 12" in green. A zero total prints the capacity alone.
        int fixed = MeldGrammar.totalLoad(definition.traits());
        message.m_7220_(Component.m_237113_("\n  capacity: " + definition.capacity())
                .m_130940_(ChatFormatting.GRAY));
        if (fixed != 0) {
            message.m_7220_(Component.m_237113_(" — fixed perks " + (fixed < 0 ? "return " + (-fixed) : "spend " + fixed)
                    + ", leaving " + (definition.capacity() - fixed) + " to roll with")
                    .m_130940_(fixed < 0 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        }
    }

    /** Fire-mode block: added modes in aqua, displaced ones in red. */
    private static void appendFireModes(@NotNull MutableComponent message, @NotNull GunDefinition definition) {
        // The whole block, heading included, is skipped only when there are neither added nor
        // displaced modes.
        if (definition.fireModes().isEmpty() && definition.displacedFireModes().isEmpty()) {
            return;
        }
        message.m_7220_(Component.m_237113_("\n  fire modes:").m_130940_(ChatFormatting.GRAY));
        for (PBEventFireModes.Spec spec : definition.fireModes()) {
            // Specs that remove a mode are skipped here. Displaced modes are printed from their
            // own list below.
            if (spec.removes()) {
                continue;
            }
            // The type name is lower-cased, and the burst suffix appears only above one shot. This
            // gives, for example, "+name — <type> at 600 rpm, 3-round burst".
            message.m_7220_(Component.m_237113_("\n    +" + spec.name() + " — " + spec.type().name().toLowerCase(Locale.ROOT)
                            + " at " + spec.rpm() + " rpm"
                            + (spec.burstShots() > 1 ? ", " + spec.burstShots() + "-round burst" : ""))
                    .m_130940_(ChatFormatting.AQUA));
        }
        for (String displaced : definition.displacedFireModes()) {
            message.m_7220_(Component.m_237113_("\n    -" + displaced).m_130940_(ChatFormatting.RED));
        }
    }

    /**
     * The declared attribute block. Fixed amounts print as one number, ranges
     * read "low..high" with a note on how they roll, and any operation other
     * than addition is named.
     */
    private static void appendAttributes(@NotNull MutableComponent message, @NotNull GunDefinition definition) {
        // Prints nothing when no attributes are declared, so the heading never appears empty.
        if (definition.attributes().isEmpty()) {
            return;
        }
        message.m_7220_(Component.m_237113_("\n  attributes:").m_130940_(ChatFormatting.GRAY));
        for (PBEventItemAttributes.Grant grant : definition.attributes()) {
            ResourceLocation id = grant.attributeId();
            // A grant whose attribute did not resolve still prints, but its id is shown in red.
            boolean known = grant.attribute() != null;
            // Ids in this mod's own namespace print as the bare path, and any other namespace
            // prints in full.
            message.m_7220_(Component.m_237113_("\n    "))
                    .m_7220_(Component.m_237113_("pointblankevents".equals(id.m_135827_()) ? id.m_135815_() : id.toString())
                            .m_130940_(known ? ChatFormatting.WHITE : ChatFormatting.RED));
            PBEventItemAttributes.Range range = grant.range();
            // No range means a fixed amount.
            if (range == null) {
                message.m_7220_(Component.m_237113_(" " + number(grant.amount())).m_130940_(ChatFormatting.AQUA));
            } else {
                message.m_7220_(Component.m_237113_(" " + number(range.min()) + ".." + number(range.max()))
                                .m_130940_(ChatFormatting.LIGHT_PURPLE))
                        .m_7220_(Component.m_237113_(rollNote(range)).m_130940_(ChatFormatting.DARK_GRAY));
            }
            // Addition is the default and goes unnamed. Any other operation is appended in lower
            // case.
            if (grant.operation() != AttributeModifier.Operation.ADDITION) {
                message.m_7220_(Component.m_237113_(" " + grant.operation().name().toLowerCase(Locale.ROOT))
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
        }
    }

    /** How a range says its own resolution: whole steps, fractional steps, or a free float. */
    @NotNull
    private static String rollNote(@NotNull PBEventItemAttributes.Range range) {
        // The integer flag takes precedence over any step. A step of 0.25 reads " (rolls, step
        // 0.25)". A step of zero or below reads just " (rolls)".
        if (range.integer()) {
            return " (rolls, whole)";
        }
        return range.step() > 0.0D ? " (rolls, step " + number(range.step()) + ")" : " (rolls)";
    }

    /** Prints {@code 12.0} as {@code 12}, and a fraction rounded to at most four places. */
    @NotNull
    private static String number(double value) {
        // A whole value prints through a long cast, so 12.0 gives "12". Infinities are excluded
        // because rint leaves them unchanged. Fractions round half-up to four places and drop
        // trailing zeros, so 0.123456 gives "0.1235" and 1.5 gives "1.5".
        if (value == Math.rint(value) && !Double.isInfinite(value)) {
            return String.valueOf((long) value);
        }
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    @NotNull
    private static Component traitName(@NotNull ResourceLocation trait) {
        // A trait with no display entry is shown as its raw id in red, so unknown perks stand out
        // in every listing.
        PBEventCombatTraits.TraitDisplay display = PBEventCombatTraits.display(trait);
        return display == null
                ? Component.m_237113_(trait.toString()).m_130940_(ChatFormatting.RED)
                : display.name().m_6881_();
    }

    /** A seed from the level's game time and the sender, so rerolls at different times differ. */
    private static long randomSeed(@NotNull CommandContext<CommandSourceStack> ctx) {
        // The game time is multiplied by 31 and the low 64 bits of the sender's UUID are added. A
        // source with no entity adds 0, so at time 1000 it gives 31000. The same sender in the
        // same tick gets the same seed.
        long time = ctx.getSource().m_81372_().m_46467_();
        Entity sender = ctx.getSource().m_81373_();
        return (time * 31L) + (sender == null ? 0L : sender.m_20148_().getLeastSignificantBits());
    }

    private static CompletableFuture<Suggestions> suggestDefinitions(@NotNull CommandContext<CommandSourceStack> ctx,
                                                                     @NotNull SuggestionsBuilder builder) {
        // All ids are offered here, abstract ones included, since describe works on them too.
        return SharedSuggestionProvider.m_82926_(PBEventGunDefinitions.ids(), builder);
    }

    /** Abstract definitions inherit rather than roll, so {@code give} has nothing to make of them. */
    private static CompletableFuture<Suggestions> suggestRollableDefinitions(
            @NotNull CommandContext<CommandSourceStack> ctx, @NotNull SuggestionsBuilder builder) {
        // Only non-abstract ids are collected, matching the refusal in give.
        List<ResourceLocation> rollable = new ArrayList<>();
        for (Map.Entry<ResourceLocation, GunDefinition> entry : PBEventGunDefinitions.all().entrySet()) {
            if (!entry.getValue().isAbstract()) {
                rollable.add(entry.getKey());
            }
        }
        return SharedSuggestionProvider.m_82926_(rollable, builder);
    }

    /** Suggests the held gun's columns, so {@code reroll}/{@code lock}/{@code unlock} complete their column argument. */
    private static CompletableFuture<Suggestions> suggestHeldColumns(
            @NotNull CommandContext<CommandSourceStack> ctx, @NotNull SuggestionsBuilder builder) {
        // Suggestions come from the item the sender holds as read here. A non-player sender, or a
        // stack without a gun identity, gets an empty suggestion list rather than an error.
        Entity sender = ctx.getSource().m_81373_();
        if (sender instanceof Player player) {
            GunIdentity identity = GunIdentity.read(player.m_21205_());
            if (identity == null) {
                return builder.buildFuture();
            }
            List<String> columns = new ArrayList<>(identity.columns().size());
            for (GunIdentity.Column column : identity.columns()) {
                columns.add(column.id());
            }
            // Column ids are plain strings, so they use the string suggestion helper rather than
            // the resource-location one.
            return SharedSuggestionProvider.m_82970_(columns, builder);
        }
        return builder.buildFuture();
    }
}
