/*
 * Maps a quad RenderType using DefaultVertexFormat.f_85812_ to a variant built by
 * RenderType.m_110473_ from the same texture. translucentVariant memoises each lookup by identity,
 * and resolve decides whether a type qualifies. textureOf digs the texture out of the type's
 * internal state by reflection on field type names. A type that does not qualify, or whose texture
 * cannot be found, maps to itself.
 */
package com.belmeza.talenteditor.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class TranslucentRenderTypes
{
    private static final Map<RenderType, RenderType> CACHE = Collections.synchronizedMap(new IdentityHashMap<>());

    private TranslucentRenderTypes()
    {
    }

    /**
     * Results are cached even when a type maps to itself, so each instance is examined once;
     * resolve never yields null, so containsKey is enough to find a cached entry.
     */
    public static RenderType translucentVariant(RenderType type)
    {
        if (type == null)
        {
            return null;
        }
        if (CACHE.containsKey(type))
        {
            return CACHE.get(type);
        }
        RenderType resolved = resolve(type);
        CACHE.put(type, resolved);
        return resolved;
    }

    private static RenderType resolve(RenderType type)
    {
        try
        {
            if (type.m_110508_() != DefaultVertexFormat.f_85812_
                || type.m_173186_() != VertexFormat.Mode.QUADS)
            {
                return type;
            }
            // Types whose names mark them as translucent, glowing, outline, shadow or eyes passes
            // are left untouched.
            String name = nameOf(type);
            if (name != null && (name.contains("translucent") || name.contains("glowing")
                || name.contains("outline") || name.contains("shadow") || name.contains("eyes")))
            {
                return type;
            }
            ResourceLocation texture = textureOf(type);
            return texture == null ? type : RenderType.m_110473_(texture);
        }
        catch (Throwable ignored)
        {
            // Unknown render-type internals must never affect Minecraft's world rendering.
            return type;
        }
    }

    private static String nameOf(RenderType type)
    {
        String value = String.valueOf(type);
        // A toString containing '@' counts as no name, so resolve skips the name filter and only
        // the texture lookup decides.
        return value == null || value.indexOf('@') >= 0 ? null : value.toLowerCase(Locale.ROOT);
    }

    private static ResourceLocation textureOf(RenderType type)
    {
        Object state = readFieldByTypeName(type, "CompositeState");
        if (state == null)
        {
            return null;
        }
        Object textureState = readFieldByTypeName(state, "EmptyTextureStateShard");
        // The field is found by its declared type, but a shard whose runtime class is
        // EmptyTextureStateShard itself carries no texture, so only subclasses go on to the
        // Optional lookup.
        if (textureState == null || textureState.getClass().getName().contains("EmptyTextureStateShard"))
        {
            return null;
        }
        Object optional = readFieldByTypeName(textureState, "java.util.Optional");
        if (optional instanceof Optional<?> value && value.orElse(null) instanceof ResourceLocation texture)
        {
            return texture;
        }
        return null;
    }

    /**
     * Walks from the object's class up through its superclasses and returns the first declared
     * field whose type name contains typeName, so a partial name such as CompositeState matches a
     * nested class name; getDeclaredFields has no guaranteed order, and a matching field that
     * cannot be read ends the search with null rather than trying further fields.
     */
    private static Object readFieldByTypeName(Object target, String typeName)
    {
        if (target == null)
        {
            return null;
        }
        Class<?> type = target.getClass();
        while (type != null && type != Object.class)
        {
            for (Field field : type.getDeclaredFields())
            {
                String fieldType = field.getType().getName();
                if (fieldType.equals(typeName) || fieldType.contains(typeName))
                {
                    try
                    {
                        field.setAccessible(true);
                        return field.get(target);
                    }
                    catch (Throwable ignored)
                    {
                        return null;
                    }
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }
}
