/*
 * Hooks LivingEntityRenderer.render at its start and at its return. At the start, the buffer
 * argument is replaced with an AlphaMultiBufferSource while ClientVisualState reports alpha
 * overrides. For players, the pose stack also gets a translation from the presentation pose and a
 * uniform scale from the per-UUID visual state. Each start hook pushes one PlayerRenderContext
 * frame and each return hook pops one, so the two must stay paired per render call.
 */
package com.belmeza.talenteditor.mixin.client;

import com.belmeza.talenteditor.client.AlphaMultiBufferSource;
import com.belmeza.talenteditor.client.ClientVisualState;
import com.belmeza.talenteditor.client.PlayerRenderContext;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {

    /**
     * Wrap the MultiBufferSource so color writes get alpha applied while alpha overrides are active.
     */
    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true, index = 5)
    private MultiBufferSource talentEditor$wrapMultiBufferSource(MultiBufferSource buffer) {
        // A null buffer or no active overrides leaves the original source, so no wrapper is
        // created.
        if (buffer == null) {
            return buffer;
        }
        if (!ClientVisualState.hasAlphaOverrides()) {
            return buffer;
        }
        return new AlphaMultiBufferSource(buffer);
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void talentEditor$pushPlayerRenderState(LivingEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo callbackInfo) {
        // Non-players still push a frame with a null player, which keeps the pop at RETURN
        // matched.
        Player player = entity instanceof Player playerEntity ? playerEntity : null;
        boolean scalePushed = false;
        if (player != null) {
            ClientVisualState.PresentationPose presentationPose = ClientVisualState.presentation(player.m_20148_());
            float scale = (float) ClientVisualState.get(player.m_20148_()).scale();
            // Example: scale 1.0 with a null or all-zero pose leaves the stack untouched. Scale
            // 1.5 with a null pose calls m_85836_ and then m_85841_(1.5, 1.5, 1.5).
            if (scale != 1.0F || presentationPose != null && (presentationPose.x() != 0.0 || presentationPose.y() != 0.0 || presentationPose.z() != 0.0)) {
                poseStack.m_85836_();
                // The pose can be null here when only the scale differs from 1.0.
                if (presentationPose != null) {
                    poseStack.m_85837_(presentationPose.x(), presentationPose.y(), presentationPose.z());
                }
                poseStack.m_85841_(scale, scale, scale);
                // This flag tells the return hook to call m_85849_, balancing the m_85836_ above.
                scalePushed = true;
            }
        }
        PlayerRenderContext.push(player, scalePushed);
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void talentEditor$popPlayerRenderState(LivingEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo callbackInfo) {
        PlayerRenderContext.Frame frame = PlayerRenderContext.pop();
        // A null frame or an unscaled frame leaves the pose stack unchanged.
        if (frame != null && frame.scaled()) {
            poseStack.m_85849_();
        }
    }
}
