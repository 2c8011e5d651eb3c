// Stand-in for Forge's CapabilityToken: an anonymous subclass new CapabilityToken<Type>(){} names the capability type.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class CapabilityToken<T> {
    protected CapabilityToken() {
    }

    /** The class name of T, read from the subclass's generic superclass. */
    protected final String getType() {
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return (type instanceof ParameterizedType parameterized ? parameterized.getRawType() : type).getTypeName();
    }
}
