/*
 * Defines the client-side Forge config for this mod's visual options and exposes each setting
 * through a static accessor. A static initializer walks one ForgeConfigSpec.Builder through seven
 * pushed sections: tooltips, hud, sidebar, statusEffects, ricochetTraceRender, ribbons and
 * effects. It stores each defined value handle in a private static final field and publishes the
 * finished spec in SPEC. Other code reads settings only through the public static methods, and
 * each one delegates to its handle's get(), so nothing is cached in this class. The spec has to be
 * registered with Forge and loaded before those accessors report values from the file.
 */
package org.bridatro.pointblankevents.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Client-visual options for Point Blank Events.
 */
public enum PBEventsClientConfig { ;

    /**
     * SPEC is assigned last in the static block, after every define call, because build() fixes
     * which entries the spec contains. The outer enum declares no constants, only the lone
     * semicolon, so it has no instances and serves purely as a holder for these statics.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Handles for the tooltips section. Each handle is assigned exactly once in the static block.
     * The key written to the file can differ from the field name; this one is stored as
     * tooltips.compatibleAttachments.
     */
    private static final ForgeConfigSpec.EnumValue<AttachmentTooltipMode> ATTACHMENT_TOOLTIP_MODE;
    private static final ForgeConfigSpec.IntValue ATTACHMENT_LINE_WIDTH;
    private static final ForgeConfigSpec.IntValue ATTACHMENT_MAX_LINES;
    private static final ForgeConfigSpec.IntValue ATTACHMENT_CYCLE_COUNT;
    private static final ForgeConfigSpec.IntValue ATTACHMENT_CYCLE_TICKS;

    /**
     * Handles for the hud section. The trait badges and the resource pool gauges share this
     * section, but each has its own anchor and its own pair of pixel offsets.
     */
    private static final ForgeConfigSpec.BooleanValue TRAIT_HUD_ENABLED;
    private static final ForgeConfigSpec.IntValue TRAIT_HUD_MAX_ICONS;
    private static final ForgeConfigSpec.EnumValue<TraitHudAnchor> TRAIT_HUD_ANCHOR;
    private static final ForgeConfigSpec.IntValue TRAIT_HUD_OFFSET_X;
    private static final ForgeConfigSpec.IntValue TRAIT_HUD_OFFSET_Y;
    private static final ForgeConfigSpec.EnumValue<PoolBarAnchor> POOL_BAR_ANCHOR;
    private static final ForgeConfigSpec.IntValue POOL_BAR_OFFSET_X;
    private static final ForgeConfigSpec.IntValue POOL_BAR_OFFSET_Y;

    /**
     * Handles for the sidebar section, which holds the container-screen trait panel settings.
     */
    private static final ForgeConfigSpec.BooleanValue TRAIT_SIDEBAR_ENABLED;
    private static final ForgeConfigSpec.EnumValue<SidebarSide> TRAIT_SIDEBAR_SIDE;
    private static final ForgeConfigSpec.IntValue TRAIT_SIDEBAR_WIDTH;
    private static final ForgeConfigSpec.IntValue TRAIT_SIDEBAR_MAX_ROWS;

    /**
     * These three booleans live in the statusEffects section. The ricochet entries declared after
     * them, including PROJECTILE_SPEED, are defined in ricochetTraceRender, so the speed's key
     * path is ricochetTraceRender.projectileSpeedBlocksPerSecond even though its description says
     * ribbons read it too.
     */
    private static final ForgeConfigSpec.BooleanValue FIT_EFFECT_LABELS;
    private static final ForgeConfigSpec.BooleanValue AMMO_ADJUSTMENT_NOTICES;
    private static final ForgeConfigSpec.BooleanValue EFFECT_HOVER_TOOLTIP;
    /**
     * This handle is stored under the short key debugLog in the ricochetTraceRender section, not
     * under a name matching the field.
     */
    private static final ForgeConfigSpec.BooleanValue DEBUG_RICOCHET_TRACE_LOG;
    private static final ForgeConfigSpec.IntValue RICOCHET_TRACE_MAX_ACTIVE_PER_PLAYER;
    private static final ForgeConfigSpec.IntValue RICOCHET_TRACE_MAX_SEGMENTS_PER_TICK;
    private static final ForgeConfigSpec.IntValue RICOCHET_TRACE_LIFETIME_TICKS;
    private static final ForgeConfigSpec.BooleanValue RICOCHET_TRACE_FALLBACK_ENDROD_ENABLED;
    private static final ForgeConfigSpec.DoubleValue PROJECTILE_SPEED;

