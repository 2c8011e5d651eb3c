/*
 * Builds UiScene.Card values for the talent book: one for a talent, with status notes, description
 * and optional attribute effects, and one for a counter, with its current value, event and status.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.PlayerTalentState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.ForgeRegistries;

final class UiCards
{
    static UiScene.Card talent(PlayerTalentState.TalentView t, boolean selected, boolean effects, List<Component> extra)
    {
        List<Component> body = new ArrayList<>();
        // Body lines keep a fixed order: missing-definition notice, unavailable notice,
        // description, attribute effects, then the caller's extra lines.
        if (!t.defined())
        {
            body.add(Component.m_237115_("screen.talent_editor.book.missing_definition"));
        }
        if (!t.available())
        {
            body.add(Component.m_237115_("screen.talent_editor.book.unavailable"));
        }
        t.description().forEach(d -> body.add(d.component(0xD0D0D0)));
        if (effects && t.showGeneratedEffects())
        {
            for (PlayerTalentState.AttributeEffectView effect : t.attributeEffects())
            {
                if (!effect.showInDescription())
                {
                    continue;
                }
                Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(effect.attribute());
                // An attribute missing from the registry falls back to its raw id.
                String name = attribute == null ? effect.attribute().toString() : Component.m_237115_(attribute.m_22087_()).getString();
                // A fixed amount is printed with a sign and three decimals, then trailing zeros
                // and a bare dot are stripped, so 0.5 becomes +0.5 and 2 becomes +2; a non-blank
                // formula shows the dynamic-effect label instead.
                String value = effect.formula().isBlank() ? String.format(Locale.ROOT, "%+.3f", effect.amount()).replaceFirst("0+$", "").replaceFirst("\\.$", "") : Component.m_237115_("screen.talent_editor.book.dynamic_effect").getString();
                body.add(Component.m_237113_(name + " " + value + " ").m_7220_(Component.m_237115_("screen.talent_editor.operation." + effect.operation())));
            }
        }
        body.addAll(extra);
        return new UiScene.Card(t.name().component(t.rarityColor()), t.rarityName().component(0xA0A0A0), body, t.icon(), t.rarityColor(), selected);
    }

    static UiScene.Card counter(PlayerTalentState.CounterProgressView c, boolean selected)
    {
        // Active counters are green, defined but inactive ones orange and undefined ones grey; the
        // status line uses the same three cases.
        int color = c.active() ? 0x55FF55 : c.defined() ? 0xFFAA55 : 0x808080;
        return new UiScene.Card(c.name().component(color), Component.m_237113_(Long.toString(c.current())), List.of(
                Component.m_237110_("screen.talent_editor.book.counter_event", Component.m_237115_("screen.talent_editor.counter.event." + c.event())),
                Component.m_237115_("screen.talent_editor.book.counter_status." + (!c.defined() ? "missing" : c.active() ? "active" : "inactive"))
        ), Optional.empty(), color, selected);
    }
}
