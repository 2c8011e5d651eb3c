// Stand-in for Forge's RenderNameTagEvent: asks whether an entity's nameplate is rendered (result DENY hides it, ALLOW forces it).
package net.minecraftforge.client.event;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityEvent;

public class RenderNameTagEvent extends EntityEvent {
    public RenderNameTagEvent(Entity entity) {
        super(entity);
    }
}