    /**
     * Handles for the ribbons section. The vignette and heat-glow toggles are defined inside this
     * section as well, so their keys carry the ribbons prefix.
     */
    private static final ForgeConfigSpec.BooleanValue RIBBON_TRAVEL;
    private static final ForgeConfigSpec.BooleanValue RIBBONS_ENABLED;
    private static final ForgeConfigSpec.BooleanValue ESSENCE_ENABLED;
    private static final ForgeConfigSpec.BooleanValue VIGNETTE_ENABLED;
    private static final ForgeConfigSpec.BooleanValue HEAT_GLOW_ENABLED;
    private static final ForgeConfigSpec.DoubleValue VIGNETTE_STRENGTH;
    private static final ForgeConfigSpec.BooleanValue VIGNETTE_STACKED;
    private static final ForgeConfigSpec.DoubleValue RIBBON_OVERDRAW_BUDGET;
    private static final ForgeConfigSpec.IntValue RIBBON_QUAD_BUDGET;
    private static final ForgeConfigSpec.IntValue RIBBON_DWELL_FRAMES;
    private static final ForgeConfigSpec.DoubleValue RIBBON_MIN_SCREEN_WIDTH_PIXELS;
    private static final ForgeConfigSpec.DoubleValue RIBBON_HOG_SHARE;
    private static final ForgeConfigSpec.IntValue RIBBON_MAX_ACTIVE;

    /**
     * The only entry of the effects section.
     */
    private static final ForgeConfigSpec.BooleanValue ATTACHED_BEAM_WORLD_ANCHORED;

    /**
     * The constant names are the text stored in the file for compatibleAttachments. Renaming a
     * constant means an existing file's value no longer matches any constant.
     */
    public enum AttachmentTooltipMode { LIST, PARAGRAPH, CYCLE, COUNT, HIDDEN }

    /**
     * Where the trait-status stack sits, whether it is a column or a row, and whether it is
     * centred on its anchor.
     */
    public enum TraitHudAnchor {
        /**
         * Each constant fixes its layout as the pair (vertical, centred). Both middle anchors are
         * centred columns, BOTTOM_LEFT is an uncentred row, and TOP_LEFT is an uncentred column.
         */
        MIDDLE_LEFT(true, true),
        MIDDLE_RIGHT(true, true),
        BOTTOM_LEFT(false, false),
        TOP_LEFT(true, false);

        /**
         * Both flags are set once by the constructor and never change. Layout code can branch on
         * the flags rather than on the constant, so a new anchor only needs its two flags chosen.
         */
        private final boolean vertical;
        private final boolean centred;

        TraitHudAnchor(boolean vertical, boolean centred) {
            this.vertical = vertical;
            this.centred = centred;
        }

        /** Whether the stack is a column rather than a row. */
        public boolean isVertical() { return this.vertical; }
        /** Whether the stack is stacked about the midline instead of growing from its start. */
        public boolean isCentred() { return this.centred; }
    }

    /**
     * These constant names are the stored values for poolBarAnchor. PoolBarAnchor.TOP_LEFT is a
     * distinct type from TraitHudAnchor.TOP_LEFT, so the two settings are independent even though
     * they can land in the same corner.
     */
    public enum PoolBarAnchor { BELOW_CROSSHAIR, ABOVE_CROSSHAIR, TOP_LEFT }

    /** Which side the combat-trait panel is drawn on, where the inventory has room for it. */
    public enum SidebarSide { AUTO, LEFT, RIGHT }

