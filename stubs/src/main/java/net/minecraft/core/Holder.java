// Stand-in for Minecraft's Holder: a registry value with its tags (Reference), or a bare value (direct).
package net.minecraft.core;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** direct: a holder of a value outside any registry; it has no tags. */
    static <T> Holder<T> m_205709_(T value) {
        return new Direct<>(value);
    }

    /** value */
    T m_203334_();

    /** tags */
    Stream<TagKey<T>> m_203616_();

    final class Direct<T> implements Holder<T> {
        private final T value;

        private Direct(T value) {
            this.value = value;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Stream<TagKey<T>> m_203616_() {
            return Stream.empty();
        }
    }

    class Reference<T> implements Holder<T> {
        private final T value;
        private final Set<TagKey<T>> tags = new LinkedHashSet<>();

        /** Stand-in plumbing: the registry creates one reference per entry. */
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

        /** Stand-in plumbing: adds tags of the registry that hold this entry. */
        public void bindTags(Collection<TagKey<T>> added) {
            tags.addAll(added);
        }
    }
}
