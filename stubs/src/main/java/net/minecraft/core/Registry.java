// Stand-in for Minecraft's Registry: a registry as seen through RegistryAccess (its tag names).
package net.minecraft.core;

import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface Registry<T> {
    /** getTagNames */
    Stream<TagKey<T>> m_203613_();
}