    static {
        // The builder is local to the initializer. Each define call records an entry at the
        // builder's current push path, and build() at the end turns everything recorded into SPEC.
        final ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // push opens a table in the config file, and every define until the matching pop lands
        // inside it. A push left without its pop would nest every later section under this one.
        builder.push("tooltips");

        // The comment strings become the comment lines written above the key in the generated
        // file. The default is PARAGRAPH.
        ATTACHMENT_TOOLTIP_MODE = builder
                .comment("How the Shift-expanded compatible-attachment list is drawn on guns and other attachment hosts.",
                        "Point Blank prints one attachment per line, which on a well-supported gun is tall enough to push",
                        "the tooltip past the top of the screen and hide the damage/combat-trait block above it.",
                        "LIST      - Point Blank's original behavior: one attachment per line.",
                        "PARAGRAPH - comma-separated names wrapped into at most 'attachmentMaxLines' lines (default).",
                        "CYCLE     - show 'attachmentCycleCount' names at a time, rotating every 'attachmentCycleTicks'.",
                        "COUNT     - print only how many attachments are compatible.",
                        "HIDDEN    - omit the list and the 'hold Shift' hint entirely.")
                .defineEnum("compatibleAttachments", AttachmentTooltipMode.PARAGRAPH);
        // defineInRange takes (key, default, min, max), giving a default of 170 within 40 to 1000.
        // At the roughly 6 pixels per character its description gives, 170 pixels holds about 28
        // characters per line.
        ATTACHMENT_LINE_WIDTH = builder
                .comment("Maximum width in pixels of one wrapped attachment line in PARAGRAPH and CYCLE mode.",
                        "Roughly 6 pixels per character; the vanilla tooltip still hard-wraps at the screen edge.")
                .defineInRange("attachmentLineWidth", 170, 40, 1000);
        // The range runs from 1 to 64 with a default of 4, so PARAGRAPH mode always has at least
        // one line to fill.
        ATTACHMENT_MAX_LINES = builder
                .comment("Maximum wrapped lines in PARAGRAPH mode. Names that do not fit are summarized as \"+N more\".")
                .defineInRange("attachmentMaxLines", 4, 1, 64);
        // The range runs from 1 to 64, so CYCLE mode always shows at least one name per window.
        ATTACHMENT_CYCLE_COUNT = builder
                .comment("How many attachment names are shown at once in CYCLE mode.")
                .defineInRange("attachmentCycleCount", 4, 1, 64);
        // The default of 30 ticks is 1.5 seconds per step at 20 ticks a second. The lower bound of
        // 1 keeps the advance interval positive.
        ATTACHMENT_CYCLE_TICKS = builder
                .comment("Ticks between advances of the CYCLE mode window (20 ticks = 1 second).")
                .defineInRange("attachmentCycleTicks", 30, 1, 600);

        // Closes tooltips, so the hud entries below sit at hud.* rather than tooltips.hud.*.
        builder.pop();

        builder.push("hud");
        // define with a boolean default yields a BooleanValue handle. This toggle controls the
        // whole trait badge row.
        TRAIT_HUD_ENABLED = builder
                .comment("If true, timed combat traits are drawn as a row of compact symbols above the hotbar.",
                        "Only traits with a set duration appear. Permanent stacking rules and always-on passives are",
                        "item state rather than a timed buff, so they stay on the gun and worn-host tooltips instead.")
                .define("traitHudEnabled", true);
        // The range runs from 1 to 32, so an enabled HUD can always show at least one badge.
        TRAIT_HUD_MAX_ICONS = builder
                .comment("Maximum number of trait symbols drawn on the HUD at once.")
                .defineInRange("traitHudMaxIcons", 8, 1, 32);
        // The default is MIDDLE_LEFT, which the enum marks as vertical and centred.
        TRAIT_HUD_ANCHOR = builder
                .comment("Where the trait status badges sit, and which way they stack.",
                        "MIDDLE_LEFT  - a column down the left edge, centred on the middle of the screen (default).",
                        "MIDDLE_RIGHT - the same column on the right edge.",
                        "BOTTOM_LEFT  - a row above the hotbar, growing rightwards. The original placement.",
                        "TOP_LEFT     - a column below the top-left corner. Note the resource pool bars are drawn",
                        "               there too, so one of the two will want an offset.",
                        "A middle anchor centres the whole stack rather than growing from the midline in one",
                        "direction, so badges keep their place as unrelated traits come and go.")
                .defineEnum("traitHudAnchor", TraitHudAnchor.MIDDLE_LEFT);
        // Both trait offsets range from -1024 to 1024 pixels and are added on top of the anchor
        // position. Their descriptions give the same sign convention for every anchor.
        TRAIT_HUD_OFFSET_X = builder
                .comment("Horizontal nudge from the anchor, in pixels. Positive moves right on every anchor.")
                .defineInRange("traitHudOffsetX", 0, -1024, 1024);
        TRAIT_HUD_OFFSET_Y = builder
                .comment("Vertical nudge from the anchor, in pixels. Positive moves down on every anchor.")
                .defineInRange("traitHudOffsetY", 0, -1024, 1024);
        // The default is BELOW_CROSSHAIR. Its TOP_LEFT choice overlaps TraitHudAnchor.TOP_LEFT on
        // screen, which is why the trait anchor's description suggests offsetting one of them.
        POOL_BAR_ANCHOR = builder
                .comment("Where the resource gauges — heat, spin, tempo — are drawn.",
                        "BELOW_CROSSHAIR - stacked under the reticle, centred on it (default). A weapon gauge is",
                        "                  read while aiming at something, so it belongs where the eye already is.",
                        "ABOVE_CROSSHAIR - the same stack above the reticle, growing upwards.",
                        "TOP_LEFT        - the original corner placement, out of the way of the shot.",
                        "Gauges are drawn only while away from rest, so none of these hold the space when idle.")
                .defineEnum("poolBarAnchor", PoolBarAnchor.BELOW_CROSSHAIR);
        // The pool bar offsets share the -1024 to 1024 pixel range of the trait offsets, but they
        // move the gauges independently.
        POOL_BAR_OFFSET_X = builder
                .comment("Horizontal nudge from the anchor, in pixels. Positive moves right.")
                .defineInRange("poolBarOffsetX", 0, -1024, 1024);
        POOL_BAR_OFFSET_Y = builder
                .comment("Vertical nudge from the anchor, in pixels. Positive moves down.",
                        "Raise this if the gauges collide with a crosshair or scope overlay.")
                .defineInRange("poolBarOffsetY", 0, -1024, 1024);
        // Closes hud before the sidebar section opens.
        builder.pop();

        builder.push("sidebar");
        // The default is on. According to its description this panel is the only in-game view of
        // trait mechanics.
        TRAIT_SIDEBAR_ENABLED = builder
                .comment("If true, container screens gain a scrollable panel listing every combat trait the player can",
                        "currently trigger — held weapon and its attachments, offhand, worn armor, and Curios items.",
                        "This is where trait detail lives: the item tooltip carries only names, and hovering a row",
                        "here shows the summary, with Shift for the generated mechanics and Ctrl for technical detail.",
                        "Turning this off leaves no way to read a trait's mechanics in game.")
                .define("traitSidebarEnabled", true);
        // The default is AUTO. Per its description, every choice still yields to a lack of room on
        // the chosen side.
        TRAIT_SIDEBAR_SIDE = builder
                .comment("Which side of the screen the panel sits on.",
                        "AUTO prefers the left, because the right is where vanilla draws its status-effect column.",
                        "On any setting the panel is hidden when that side has no room for it.")
                .defineEnum("traitSidebarSide", SidebarSide.AUTO);
        // The width ranges from 90 to 320 pixels, with a default of 132.
        TRAIT_SIDEBAR_WIDTH = builder
                .comment("Width of the panel in pixels.")
                .defineInRange("traitSidebarWidth", 132, 90, 320);
        // The row cap ranges from 3 to 24, with a default of 8. Its description notes that short
        // screens lower the cap further.
        TRAIT_SIDEBAR_MAX_ROWS = builder
                .comment("Maximum rows shown at once before the list scrolls. Reduced further when the screen is short.")
                .defineInRange("traitSidebarMaxRows", 8, 3, 24);
        builder.pop();

        // Opens statusEffects for the inventory effect-panel and ammo-counter options.
        builder.push("statusEffects");
        FIT_EFFECT_LABELS = builder
                .comment("If true, status-effect names in the inventory screen are clipped to the width of their panel.",
                        "Combat-trait names are long enough to otherwise render past the right edge of the effect widget.")
                .define("fitInventoryEffectLabels", true);
        AMMO_ADJUSTMENT_NOTICES = builder
                .comment("If true, a short note appears beside Point Blank's ammo counter whenever something other than",
                        "the trigger moved the ammo: rounds restored by a trait, a round kept in the chamber by a",
                        "repeat-round rule, or bonus projectiles fired from one round.",
                        "Without it those effects read as a count that failed to go down.")
                .define("ammoAdjustmentNotices", true);
        EFFECT_HOVER_TOOLTIP = builder
                .comment("If true, hovering the aggregated combat-trait effect in the inventory lists every timed trait",
                        "behind it, with stacks, remaining time, and cooldown. Vanilla only shows a hover tooltip when",
                        "the effect panel is in its narrow layout; this adds one to the wide layout as well.")
                .define("traitEffectHoverTooltip", true);
        // Closes statusEffects.
        builder.pop();

        // Opens ricochetTraceRender. It also holds projectileSpeedBlocksPerSecond and debugLog.
        builder.push("ricochetTraceRender");
        // The range runs from 1 to 256, with a default of 12 groups per shooter.
        RICOCHET_TRACE_MAX_ACTIVE_PER_PLAYER = builder
                .comment("Maximum active synced trace groups retained per shooter.")
                .defineInRange("maxActiveTracesPerPlayer", 12, 1, 256);
        // The range runs from 1 to 512, with a default of 48 segments per client tick.
        RICOCHET_TRACE_MAX_SEGMENTS_PER_TICK = builder
                .comment("Maximum traced segments rendered per client tick.")
                .defineInRange("maxSegmentsPerTick", 48, 1, 512);
        // The default of 8 ticks is 0.4 seconds at 20 ticks a second. The range runs from 1 to
        // 200.
        RICOCHET_TRACE_LIFETIME_TICKS = builder
                .comment("Lifetime in ticks for fallback ricochet trace visuals.")
                .defineInRange("lifetimeTicks", 8, 1, 200);
        // The default is off, so the dotted particle copy appears only when a player opts in.
        RICOCHET_TRACE_FALLBACK_ENDROD_ENABLED = builder
                .comment("Enable fallback End Rod particles for ricochet traces.",
                        "Leave this off unless the real effect path is broken: it draws a second, dotted",
                        "visual along every leg that is already being drawn properly.")
                .define("fallbackEndRodEnabled", false);
        // A double in the range 1 to 10000, with a default of 300. At 20 ticks a second, 300
        // blocks per second is 15 blocks per tick, so a 45-block ricochet leg delays the next
        // bounce by 3 ticks, or 0.15 seconds.
        PROJECTILE_SPEED = builder
                .comment("Blocks per second a hit-scan projectile visual is assumed to cover.",
                        "Two things read it: the ribbon's head travels at this speed, and the legs of a ricochet",
                        "are staggered by it so each bounce fires when the round reaches it rather than all at",
                        "once. 300 is what Point Blank's own tracer uses (EffectRegistry.TRACER, a",
                        "MovingSegmentsProvider at 300 blocks a second); match this to a gun's initialSpeed if it",
                        "differs, or the trail and the round it belongs to will drift apart.")
                .defineInRange("projectileSpeedBlocksPerSecond", 300.0, 1.0, 10000.0);
        // Stored as ricochetTraceRender.debugLog, and off by default.
        DEBUG_RICOCHET_TRACE_LOG = builder
                .comment("Enable detailed debug logs for ricochet trace sync/render.")
                .define("debugLog", false);
        // Closes ricochetTraceRender.
        builder.pop();

        // Opens ribbons. Along with the ribbon budget knobs it holds the essence, vignette and
        // heat-glow toggles.
        builder.push("ribbons");
        // Its description ties this toggle to projectileSpeedBlocksPerSecond. When true, the
        // reveal speed comes from that value.
        RIBBON_TRAVEL = builder
                .comment("If true, a ribbon is revealed behind a head moving at projectileSpeedBlocksPerSecond,",
                        "so the trail and the round that made it describe the same thing at the same moment.",
                        "If false, the whole path is drawn the instant the shot is fired.")
                .define("travelWithProjectile", true);
        RIBBONS_ENABLED = builder
                .comment("If true, hit-scan shots draw a ribbon along the path the round travelled.",
                        "This is drawn by this mod, in addition to whatever effects the weapon itself declares;",
                        "Point Blank's own trails only exist on weapons that launch a physical projectile.")
                .define("ribbonsEnabled", true);
        ESSENCE_ENABLED = builder
                .comment("If true, traits that declare an 'essence' block draw motes flying between the shooter and",
                        "whatever they hit. These are drawn as ribbons, so 'ribbonsEnabled' above still governs whether",
                        "any ribbon reaches the screen at all -- turning that off hides these too.")
                .define("essenceEnabled", true);
        // Per its description, at most four vignettes run at once, and traits past the fourth keep
        // their badge without a wash.
        VIGNETTE_ENABLED = builder
                .comment("If true, a trait that declares 'display.vignette' washes the edge of the screen while it runs.",
                        "At most four run at once. Each one fades in as it closes inwards from the frame, and closes",
                        "back out to the frame as it fades away, so a wash arrives and leaves rather than appearing.",
                        "Traits beyond the fourth keep their badge and lose only the wash.")
                .define("vignetteEnabled", true);
        HEAT_GLOW_ENABLED = builder
                .comment("If true, a weapon that overheats glows as it heats -- a shader pass drawn on top of whatever",
                        "look the weapon is already wearing, so an exotic keeps its own effect and gains a hot barrel.",
                        "Packs turn it off per weapon with \"glow\": false in the heat block; this turns it off for",
                        "every weapon at once. The heat mechanic itself is unaffected either way.")
                .define("heatGlowEnabled", true);
        // The range runs from 0.0 to 1.0 with a default of 1.0. vignetteStrength() narrows it to a
        // float.
        VIGNETTE_STRENGTH = builder
                .comment("Overall strength of the screen vignette. Lower it if the wash is louder than you want without",
                        "turning it off; 0 is the same as disabling it.")
                .defineInRange("vignetteStrength", 1.0, 0.0, 1.0);
        // The default is true, which selects the layered mode over the partitioned mode.
        VIGNETTE_STACKED = builder
                .comment("How several vignettes at once share the border.",
                        "True stacks them: every active wash draws around the whole frame and they layer, each one",
                        "taking from the ink the ones under it left. Colours meet, which is the cost, and in exchange",
                        "a wash occupies the same place whether it is running alone or beside three others.",
                        "False partitions instead: one wedge of the border each, no pixel tinted twice, and a wash",
                        "that moves and narrows as unrelated traits come and go.")
                .define("vignetteStacked", true);
        // Measured in screens, not pixels. At 1920 by 1080 the default of 3.0 is 3 × 2,073,600 =
        // 6,220,800 blended pixels before quality starts dropping. The range runs from 0.25 to 32.
        RIBBON_OVERDRAW_BUDGET = builder
                .comment("How many times over the screen ribbons may cover before quality starts dropping.",
                        "These are additive surfaces, so what costs a frame is the pixels they blend over, not how",
                        "many of them there are — one long beam can outweigh fifty short tracers. Expressed in",
                        "screens rather than pixels so the same value behaves the same at any resolution.",
                        "Lower it if effects-heavy fights cost frames; raise it to keep full quality for longer.")
                .defineInRange("overdrawBudget", 3.0, 0.25, 32.0);
        // The range runs from 256 to 1,000,000, with a default of 20000. Its description says
        // whichever of this and the overdraw budget binds first limits the frame.
        RIBBON_QUAD_BUDGET = builder
                .comment("Secondary ceiling on how many quads may be built in one frame, whichever binds first.")
                .defineInRange("quadBudget", 20000, 256, 1000000);
        // The range runs from 0 to 120, with a default of 6. A value of 0 is accepted and, per its
        // description, lets quality change every frame.
        RIBBON_DWELL_FRAMES = builder
                .comment("Frames a quality level must be held before it may change again.",
                        "Stops quality oscillating while the camera sweeps across a firefight. Higher is steadier",
                        "and slower to react; 0 lets it change every frame.")
                .defineInRange("dwellFrames", 6, 0, 120);
        // A double in the range 0 to 16, with a default of 0.75. At 0 no ribbon is narrower than
        // the threshold, so none is dropped for width.
        RIBBON_MIN_SCREEN_WIDTH_PIXELS = builder
                .comment("Ribbons narrower than this many pixels on screen are not drawn.",
                        "Below roughly a pixel they shimmer as a dotted line rather than reading as a streak, so",
                        "dropping them looks better as well as costing less.")
                .defineInRange("minScreenWidthPixels", 0.75, 0.0, 16.0);
        // The range runs from 0.01 to 1.0. With the default overdraw budget of 3.0 screens, the
        // default share of 0.35 allows one ribbon about 1.05 screens before it alone is stepped
        // down.
        RIBBON_HOG_SHARE = builder
                .comment("Share of the whole budget a single ribbon may take before it alone is stepped down.",
                        "Keeps one screen-filling beam from spending everything the rest of the scene needed.")
                .defineInRange("hogShare", 0.35, 0.01, 1.0);
        // The range runs from 8 to 4096, with a default of 256. Its description says the oldest
        // ribbon is dropped once the cap is passed.
        RIBBON_MAX_ACTIVE = builder
                .comment("Hard ceiling on ribbons kept alive at once; the oldest is dropped past it.",
                        "Separate from the budget above, which governs what is drawn: this governs what is retained,",
                        "so sustained fire while facing away cannot grow the list without limit.")
                .defineInRange("maxActiveRibbons", 256, 8, 4096);
        builder.pop();

        // Opens effects, which holds only the beam anchoring toggle.
        builder.push("effects");
        // The default is true. Its description says setting it to false restores Point Blank's own
        // muzzle-following beam.
        ATTACHED_BEAM_WORLD_ANCHORED = builder
                .comment("If true, a beam a weapon draws on firing stays where it was fired instead of following",
                        "the barrel afterwards.",
                        "Point Blank re-reads the muzzle bone on every frame an attached beam renders, so its",
                        "whole length swings with the gun for as long as it lives. Standing still that is",
                        "invisible; flick the mouse during a long beam and it sweeps across the world, ending up",
                        "somewhere the round never went and drifting away from the ribbon drawn over the same",
                        "shot. Only beams fired at a target are pinned — a charge-up glow on the barrel still",
                        "tracks the weapon, which is what it is for.",
                        "Turn this off to get Point Blank's own behaviour back.")
                .define("attachedBeamWorldAnchored", true);
        // The final pop returns the builder to the top level, so all seven sections are closed
        // when build() runs.
        builder.pop();

        // Everything defined above becomes part of SPEC. Any define call placed after this line
        // would not be in the spec.
        SPEC = builder.build();
    }

