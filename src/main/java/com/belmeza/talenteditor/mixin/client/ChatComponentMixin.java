package com.belmeza.talenteditor.mixin.client;

import com.belmeza.talenteditor.client.PresentationChatPlayback;

import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ChatComponent.class)
public abstract class ChatComponentMixin {

    /**
     * The int argument is the gui tick the line counts as added at. Moving it later by the
     * presentation offset keeps a presentation line visible for its visibleTicks.
     */
    @ModifyVariable(method = "addMessage(Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/MessageSignature;ILnet/minecraft/client/GuiMessageTag;Z)V", at = @At("HEAD"), argsOnly = true)
    private int talentEditor$presentationTimestamp(int addedTime) {
        return PresentationChatPlayback.timestamp(addedTime);
    }
}
