// Stand-in for Forge's NonNullFunction: a Function whose argument and result are never null.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullFunction<T, R> {
    R apply(T t);
}