    /**
     * Each accessor below reads through its handle's get() on every call instead of copying the
     * value into a field. The result is one of the five AttachmentTooltipMode constants.
     */
    public static AttachmentTooltipMode attachmentTooltipMode() {
        return ATTACHMENT_TOOLTIP_MODE.get();
    }

    /**
     * The value is in pixels and lies within 40 to 1000.
     */
    public static int attachmentLineWidth() {
        return ATTACHMENT_LINE_WIDTH.get();
    }

    /**
     * The value lies within 1 to 64.
     */
    public static int attachmentMaxLines() {
        return ATTACHMENT_MAX_LINES.get();
    }

    /**
     * The value lies within 1 to 64.
     */
    public static int attachmentCycleCount() {
        return ATTACHMENT_CYCLE_COUNT.get();
    }

    /**
     * The value is in ticks and lies within 1 to 600.
     */
    public static int attachmentCycleTicks() {
        return ATTACHMENT_CYCLE_TICKS.get();
    }

    /**
     * When false, the trait badge row is meant to be skipped entirely.
     */
    public static boolean traitHudEnabled() {
        return TRAIT_HUD_ENABLED.get();
    }

    /**
     * The value lies within 1 to 32.
     */
    public static int traitHudMaxIcons() {
        return TRAIT_HUD_MAX_ICONS.get();
    }

