// Stand-in for DFU's App: a value of type A wrapped by the type constructor F (a "box" the builders unwrap).
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}
