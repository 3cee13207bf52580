// Stand-in for PointBlank's FireModeFeature: a gun's fire modes and the rates, pellets and cooldowns they give.
package com.vicmatskiv.pointblank.feature;

import com.mojang.datafixers.util.Pair;
import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.item.FireMode;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

public class FireModeFeature implements Feature {
    private final List<FireModeInstance> fireModes;

    private FireModeFeature(List<FireModeInstance> fireModes) {
        this.fireModes = List.copyOf(fireModes);
    }

    public List<FireModeInstance> getFireModes() {
        return fireModes;
    }

    @Override
    public Component getDescription() {
        return Component.m_237119_();
    }

    public static int getRpm(ItemStack itemStack) {
        FireModeInstance mode = GunItem.getFireModeInstance(itemStack);
        return mode != null ? mode.getRpm() : itemStack.m_41720_() instanceof GunItem gun ? gun.getRpm() : 0;
    }

    public static Pair<Integer, Double> getPelletCountAndSpread(LivingEntity player, GunClientState state, ItemStack itemStack) {
        FireModeInstance mode = GunItem.getFireModeInstance(itemStack);
        if (!(itemStack.m_41720_() instanceof GunItem gun)) {
            return Pair.of(1, 0.0);
        }
        return Pair.of(mode != null ? mode.getPelletCount() : gun.getPelletCount(), gun.getPelletSpread());
    }

    public static long getPrepareFireCooldownDuration(LivingEntity player, GunClientState state, ItemStack itemStack) {
        return 0L;
    }

    public static long getCompleteFireCooldownDuration(LivingEntity player, GunClientState state, ItemStack itemStack) {
        int rpm = getRpm(itemStack);
        return rpm <= 0 ? 0L : 60_000L / rpm;
    }

    public static class FireModeDescriptor {
        private final String name;
        private final FireMode type;
        private final Component displayName;
        private final int rpm;
        private final int burstShots;

        private FireModeDescriptor(Builder builder) {
            this.name = builder.name;
            this.type = builder.type;
            this.displayName = builder.displayName;
            this.rpm = builder.rpm;
            this.burstShots = builder.burstShots;
        }

        public static class Builder {
            private String name;
            private FireMode type = FireMode.SINGLE;
            private Component displayName;
            private int rpm = -1;
            private int burstShots = -1;

            public Builder withName(String name) {
                this.name = name;
                return this;
            }

            public Builder withType(FireMode type) {
                this.type = type;
                return this;
            }

            public Builder withDisplayName(Component displayName) {
                this.displayName = displayName;
                return this;
            }

            public Builder withRpm(int rpm) {
                this.rpm = rpm;
                return this;
            }

            public Builder withBurstShots(int burstShots) {
                this.burstShots = burstShots;
                return this;
            }

            public FireModeDescriptor build() {
                if (name == null) {
                    throw new IllegalStateException("fire mode needs a name");
                }
                return new FireModeDescriptor(this);
            }
        }
    }

    public static class Builder {
        private final List<FireModeDescriptor> descriptors = new ArrayList<>();

        public Builder withFireMode(FireModeDescriptor descriptor) {
            descriptors.add(descriptor);
            return this;
        }

        public FireModeFeature build(GunItem gun) {
            List<FireModeInstance> modes = new ArrayList<>();
            for (FireModeDescriptor d : descriptors) {
                modes.add(FireModeInstance.create(gun, d.name, d.type,
                        d.displayName != null ? d.displayName : Component.m_237113_(d.name), d.rpm, d.burstShots));
            }
            return new FireModeFeature(modes);
        }
    }
}