    /**
     * Callers read the layout through the returned constant's isVertical() and isCentred().
     */
    public static TraitHudAnchor traitHudAnchor() {
        return TRAIT_HUD_ANCHOR.get();
    }

    /**
     * The value is in pixels and lies within -1024 to 1024. Positive values move right.
     */
    public static int traitHudOffsetX() {
        return TRAIT_HUD_OFFSET_X.get();
    }

    /**
     * The value is in pixels and lies within -1024 to 1024. Positive values move down.
     */
    public static int traitHudOffsetY() {
        return TRAIT_HUD_OFFSET_Y.get();
    }

    /**
     * The result is one of the three PoolBarAnchor constants, with BELOW_CROSSHAIR as the default.
     */
    public static PoolBarAnchor poolBarAnchor() {
        return POOL_BAR_ANCHOR.get();
    }

    /**
     * The value is in pixels and lies within -1024 to 1024.
     */
    public static int poolBarOffsetX() {
        return POOL_BAR_OFFSET_X.get();
    }

    /**
     * The value is in pixels and lies within -1024 to 1024. Positive values move down.
     */
    public static int poolBarOffsetY() {
        return POOL_BAR_OFFSET_Y.get();
    }

    /**
     * The value is read from the statusEffects.fitInventoryEffectLabels key.
     */
    public static boolean fitInventoryEffectLabels() {
        return FIT_EFFECT_LABELS.get();
    }

