// Stand-in for Forge's NonNullSupplier: a Supplier whose result is never null.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullSupplier<T> {
    T get();
}
