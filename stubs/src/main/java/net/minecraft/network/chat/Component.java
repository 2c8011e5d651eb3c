// Stand-in for Minecraft's Component: chat text made of contents, a style and siblings, with its JSON form.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends FormattedText {
    /** literal. */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.create(new LiteralContents(text));
    }

    /** translatable(key). */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.create(new TranslatableContents(key));
    }

    /** translatable(key, args): Component arguments are resolved too, others shown with String.valueOf. */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, args));
    }

    /** empty. */
    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    /** The text of the contents followed by the text of every sibling. */
    @Override
    default String getString() {
        StringBuilder text = new StringBuilder(m_214077_().text());
        m_7360_().forEach(sibling -> text.append(sibling.getString()));
        return text.toString();
    }

    /** getContents. */
    ComponentContents m_214077_();

    /** getStyle. */
    Style m_7383_();

    /** getSiblings. */
    List<Component> m_7360_();

    /** copy: same contents and style, a new list of the same siblings. */
    default MutableComponent m_6881_() {
        return new MutableComponent(m_214077_(), new ArrayList<>(m_7360_()), m_7383_());
    }

    /**
     * JSON form as in the game: {"text": ...} or {"translate": key, "with": [args]}, the style as "color" ("#RRGGBB"),
     * "bold", "italic", and the siblings as "extra".
     */
    class Serializer {
        /** toJson. */
        public static String m_130703_(Component component) {
            return serialize(component).toString();
        }

        public static MutableComponent fromJson(String json) {
            return deserialize(JsonParser.parseString(json));
        }

        private static JsonElement serialize(Component component) {
            JsonObject json = new JsonObject();
            Style style = component.m_7383_();
            if (style.color != null) {
                json.addProperty("color", String.format(Locale.ROOT, "#%06X", style.color));
            }
            if (style.bold != null) {
                json.addProperty("bold", style.bold);
            }
            if (style.italic != null) {
                json.addProperty("italic", style.italic);
            }
            if (component.m_214077_() instanceof TranslatableContents translatable) {
                json.addProperty("translate", translatable.m_237508_());
                if (translatable.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : translatable.m_237523_()) {
                        with.add(arg instanceof Component argument ? serialize(argument) : new JsonPrimitive(String.valueOf(arg)));
                    }
                    json.add("with", with);
                }
            } else {
                json.addProperty("text", component.m_214077_().text());
            }
            if (!component.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                component.m_7360_().forEach(sibling -> extra.add(serialize(sibling)));
                json.add("extra", extra);
            }
            return json;
        }

        /** Reads back what serialize writes: text or translate (with its arguments), the style and the extra siblings. */
        private static MutableComponent deserialize(JsonElement json) {
            if (json.isJsonPrimitive()) {
                return m_237113_(json.getAsString());
            }
            JsonObject object = json.getAsJsonObject();
            MutableComponent component;
            if (object.has("translate")) {
                JsonArray with = object.has("with") ? object.getAsJsonArray("with") : new JsonArray();
                Object[] args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = unwrapPlainText(deserialize(with.get(i)));
                }
                component = m_237110_(object.get("translate").getAsString(), args);
            } else {
                component = m_237113_(object.get("text").getAsString());
            }
            Style style = Style.f_131099_;
            if (object.has("color")) {
                style = style.m_178520_(Integer.parseInt(object.get("color").getAsString().substring(1), 16));
            }
            if (object.has("bold")) {
                style = style.m_131136_(object.get("bold").getAsBoolean());
            }
            if (object.has("italic")) {
                style = style.m_131155_(object.get("italic").getAsBoolean());
            }
            component.m_6270_(style);
            if (object.has("extra")) {
                object.getAsJsonArray("extra").forEach(sibling -> component.m_7220_(deserialize(sibling)));
            }
            return component;
        }

        // As in the game, an argument that is plain unstyled text comes back as a String.
        private static Object unwrapPlainText(MutableComponent argument) {
            return argument.m_214077_() instanceof LiteralContents literal && argument.m_7383_().equals(Style.f_131099_)
                    && argument.m_7360_().isEmpty() ? literal.text() : argument;
        }
    }
}