    /**
     * The value is read from the statusEffects.ammoAdjustmentNotices key.
     */
    public static boolean ammoAdjustmentNotices() {
        return AMMO_ADJUSTMENT_NOTICES.get();
    }

    /**
     * The value is read from the statusEffects.traitEffectHoverTooltip key.
     */
    public static boolean traitEffectHoverTooltip() {
        return EFFECT_HOVER_TOOLTIP.get();
    }

    /**
     * The value is read from the sidebar.traitSidebarEnabled key.
     */
    public static boolean traitSidebarEnabled() {
        return TRAIT_SIDEBAR_ENABLED.get();
    }

    /**
     * AUTO is a choice in its own right here. Callers resolve it to a side themselves.
     */
    public static SidebarSide traitSidebarSide() {
        return TRAIT_SIDEBAR_SIDE.get();
    }

    /**
     * The value is in pixels and lies within 90 to 320.
     */
    public static int traitSidebarWidth() {
        return TRAIT_SIDEBAR_WIDTH.get();
    }

    /**
     * The value lies within 3 to 24 and is an upper limit that callers may lower for short
     * screens.
     */
    public static int traitSidebarMaxRows() {
        return TRAIT_SIDEBAR_MAX_ROWS.get();
    }

    /**
     * The value lies within 1 to 256.
     */
    public static int ricochetTraceMaxActivePerPlayer() {
        return RICOCHET_TRACE_MAX_ACTIVE_PER_PLAYER.get();
    }

