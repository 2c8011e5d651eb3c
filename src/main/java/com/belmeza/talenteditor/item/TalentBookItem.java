package com.belmeza.talenteditor.item;

import com.belmeza.talenteditor.network.EditorNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Right-click opens the talent book, as the book command does. The book is never used up.
 */
public final class TalentBookItem extends SystemConfiguredItem {
    public TalentBookItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client only swings; the server sends the state that makes the client open the
        // screen.
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19092_(stack, true);
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19098_(stack);
        }
        EditorNetwork.sendPlayerState(serverPlayer, true);
        return InteractionResultHolder.m_19092_(stack, false);
    }
}
