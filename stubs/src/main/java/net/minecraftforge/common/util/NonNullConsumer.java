// Stand-in for Forge's NonNullConsumer: a Consumer whose argument is never null.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullConsumer<T> {
    void accept(T t);
}