    /**
     * The value lies within 1 to 512.
     */
    public static int ricochetTraceMaxSegmentsPerTick() {
        return RICOCHET_TRACE_MAX_SEGMENTS_PER_TICK.get();
    }

    /**
     * The value is in ticks and lies within 1 to 200.
     */
    public static int ricochetTraceLifetimeTicks() {
        return RICOCHET_TRACE_LIFETIME_TICKS.get();
    }

    /**
     * False unless the player enables it.
     */
    public static boolean ricochetTraceFallbackEndRodEnabled() {
        return RICOCHET_TRACE_FALLBACK_ENDROD_ENABLED.get();
    }

    /**
     * The value is in blocks per second, so divide by 20 for blocks per tick; 300 gives 15.
     */
    public static double projectileSpeed() {
        return PROJECTILE_SPEED.get();
    }

    /**
     * Meaningful together with projectileSpeed(), which sets the reveal rate.
     */
    public static boolean ribbonTravel() {
        return RIBBON_TRAVEL.get();
    }

    /**
     * The value is read from ricochetTraceRender.debugLog.
     */
    public static boolean debugRicochetTraceLog() {
        return DEBUG_RICOCHET_TRACE_LOG.get();
    }

    /**
     * Per its description, when false no ribbon reaches the screen, including essence motes.
     */
    public static boolean ribbonsEnabled() {
        return RIBBONS_ENABLED.get();
    }

