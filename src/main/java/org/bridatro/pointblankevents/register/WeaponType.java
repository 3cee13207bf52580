package org.bridatro.pointblankevents.register;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TagsUpdatedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Classifies a held gun into one of eight broad weapon families, so a rule can key on a whole class
 * of weapon instead of one specific gun.
 *
 * <p>Membership lives in the item {@link TagKey}s in {@link PBETags.Items}. An item carrying none of
 * them is unclassified. An item carrying more than one resolves to the first type in declaration order.
 *
 * <p>Classification is memoised per {@link Item}.
 */
public enum WeaponType {
    /**
     * Declaration order is the priority for items with several type tags, so reordering constants
     * changes classification.
     */
    PISTOLS("pistols", "Pistols", PBETags.Items.PISTOLS),
    SMGS_PDWS("smgs_pdws", "SMGs & PDWs", PBETags.Items.SMGS_PDWS),
    ASSAULT_RIFLES_CARBINES("assault_rifles_carbines", "Assault Rifles & Carbines", PBETags.Items.ASSAULT_RIFLES_CARBINES),
    BATTLE_RIFLES_DMRS("battle_rifles_dmrs", "Battle Rifles & DMRs", PBETags.Items.BATTLE_RIFLES_DMRS),
    SNIPER_RIFLES_PRECISION("sniper_rifles_precision", "Sniper & Precision Rifles", PBETags.Items.SNIPER_RIFLES_PRECISION),
    SHOTGUNS("shotguns", "Shotguns", PBETags.Items.SHOTGUNS),
    MACHINE_GUNS_MINIGUNS("machine_guns_miniguns", "Machine Guns & Miniguns", PBETags.Items.MACHINE_GUNS_MINIGUNS),
    LAUNCHERS_HEAVY("launchers_heavy", "Launchers & Heavy", PBETags.Items.LAUNCHERS_HEAVY);

    /**
     * values() returns a fresh array on every call; caching it avoids that copy per lookup.
     */
    private static final WeaponType[] VALUES = values();
    /**
     * Optional lets "unclassified" be memoised too, since ConcurrentHashMap rejects null values.
     */
    private static final Map<Item, Optional<WeaponType>> CACHE = new ConcurrentHashMap<>();

    private final String id;
    private final String displayName;
    private final TagKey<Item> tag;

    WeaponType(String id, String displayName, TagKey<Item> tag) {
        this.id = id;
        this.displayName = displayName;
        this.tag = tag;
    }

    /** Stable key, matching the enum name lower-cased. */
    public String id() {
        return this.id;
    }

    /** Human-readable label. */
    public String displayName() {
        return this.displayName;
    }

    /** The item tag that assigns guns to this type. */
    public TagKey<Item> tag() {
        return this.tag;
    }

    /**
     * The {@link WeaponType} of {@code gun}, or {@code null} when it is null, empty, or carries none
     * of the type tags.
     */
    @Nullable
    public static WeaponType of(@Nullable ItemStack gun) {
        if (gun == null || gun.m_41619_()) {
            return null;
        }
        // Keyed by Item, so the type resolved for the first stack seen is reused for every stack
        // of that item until the memo is cleared.
        Item item = gun.m_41720_();
        Optional<WeaponType> cached = CACHE.get(item);
        // Two threads may both miss and resolve the same item; each put stores its own result.
        if (cached == null) {
            cached = Optional.ofNullable(resolveByTags(gun));
            CACHE.put(item, cached);
        }
        return cached.orElse(null);
    }

    @Nullable
    private static WeaponType resolveByTags(ItemStack gun) {
        for (WeaponType type : VALUES) {
            if (gun.m_204117_(type.tag)) {
                return type;
            }
        }
        return null;
    }

    /** Drops the memo whenever tags reload so a re-tagged gun reclassifies. */
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        // Without this, an item resolved before a tag reload would keep its old type, or stay
        // unclassified.
        CACHE.clear();
    }
}
