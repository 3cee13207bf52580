/*
 * Writes projectile lifecycle lines to the log only while a runtime switch is on; each line names
 * the side, entity id and registry path of the entity's type, and at() formats a position for the
 * message text.
 */
package org.bridatro.pointblankevents.service;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/** Switchable projectile lifecycle logging. */
public enum OrdnanceDebug {
    ;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Volatile, so a toggle made on one thread is seen by log calls on other threads without
     * locking.
     */
    private static volatile boolean logging;

    public static boolean logging() {
        return logging;
    }

    public static void setLogging(boolean enabled) {
        logging = enabled;
    }

    /** One lifecycle line: side, entity id, type, and what happened. */
    public static void log(@NotNull Entity entity, @NotNull String what) {
        // Checked before the logger call so the type-name lookup is skipped when logging is off.
        if (!logging) {
            return;
        }

        LOGGER.info(
                "[PBEventOrdnance][{}] #{} {} {}",
                entity.m_9236_().f_46443_ ? "CLIENT" : "SERVER",
                entity.m_19879_(),
                name(entity),
                what
        );
    }

    @NotNull
    public static String at(@NotNull Vec3 position) {
        return String.format("(%.3f, %.3f, %.3f)", position.f_82479_, position.f_82480_, position.f_82481_);
    }

    @NotNull
    private static String name(@NotNull Entity entity) {
        ResourceLocation key = EntityType.m_20613_(entity.m_6095_());
        // Prints only the registry path, without its namespace, and "?" for a type with no
        // registry key.
        return key == null ? "?" : key.m_135815_();
    }
}