    /**
     * The value is read from ribbons.essenceEnabled.
     */
    public static boolean essenceEnabled() {
        return ESSENCE_ENABLED.get();
    }

    /**
     * The value is read from ribbons.vignetteEnabled.
     */
    public static boolean vignetteEnabled() {
        return VIGNETTE_ENABLED.get();
    }

    /**
     * Narrows the stored Double to a float. Because the range is 0 to 1, only precision beyond
     * what a float holds is lost.
     */
    public static float vignetteStrength() {
        return VIGNETTE_STRENGTH.get().floatValue();
    }

    /**
     * True selects stacked washes and false selects partitioned wedges.
     */
    public static boolean vignetteStacked() {
        return VIGNETTE_STACKED.get();
    }

    /**
     * The value is read from ribbons.heatGlowEnabled.
     */
    public static boolean heatGlowEnabled() {
        return HEAT_GLOW_ENABLED.get();
    }

    /**
     * The value is read from effects.attachedBeamWorldAnchored.
     */
    public static boolean attachedBeamWorldAnchored() {
        return ATTACHED_BEAM_WORLD_ANCHORED.get();
    }

    /**
     * The value is in screens; multiply by the screen's pixel count to get a pixel budget.
     */
    public static double ribbonOverdrawBudget() {
        return RIBBON_OVERDRAW_BUDGET.get();
    }

    /**
     * The value is a quad count within 256 to 1,000,000.
     */
    public static int ribbonQuadBudget() {
        return RIBBON_QUAD_BUDGET.get();
    }

    /**
     * The value is in frames and lies within 0 to 120.
     */
    public static int ribbonDwellFrames() {
        return RIBBON_DWELL_FRAMES.get();
    }

    /**
     * The value is in on-screen pixels and lies within 0 to 16.
     */
    public static double ribbonMinScreenWidthPixels() {
        return RIBBON_MIN_SCREEN_WIDTH_PIXELS.get();
    }

    /**
     * The value is a fraction of the whole budget, within 0.01 to 1.0.
     */
    public static double ribbonHogShare() {
        return RIBBON_HOG_SHARE.get();
    }

    /**
     * The value is a count of retained ribbons within 8 to 4096.
     */
    public static int ribbonMaxActive() {
        return RIBBON_MAX_ACTIVE.get();
    }
}
