// Stand-in for Minecraft's Button: a button that runs its OnPress action, built through Button.Builder.
package net.minecraft.client.gui.components;

import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractButton {
    private final Button.OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, Button.OnPress onPress,
            Button.CreateNarration createNarration) {
        super(x, y, width, height, message);
        // createNarration is ignored here, where Minecraft keeps it to build the button's
        // narration message, and the builder constructor passes null for it because this Builder
        // has no narration setter.
        this.onPress = onPress;
    }

    protected Button(Button.Builder builder) {
        this(builder.x, builder.y, builder.width, builder.height, builder.message, builder.onPress, null);
        m_257544_(builder.tooltip);
    }

    /** builder */
    public static Button.Builder m_253074_(Component message, Button.OnPress onPress) {
        return new Button.Builder(message, onPress);
    }

    /** onPress: runs the action with this button. */
    @Override
    public void m_5691_() {
        onPress.m_93750_(this);
    }

    public static class Builder {
        private final Component message;
        private final Button.OnPress onPress;
        private Tooltip tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, Button.OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** bounds */
        public Button.Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** tooltip */
        public Button.Builder m_257505_(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /** build */
        public Button m_253136_() {
            return build(Button::new);
        }

        /** build(factory), Forge's: the factory makes the button from this builder. */
        public Button build(Function<Button.Builder, Button> factory) {
            Button button = factory.apply(this);
            button.m_257544_(tooltip);
            return button;
        }
    }

    public interface CreateNarration {
        /** createNarrationMessage */
        MutableComponent m_253229_(Supplier<MutableComponent> defaultNarration);
    }

    public interface OnPress {
        /** onPress */
        void m_93750_(Button button);
    }
}
