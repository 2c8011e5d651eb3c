// Stand-in for Minecraft's LivingEntityRenderer: the class the mod's renderer mixin targets; it renders nothing but decides whether the nameplate shows.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

public abstract class LivingEntityRenderer {
    /**
     * render (named as the mod's mixin targets it): draws nothing; as Forge's EntityRenderer.render
     * it asks RenderNameTagEvent whether the nameplate shows and would draw it then.
     */
    public void render(LivingEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        showsNameplate(entity);
    }

    /** Whether the entity's nameplate shows: not when a RenderNameTagEvent listener denies it (stand-in plumbing). */
    public boolean showsNameplate(LivingEntity entity) {
        RenderNameTagEvent event = new RenderNameTagEvent(entity);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult() != Event.Result.DENY;
    }
}
