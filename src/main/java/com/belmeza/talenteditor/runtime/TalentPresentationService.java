/*
 * Shows and plays what happens when a talent is gained, synthesised or removed. acquired and
 * removed hand the talent's lifecycle action lists to RuntimeActionExecutor, adding a default chat
 * message or title when a list contains no message action. execute and executePresentation handle
 * the two presentation types, sounds and messages. They choose between vanilla packets and the
 * mod's network channel and, for synthesis, between the acting player and everyone online
 * according to the runtime settings.
 */
package com.belmeza.talenteditor.runtime;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.ConditionalAction;
import com.belmeza.talenteditor.domain.MessageDisplay;
import com.belmeza.talenteditor.domain.PlaySoundAction;
import com.belmeza.talenteditor.domain.PresentationChatTiming;
import com.belmeza.talenteditor.domain.ShowMessageAction;
import com.belmeza.talenteditor.domain.TalentDefinition;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.settings.EditorRuntimeSettings;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.registries.ForgeRegistries;

public final class TalentPresentationService {
    /**
     * The default acquire message is sent before onAcquire runs, and only when no action unwraps
     * to ShowMessageAction. A conditional message counts here even if its condition later fails.
     */
    public void acquired(ServerPlayer player, TalentDefinition talent, boolean synthesized) {
        if (talent.onAcquire().stream().map(ConditionalAction::unwrap)
                .noneMatch(ShowMessageAction.class::isInstance)) {
            player.m_213846_(Component.m_237110_(
                    "message.talent_editor.talent_acquired", new Object[]{talent.name().component()}));
        }
        RuntimeActionExecutor.executeLifecycle(
                player, talent.id(), talent.onAcquire(), synthesized);
        // A synthesised talent runs onAcquire and then onSynthesize, so it gets both sets of
        // actions. The default title is shown only when onSynthesize has no message action.
        if (synthesized) {
            RuntimeActionExecutor.executeLifecycle(
                    player, talent.id(), talent.onSynthesize(), true);
            if (talent.onSynthesize().stream().map(ConditionalAction::unwrap)
                    .noneMatch(ShowMessageAction.class::isInstance)) {
                showDefaultSynthesisTitle(player, talent);
            }
        }
    }

    public void removed(ServerPlayer player, TalentDefinition talent) {
        RuntimeActionExecutor.executeLifecycle(
                player, talent.id(), talent.onRemove(), false);
    }

    /**
     * This public entry point always treats actions as non-synthesis. It returns how many actions
     * were handled and logs a warning for each unsupported one.
     */
    public static int execute(ServerPlayer player, List<CompiledAction> actions) {
        return execute(player, actions, false);
    }

    private static int execute(ServerPlayer player, List<CompiledAction> actions,
            boolean synthesis) {
        int applied = 0;
        for (CompiledAction action : actions) {
            if (executePresentation(player, action, synthesis)) {
                applied++;
            } else {
                TalentEditorMod.LOGGER.warn(
                        "Ignored unsupported acquisition presentation action {}",
                        action.type());
            }
        }
        return applied;
    }

    /**
     * Returns true for sound and message actions and false for anything else, which execute logs.
     * Outside synthesis, sounds from the VOICE source go through the mod's network channel to this
     * player only, and other sources use a vanilla packet.
     */
    public static boolean executePresentation(ServerPlayer player, CompiledAction action,
            boolean synthesis) {
        if (action instanceof PlaySoundAction soundAction) {
            if (synthesis) {
                playSynthesisSound(player, soundAction);
            } else {
                if (soundAction.source()
                        == SoundSource.VOICE) {
                    EditorNetwork.sendSynthesisSound(player,
                            soundAction,
                            TalentEditorMod.SETTINGS.current().soundOverlapPolicy());
                } else {
                    playVanillaSound(player, soundAction);
                }
            }
            return true;
        }
        if (action instanceof ShowMessageAction messageAction) {
            // Only a synthesis message with GLOBAL audience goes to every player in the list; all
            // other messages reach just this player.
            if (synthesis
                    && TalentEditorMod.SETTINGS.synthesisMessageAudience()
                            == EditorRuntimeSettings.SynthesisMessageAudience.GLOBAL) {
                player.f_8924_.m_6846_().m_11314_().forEach(
                        recipient -> showMessage(recipient, messageAction));
            } else {
                showMessage(player, messageAction);
            }
            return true;
        }
        return false;
    }

    private static void playSynthesisSound(ServerPlayer player, PlaySoundAction action) {
        // Settings are read once, so every recipient gets the same overlap policy.
        EditorRuntimeSettings settings = TalentEditorMod.SETTINGS.current();
        if (settings.synthesisSoundAudience()
                == EditorRuntimeSettings.SynthesisSoundAudience.GLOBAL) {
            player.f_8924_.m_6846_().m_11314_().forEach(recipient ->
                    EditorNetwork.sendSynthesisSound(
                            recipient, action, settings.soundOverlapPolicy()));
        } else {
            EditorNetwork.sendSynthesisSound(
                    player, action, settings.soundOverlapPolicy());
        }
    }

    private static void playVanillaSound(
            ServerPlayer player, PlaySoundAction soundAction) {
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(soundAction.sound());
        // Unregistered sounds are sent as a direct holder so clients with the resource can still play them.
        Holder<SoundEvent> holder = sound == null
                ? Holder.m_205709_(SoundEvent.m_262824_(soundAction.sound()))
                : ForgeRegistries.SOUND_EVENTS.getHolder(soundAction.sound()).orElseThrow();
        // The sound plays at the player's current position and is sent only on this player's
        // connection, so other players do not receive it. The last argument is the packet's seed.
        player.f_8906_.m_9829_(new ClientboundSoundPacket(holder,
                soundAction.source(), player.m_20185_(), player.m_20186_(), player.m_20189_(),
                soundAction.volume(), soundAction.pitch(), player.m_217043_().m_188505_()));
    }

    private static void showMessage(ServerPlayer player, ShowMessageAction action) {
        MutableComponent text = action.text().component();
        if (action.mode() == MessageDisplay.CHAT) {
            // Chat whose visible duration exceeds 200 ticks, for example 300, goes through the
            // mod's presentation chat along with that duration. A duration of 200 or less is sent
            // as a plain message.
            int duration = PresentationChatTiming.visibleTicks(action.stayTicks());
            if (duration > 200) {
                EditorNetwork.sendPresentationChat(player, text, duration);
            } else {
                player.m_213846_(text);
            }
        } else if (action.mode() == MessageDisplay.ACTION_BAR) {
            player.f_8906_.m_9829_(new ClientboundSetActionBarTextPacket(text));
        } else {
            // The timing and the optional subtitle are sent before the title text, so they apply
            // when the title packet arrives. stayTicks is used here as given, not through
            // visibleTicks.
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(
                    action.fadeInTicks(), action.stayTicks(), action.fadeOutTicks()));
            action.subtitle().ifPresent(subtitle -> player.f_8906_.m_9829_(
                    new ClientboundSetSubtitleTextPacket(subtitle.component())));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(text));
        }
    }

    private static void showDefaultSynthesisTitle(
            ServerPlayer player, TalentDefinition talent) {
        // Uses a fixed timing of 10, 70 and 20 ticks in the same fade-in, stay, fade-out order
        // that showMessage uses, 100 ticks in all. The talent name is the subtitle under a
        // translated completion title.
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                talent.name().component()));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("message.talent_editor.synthesis_complete")));
    }

}
