// Stand-in for the launcher's platform agent that tells Mixin the side: CLIENT, as the stand-in runs client and server together.
package standin.launch;

import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.MixinPlatformManager;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.util.IConsumer;

import java.util.Collection;
import java.util.List;

/**
 * Always reports CLIENT, where a launcher's agent reports the side actually launched; rejects
 * every container and offers none.
 */
public final class StandInSideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    @Override public AcceptResult accept(MixinPlatformManager manager, IContainerHandle handle) { return AcceptResult.REJECTED; }
    @Override public void init() {}
    @Override public String getSideName() { return MixinEnvironment.Side.CLIENT.name(); }
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    @Override public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {}
    @Override public void unwire() {}
}
