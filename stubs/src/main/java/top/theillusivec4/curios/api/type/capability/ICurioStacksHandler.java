// Stand-in for the Curios API's handler of one slot type's stacks.
package top.theillusivec4.curios.api.type.capability;

import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class ICurioStacksHandler {
    private final IDynamicStackHandler stacks;

    public ICurioStacksHandler(IDynamicStackHandler stacks) {
        this.stacks = stacks;
    }

    public IDynamicStackHandler getStacks() {
        return stacks;
    }
}
