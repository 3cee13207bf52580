// Stand-in for Minecraft's PrimedTnt: lit TNT that counts its fuse down and then goes off.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    private int fuse = 80;
    private LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        this(EntityType.f_20515_, level);
        m_6034_(x, y, z);
        this.owner = owner;
    }

    public void m_32085_(int fuse) {
        this.fuse = fuse;
    }

    /** Counts the fuse down; at zero it explodes and is removed. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (--fuse <= 0) {
            m_146870_();
            explode();
        }
    }

    /** A power-4 blast: living entities within 8 blocks take damage falling off with distance (blocks are kept). */
    private void explode() {
        double reach = 8.0;
        for (LivingEntity target : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(reach), LivingEntity::m_6084_)) {
            double impact = 1.0 - Math.sqrt(target.m_20280_(this)) / reach;
            if (impact > 0.0) {
                float damage = (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
                target.m_6469_(m_269291_().m_269093_(this, owner), damage);
            }
        }
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        fuse = tag.m_128451_("Fuse");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Fuse", fuse);
    }
}
