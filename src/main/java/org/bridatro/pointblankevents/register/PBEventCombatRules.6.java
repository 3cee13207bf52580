package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum PBEventCombatRules {
    ;

    public enum TimeOfDay {
        DAY,
        DUSK,
        NIGHT,
        DAWN;

        /** Returns Minecraft's game-time day phase. */
        @NotNull
        public static TimeOfDay of(long dayTime) {
            long time = Math.floorMod(dayTime, 24_000L);
            if (time < 12_000L) {
                return DAY;
            }
            if (time < 13_000L) {
                return DUSK;
            }
            return time < 23_000L ? NIGHT : DAWN;
        }

        @Nullable
        private static TimeOfDay parse(@Nullable String declared) {
            if (declared == null || declared.isBlank()) {
                return null;
            }
            try {
                return TimeOfDay.valueOf(declared.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    public enum Weather {
        CLEAR,
        RAIN,
        THUNDER;

        @Nullable
        private static Weather parse(@Nullable String declared) {
            if (declared == null || declared.isBlank()) {
                return null;
            }
            try {
                return Weather.valueOf(declared.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    public record WorldSnapshot(
        boolean known,
        boolean positional,
        double y,
        TimeOfDay timeOfDay,
        @Nullable ResourceLocation dimension,
        int lightLevel,
        boolean skyVisible,
        Weather weather,
        @Nullable ResourceLocation biome,
        Set<ResourceLocation> biomeTags
    ) {
        public static final WorldSnapshot UNKNOWN = new WorldSnapshot(
            false,
            false,
            0.0D,
            TimeOfDay.DAY,
            null,
            -1,
            false,
            Weather.CLEAR,
            null,
            Set.of()
        );

        public WorldSnapshot {
            biomeTags = biomeTags.isEmpty() ? Set.of() : Set.copyOf(biomeTags);
        }

        @Nullable
        public ResourceLocation dimension() {
            return dimension;
        }

        @Nullable
        public ResourceLocation biome() {
            return biome;
        }
    }

    public record ResourceSelection(
        List<ResourceLocation> allOf,
        List<ResourceLocation> anyOf,
        List<ResourceLocation> noneOf
    ) {
        private static final ResourceSelection EMPTY = new ResourceSelection(List.of(), List.of(), List.of());

        public ResourceSelection {
            allOf = List.copyOf(allOf);
            anyOf = List.copyOf(anyOf);
            noneOf = List.copyOf(noneOf);
        }

        public boolean isEmpty() {
            return allOf.isEmpty() && anyOf.isEmpty() && noneOf.isEmpty();
        }
    }

    public record RegistryReference(boolean tag, ResourceLocation id) {}

    public record ReferenceSelection(
        List<RegistryReference> allOf,
        List<RegistryReference> anyOf,
        List<RegistryReference> noneOf
    ) {
        private static final ReferenceSelection EMPTY = new ReferenceSelection(List.of(), List.of(), List.of());

        public ReferenceSelection {
            allOf = List.copyOf(allOf);
            anyOf = List.copyOf(anyOf);
            noneOf = List.copyOf(noneOf);
        }

        public boolean isEmpty() {
            return allOf.isEmpty() && anyOf.isEmpty() && noneOf.isEmpty();
        }
    }

    public record WorldConditions(
        @Nullable Integer minLightLevel,
        @Nullable Integer maxLightLevel,
        @Nullable Boolean skyVisible,
        @Nullable Double minY,
        @Nullable Double maxY,
        @Nullable TimeOfDay timeOfDay,
        @Nullable Weather weather,
        ResourceSelection dimensions,
        ReferenceSelection biomes
    ) {
        private static final WorldConditions ANY = new WorldConditions(
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            ResourceSelection.EMPTY,
            ReferenceSelection.EMPTY
        );

        @NotNull
        private static WorldConditions parse(@NotNull JsonObject json) {
            String declaredTime = stringOrNull(json, "timeOfDay");
            TimeOfDay timeOfDay = TimeOfDay.parse(declaredTime);
            if (declaredTime != null && timeOfDay == null) {
                throw new IllegalArgumentException("unknown timeOfDay '" + declaredTime + "'");
            }

            String declaredWeather = stringOrNull(json, "weather");
            Weather weather = Weather.parse(declaredWeather);
            if (declaredWeather != null && weather == null) {
                throw new IllegalArgumentException("unknown weather '" + declaredWeather + "'");
            }

            WorldConditions parsed = new WorldConditions(
                Conditions.optionalInt(json, "minLightLevel"),
                Conditions.optionalInt(json, "maxLightLevel"),
                Conditions.optionalBoolean(json, "skyVisible"),
                Conditions.optionalDouble(json, "minY"),
                Conditions.optionalDouble(json, "maxY"),
                timeOfDay,
                weather,
                TargetConditions.parseResourceSelection(json.get("dimensions"), "dimensions"),
                TargetConditions.parseReferenceSelection(json.get("biomes"), "biomes")
            );
            return parsed.equals(ANY) ? ANY : parsed;
        }

        public boolean isAny() {
            return this.equals(ANY);
        }

        public boolean demandsPosition() {
            return this.minLightLevel != null
                || this.maxLightLevel != null
                || this.skyVisible != null
                || this.weather != null
                || !this.biomes.isEmpty();
        }

        public boolean matches(@NotNull WorldSnapshot snapshot) {
            if (this == ANY) {
                return true;
            }
            if (!snapshot.known()) {
                return false;
            }
            if (this.minY != null && snapshot.y() < this.minY ||
                this.maxY != null && snapshot.y() > this.maxY) {
                return false;
            }
            if (this.timeOfDay != null && this.timeOfDay != snapshot.timeOfDay()) {
                return false;
            }
            if (!this.dimensions.isEmpty() && !matchesDimension(snapshot.dimension(), this.dimensions)) {
                return false;
            }
            if (!this.demandsPosition()) {
                return true;
            }
            if (!snapshot.positional()) {
                return false;
            }
            return (this.minLightLevel == null || snapshot.lightLevel() >= this.minLightLevel) &&
                (this.maxLightLevel == null || snapshot.lightLevel() <= this.maxLightLevel) &&
                (this.skyVisible == null || this.skyVisible == snapshot.skyVisible()) &&
                (this.weather == null || this.weather == snapshot.weather()) &&
                matchesBiome(snapshot, this.biomes);
        }

        private static boolean matchesDimension(@Nullable ResourceLocation dimension, @NotNull ResourceSelection selection) {
            if (dimension == null) {
                return false;
            }
            for (ResourceLocation id : selection.allOf()) {
                if (!id.equals(dimension)) {
                    return false;
                }
            }
            if (!selection.anyOf().isEmpty() && !selection.anyOf().contains(dimension)) {
                return false;
            }
            return !selection.noneOf().contains(dimension);
        }

        private static boolean matchesBiome(@NotNull WorldSnapshot snapshot, @NotNull ReferenceSelection selection) {
            for (RegistryReference reference : selection.allOf()) {
                if (!isBiome(snapshot, reference)) {
                    return false;
                }
            }
            if (!selection.anyOf().isEmpty() &&
                selection.anyOf().stream().noneMatch(reference -> isBiome(snapshot, reference))) {
                return false;
            }
            return selection.noneOf().stream().noneMatch(reference -> isBiome(snapshot, reference));
        }

        private static boolean isBiome(@NotNull WorldSnapshot snapshot, @NotNull RegistryReference reference) {
            return reference.tag() ? snapshot.biomeTags().contains(reference.id()) : reference.id().equals(snapshot.biome());
        }

        @Nullable
        public Integer minLightLevel() {
            return this.minLightLevel;
        }

        @Nullable
        public Integer maxLightLevel() {
            return this.maxLightLevel;
        }

        @Nullable
        public Boolean skyVisible() {
            return this.skyVisible;
        }

        @Nullable
        public Double minY() {
            return this.minY;
        }

        @Nullable
        public Double maxY() {
            return this.maxY;
        }

        @Nullable
        public TimeOfDay timeOfDay() {
            return this.timeOfDay;
        }

        @Nullable
        public Weather weather() {
            return this.weather;
        }
    }

    public record GeometrySnapshot(
        boolean known,
        double facingAngle,
        double elevationDelta,
        double speed
    ) {
        public static final GeometrySnapshot UNKNOWN =
            new GeometrySnapshot(false, -1.0D, 0.0D, -1.0D);
    }

    public record GeometryConditions(
        @Nullable Double minFacingAngle,
        @Nullable Double maxFacingAngle,
        @Nullable Double minElevationDelta,
        @Nullable Double maxElevationDelta,
        @Nullable Double minSpeed,
        @Nullable Double maxSpeed
    ) {
        public static final double BEHIND_ANGLE = 120.0D;
        private static final GeometryConditions ANY = new GeometryConditions(
            null, null, null, null, null, null
        );

        @NotNull
        private static GeometryConditions parse(@NotNull JsonObject json) {
            Double minFacing = Conditions.optionalDouble(json, "minTargetFacingAngle");
            Double maxFacing = Conditions.optionalDouble(json, "maxTargetFacingAngle");
            Boolean behind = Conditions.optionalBoolean(json, "behindTarget");
            if (behind != null) {
                if (behind && minFacing == null) {
                    minFacing = BEHIND_ANGLE;
                } else if (!behind && maxFacing == null) {
                    maxFacing = BEHIND_ANGLE;
                }
            }
            GeometryConditions parsed = new GeometryConditions(
                minFacing,
                maxFacing,
                Conditions.optionalDouble(json, "minElevationDelta"),
                Conditions.optionalDouble(json, "maxElevationDelta"),
                Conditions.optionalDouble(json, "minTargetSpeed"),
                Conditions.optionalDouble(json, "maxTargetSpeed")
            );
            return parsed.equals(ANY) ? ANY : parsed;
        }

        public boolean isAny() {
            return this.equals(ANY);
        }

        public boolean matches(@NotNull GeometrySnapshot snapshot) {
            if (this == ANY) {
                return true;
            }
            if (!snapshot.known()) {
                return false;
            }
            if ((this.minFacingAngle != null || this.maxFacingAngle != null) &&
                snapshot.facingAngle() < 0.0D) {
                return false;
            }
            return (this.minFacingAngle == null || snapshot.facingAngle() >= this.minFacingAngle) &&
                (this.maxFacingAngle == null || snapshot.facingAngle() <= this.maxFacingAngle) &&
                (this.minElevationDelta == null || snapshot.elevationDelta() >= this.minElevationDelta) &&
                (this.maxElevationDelta == null || snapshot.elevationDelta() <= this.maxElevationDelta) &&
                (this.minSpeed == null || snapshot.speed() >= this.minSpeed) &&
                (this.maxSpeed == null || snapshot.speed() <= this.maxSpeed);
        }

        @Nullable
        public Double minFacingAngle() {
            return this.minFacingAngle;
        }

        @Nullable
        public Double maxFacingAngle() {
            return this.maxFacingAngle;
        }

        @Nullable
        public Double minElevationDelta() {
            return this.minElevationDelta;
        }

        @Nullable
        public Double maxElevationDelta() {
            return this.maxElevationDelta;
        }

        @Nullable
        public Double minSpeed() {
            return this.minSpeed;
        }

        @Nullable
        public Double maxSpeed() {
            return this.maxSpeed;
        }
    }

    public record TargetConditions(
        List<ResourceLocation> targetTypes,
        List<ResourceLocation> excludedTargetTypes,
        ResourceSelection targetBuckets,
        @Nullable Double minHealthFraction,
        @Nullable Double maxHealthFraction,
        @Nullable Double minArmor,
        @Nullable Double maxArmor,
        @Nullable Boolean wearingArmor,
        @Nullable Boolean onFire,
        @Nullable Boolean frozen,
        @Nullable Boolean wet,
        @Nullable Boolean airborne,
        @Nullable Boolean blocking,
        @Nullable Boolean aggressive,
        @Nullable Boolean targetingShooter,
        ReferenceSelection effects,
        GeometryConditions geometry
    ) {
        private static final TargetConditions ANY = new TargetConditions(
            List.of(),
            List.of(),
            ResourceSelection.EMPTY,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            ReferenceSelection.EMPTY,
            GeometryConditions.ANY
        );

        public TargetConditions {
            targetTypes = List.copyOf(targetTypes);
            excludedTargetTypes = List.copyOf(excludedTargetTypes);
        }

        @NotNull
        private static TargetConditions parse(@NotNull JsonObject json) {
            TargetConditions parsed = new TargetConditions(
                parseIds(json.get("targetTypes"), false, "targetTypes"),
                parseIds(json.get("excludedTargetTypes"), false, "excludedTargetTypes"),
                parseResourceSelection(json.get("targetBuckets"), "targetBuckets"),
                Conditions.optionalDouble(json, "minTargetHealthFraction"),
                Conditions.optionalDouble(json, "maxTargetHealthFraction"),
                Conditions.optionalDouble(json, "minTargetArmor"),
                Conditions.optionalDouble(json, "maxTargetArmor"),
                Conditions.optionalBoolean(json, "targetWearingArmor"),
                Conditions.optionalBoolean(json, "targetOnFire"),
                Conditions.optionalBoolean(json, "targetFrozen"),
                Conditions.optionalBoolean(json, "targetWet"),
                Conditions.optionalBoolean(json, "targetAirborne"),
                Conditions.optionalBoolean(json, "targetBlocking"),
                Conditions.optionalBoolean(json, "targetAggressive"),
                Conditions.optionalBoolean(json, "targetTargetingShooter"),
                parseReferenceSelection(json.get("targetEffects"), "targetEffects"),
                GeometryConditions.parse(json)
            );
            return parsed.equals(ANY) ? ANY : parsed;
        }

        public boolean isAny() {
            return this.equals(ANY);
        }

        public boolean matches(@NotNull TargetSnapshot snapshot) {
            if (this == ANY) {
                return true;
            }
            if (!snapshot.known || snapshot.type == null) {
                return false;
            }
            ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(snapshot.type);
            if (typeId == null ||
                !this.targetTypes.isEmpty() && !this.targetTypes.contains(typeId) ||
                this.excludedTargetTypes.contains(typeId) ||
                !matchesBuckets(snapshot.type, this.targetBuckets) ||
                !matchesEffects(snapshot, this.effects)) {
                return false;
            }
            return (this.minHealthFraction == null || snapshot.healthFraction >= this.minHealthFraction) &&
                (this.maxHealthFraction == null || snapshot.healthFraction <= this.maxHealthFraction) &&
                (this.minArmor == null || snapshot.armor >= this.minArmor) &&
                (this.maxArmor == null || snapshot.armor <= this.maxArmor) &&
                (this.wearingArmor == null || this.wearingArmor == snapshot.wearingArmor) &&
                (this.onFire == null || this.onFire == snapshot.onFire) &&
                (this.frozen == null || this.frozen == snapshot.frozen) &&
                (this.wet == null || this.wet == snapshot.wet) &&
                (this.airborne == null || this.airborne == snapshot.airborne) &&
                (this.blocking == null || this.blocking == snapshot.blocking) &&
                (this.aggressive == null || this.aggressive == snapshot.aggressive) &&
                (this.targetingShooter == null || this.targetingShooter == snapshot.targetingShooter) &&
                this.geometry.matches(snapshot.geometry);
        }

        private static boolean matchesBuckets(@NotNull EntityType<?> type, @NotNull ResourceSelection selection) {
            for (ResourceLocation id : selection.allOf) {
                if (!type.m_204039_(TagKey.m_203882_(Registries.f_256939_, id))) {
                    return false;
                }
            }
            if (!selection.anyOf.isEmpty() &&
                selection.anyOf.stream().noneMatch(
                    id -> type.m_204039_(TagKey.m_203882_(Registries.f_256939_, id))
                )) {
                return false;
            }
            return selection.noneOf.stream().noneMatch(
                id -> type.m_204039_(TagKey.m_203882_(Registries.f_256939_, id))
            );
        }

        private static boolean matchesEffects(@NotNull TargetSnapshot snapshot, @NotNull ReferenceSelection selection) {
            for (RegistryReference reference : selection.allOf) {
                if (!hasEffect(snapshot, reference)) {
                    return false;
                }
            }
            if (!selection.anyOf.isEmpty() &&
                selection.anyOf.stream().noneMatch(reference -> hasEffect(snapshot, reference))) {
                return false;
            }
            return selection.noneOf.stream().noneMatch(reference -> hasEffect(snapshot, reference));
        }

        private static boolean hasEffect(@NotNull TargetSnapshot snapshot, @NotNull RegistryReference reference) {
            return reference.tag ? snapshot.effectTags.contains(reference.id) : snapshot.effects.contains(reference.id);
        }

        @NotNull
        private static ResourceSelection parseResourceSelection(
            @Nullable JsonElement declared,
            @NotNull String field
        ) {
            if (declared == null || declared.isJsonNull()) {
                return ResourceSelection.EMPTY;
            }
            if (!declared.isJsonObject()) {
                return new ResourceSelection(List.of(), parseIds(declared, true, field), List.of());
            }

            JsonObject json = declared.getAsJsonObject();
            return new ResourceSelection(
                parseIds(json.get("allOf"), true, field + ".allOf"),
                parseIds(json.get("anyOf"), true, field + ".anyOf"),
                parseIds(json.get("noneOf"), true, field + ".noneOf")
            );
        }

        @NotNull
        private static ReferenceSelection parseReferenceSelection(
            @Nullable JsonElement declared,
            @NotNull String field
        ) {
            if (declared == null || declared.isJsonNull()) {
                return ReferenceSelection.EMPTY;
            }
            if (!declared.isJsonObject()) {
                return new ReferenceSelection(List.of(), parseReferences(declared, field), List.of());
            }

            JsonObject json = declared.getAsJsonObject();
            return new ReferenceSelection(
                parseReferences(json.get("allOf"), field + ".allOf"),
                parseReferences(json.get("anyOf"), field + ".anyOf"),
                parseReferences(json.get("noneOf"), field + ".noneOf")
            );
        }

        @NotNull
        private static List<ResourceLocation> parseIds(
            @Nullable JsonElement declared,
            boolean stripTagPrefix,
            @NotNull String field
        ) {
            if (declared == null || declared.isJsonNull()) {
                return List.of();
            }

            List<JsonElement> entries = new ArrayList<>();
            if (declared.isJsonArray()) {
                declared.getAsJsonArray().forEach(entries::add);
            } else {
                entries.add(declared);
            }

            List<ResourceLocation> result = new ArrayList<>();
            for (JsonElement entry : entries) {
                if (!entry.isJsonPrimitive() || !entry.getAsJsonPrimitive().isString()) {
                    throw new IllegalArgumentException(field + " must contain resource IDs");
                }
                String raw = entry.getAsString().trim();
                if (stripTagPrefix && raw.startsWith("#")) {
                    raw = raw.substring(1);
                }
                ResourceLocation id = ResourceLocation.m_135820_(raw);
                if (id == null) {
                    throw new IllegalArgumentException(field + " contains invalid resource ID '" + raw + "'");
                }
                result.add(id);
            }
            return result.isEmpty() ? List.of() : List.copyOf(result);
        }

        @NotNull
        private static List<RegistryReference> parseReferences(
            @Nullable JsonElement declared,
            @NotNull String field
        ) {
            if (declared == null || declared.isJsonNull()) {
                return List.of();
            }

            List<JsonElement> entries = new ArrayList<>();
            if (declared.isJsonArray()) {
                declared.getAsJsonArray().forEach(entries::add);
            } else {
                entries.add(declared);
            }

            List<RegistryReference> result = new ArrayList<>();
            for (JsonElement entry : entries) {
                if (!entry.isJsonPrimitive() || !entry.getAsJsonPrimitive().isString()) {
                    throw new IllegalArgumentException(field + " must contain effect IDs or #effect_tags");
                }
                String raw = entry.getAsString().trim();
                boolean tag = raw.startsWith("#");
                if (tag) {
                    raw = raw.substring(1);
                }
                ResourceLocation id = ResourceLocation.m_135820_(raw);
                if (id == null) {
                    throw new IllegalArgumentException(field + " contains invalid resource ID '" + raw + "'");
                }
                result.add(new RegistryReference(tag, id));
            }
            return result.isEmpty() ? List.of() : List.copyOf(result);
        }

        @Nullable
        public Double minHealthFraction() {
            return this.minHealthFraction;
        }

        @Nullable
        public Double maxHealthFraction() {
            return this.maxHealthFraction;
        }

        @Nullable
        public Double minArmor() {
            return this.minArmor;
        }

        @Nullable
        public Double maxArmor() {
            return this.maxArmor;
        }

        @Nullable
        public Boolean wearingArmor() {
            return this.wearingArmor;
        }

        @Nullable
        public Boolean onFire() {
            return this.onFire;
        }

        @Nullable
        public Boolean frozen() {
            return this.frozen;
        }

        @Nullable
        public Boolean wet() {
            return this.wet;
        }

        @Nullable
        public Boolean airborne() {
            return this.airborne;
        }

        @Nullable
        public Boolean blocking() {
            return this.blocking;
        }

        @Nullable
        public Boolean aggressive() {
            return this.aggressive;
        }

        @Nullable
        public Boolean targetingShooter() {
            return this.targetingShooter;
        }
    }
}
