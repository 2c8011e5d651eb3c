/*
 * Item that, when m_5776_() is false and the user is a ServerPlayer, grants one draw token through
 * PlayerTalents. Unless f_35937_ is set, it also consumes one item. It then plays a sound, shows
 * the new total and resends player state through EditorNetwork.
 */
package com.belmeza.talenteditor.item;

import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.player.PlayerTalents;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class TalentPointItem extends SystemConfiguredItem {
    public TalentPointItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19092_(stack, true);
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19098_(stack);
        }

        // Tokens are read before and after adding one. If after is not above before (say both are
        // 5), nothing was gained, so the full message is shown and the stack is left untouched.
        int before = PlayerTalents.drawTokens(serverPlayer);
        int after = PlayerTalents.addDrawTokens(serverPlayer, 1);
        if (after <= before) {
            serverPlayer.m_5661_(Component.m_237115_("item.talent_editor.talent_point.full"), true);
            return InteractionResultHolder.m_19100_(stack);
        }

        // With f_35937_ set on the player's abilities, nothing is consumed, so one item can grant
        // tokens again and again until the count stops rising.
        if (!serverPlayer.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        serverPlayer.m_9236_().m_5594_(null, serverPlayer.m_20183_(), SoundEvents.f_12275_,
                SoundSource.PLAYERS, 0.7f, 1.2f);
        serverPlayer.m_5661_(Component.m_237110_(
                "item.talent_editor.talent_point.used",
                after
        ), true);
        EditorNetwork.sendPlayerState(serverPlayer, false);
        return InteractionResultHolder.m_19092_(stack, false);
    }
}
