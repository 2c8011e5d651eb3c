// Stand-in for DFU's K1: marker of a type constructor taking one type argument.
package com.mojang.datafixers.kinds;

public interface K1 {
}
