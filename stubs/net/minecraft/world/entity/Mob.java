// Stand-in for Minecraft: AI mobs with navigation, a look control and a target.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Unlike Minecraft, this stub hard-codes a 0.25 movement speed and runs no goals. Each server tick
 * it drops a dead or departed target, then steps navigation and look control.
 */
public class Mob extends LivingEntity {
    protected PathNavigation navigation;
    protected LookControl lookControl;
    private LivingEntity target;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.25D);
        this.navigation = createNavigation(level);
        this.lookControl = new LookControl(this);
    }

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) {
        LivingChangeTargetEvent event = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target));
        if (!event.isCanceled()) this.target = event.getNewAboutToBeSetTarget();
    }

    @Override
    public void tick() {
        if (!isRemoved() && !isDeadOrDying() && !level().isClientSide) {
            if (target != null && (!target.isAlive() || target.level() != level())) target = null;
            navigation.tick();
            lookControl.tick();
        }
        super.tick();
    }
}
