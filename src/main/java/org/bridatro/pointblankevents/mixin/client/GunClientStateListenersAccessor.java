/*
 * Exposes GunClientState's private stateListeners list through a Mixin accessor, so other code can
 * cast a state to this interface and read the listeners registered on it.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.client.GunStateListener;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@SuppressWarnings({"MixinSuperClass", "unused"})
@Mixin(value = GunClientState.class, remap = false)
public interface GunClientStateListenersAccessor {

    @Accessor("stateListeners")
    List<GunStateListener> getStateListeners();
}
