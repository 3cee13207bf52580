// Stand-in for Curios' ICuriosItemHandler: a living entity's curio slots by slot identifier.
package top.theillusivec4.curios.api.type.capability;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

import java.util.Map;

/**
 * Declares only getCurios; Curios' own interface also declares getStacksHandler and more.
 */
public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();
}
