// Stand-in for Minecraft's Holder: a value with the tags its registry binds to it (none for a direct holder).
package net.minecraft.core;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** direct: a holder of a value outside any registry; it has no tags. */
    static <T> Holder<T> m_205709_(T value) {
        return new Reference<>(value);
    }

    /** value */
    T m_203334_();

    /** tags */
    Stream<TagKey<T>> m_203616_();

    class Reference<T> implements Holder<T> {
        private final T value;
        private final Set<TagKey<T>> tags = new LinkedHashSet<>();

        /** Stand-in plumbing: the registry creates one reference per entry; direct holders are references of no registry. */
        public Reference(T value) {
            this.value = value;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Stream<TagKey<T>> m_203616_() {
            return tags.stream();
        }

        /** Stand-in plumbing: adds a tag of the registry that holds this entry. */
        public void bindTag(TagKey<T> tag) {
            tags.add(tag);
        }
    }
}
