package com.belmeza.talenteditor;

import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraftforge.launcher.Game;

/** Finds a widget of the open screen by the text it shows, for tests that drive the screens through Game. */
public final class TestScreens {
    private TestScreens() {
    }

    /** The number (as Game numbers them) of the first widget whose label or edit-box value contains the text. */
    public static int widget(Game game, String text) {
        List<AbstractWidget> widgets = game.widgets();
        for (int index = 0; index < widgets.size(); index++) {
            AbstractWidget widget = widgets.get(index);
            if (widget.m_6035_().getString().contains(text) || widget instanceof EditBox box && box.m_94155_().contains(text)) {
                return index;
            }
        }
        throw new AssertionError("No widget showing \"" + text + "\" on:\n" + game.seen());
    }

    public static String click(Game game, String text) {
        return game.click(widget(game, text));
    }

    public static String type(Game game, String text, String value) {
        return game.type(widget(game, text), value);
    }

    /** Clicks the first widget whose label is exactly the text (where another widget's label also contains it). */
    public static String clickExact(Game game, String label) {
        List<AbstractWidget> widgets = game.widgets();
        for (int index = 0; index < widgets.size(); index++) {
            if (widgets.get(index).m_6035_().getString().equals(label)) {
                return game.click(index);
            }
        }
        throw new AssertionError("No widget labelled \"" + label + "\" on:\n" + game.seen());
    }
}
