/*
 * Collects the textures and sounds that clients need for a runtime snapshot into one sorted,
 * de-duplicated list capped at MAX_REQUIREMENTS. It walks three groups: enabled and available
 * talents, the book layout with its UI elements, and enabled, available configured items whose use
 * is enabled. Icons, backgrounds and element textures become TEXTURE entries, and play-sound
 * actions become SOUND entries. The returned Result reports whether the cap cut the list.
 */
package com.belmeza.talenteditor.resource;

import static com.belmeza.talenteditor.resource.ClientResourceRequirement.Kind.SOUND;
import static com.belmeza.talenteditor.resource.ClientResourceRequirement.Kind.TEXTURE;

import com.belmeza.talenteditor.domain.CompiledAction;
import com.belmeza.talenteditor.domain.ConditionalAction;
import com.belmeza.talenteditor.domain.PlaySoundAction;
import com.belmeza.talenteditor.domain.TalentBookLayoutDefinition;
import com.belmeza.talenteditor.runtime.RuntimeSnapshot;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public final class ClientResourceRequirementCatalog {
    /**
     * Upper bound on returned entries; anything past it is dropped after sorting and flagged
     * through Result.truncated.
     */
    public static final int MAX_REQUIREMENTS = 4096;

    private ClientResourceRequirementCatalog() {
    }

    public static Result from(RuntimeSnapshot snapshot) {
        // The set drops repeated requirements by equals, so a sound shared by many talents is
        // listed once.
        var found = new LinkedHashSet<ClientResourceRequirement>();
        snapshot.talents().values().stream()
                .filter(talent -> talent.enabled() && talent.available())
                .sorted(Comparator.comparing(talent -> talent.id().toString()))
                .forEach(talent -> {
                    talent.icon().ifPresent(id -> found.add(requirement(TEXTURE, id)));
                    collectSounds(found, talent.activeEffects());
                    collectSounds(found, talent.onAcquire());
                    collectSounds(found, talent.onSynthesize());
                    collectSounds(found, talent.onRemove());
                    talent.triggers().forEach(trigger -> {
                        collectSounds(found, trigger.actions());
                        collectSounds(found, trigger.failureActions());
                    });
                });
        TalentBookLayoutDefinition layout = snapshot.bookLayout();
        // Layout and page backgrounds are collected only when the layout is enabled.
        if (layout.enabled()) {
            layout.background().ifPresent(id -> found.add(requirement(TEXTURE, id)));
            layout.pages().forEach(page -> page.background()
                    .ifPresent(id -> found.add(requirement(TEXTURE, id))));
        }
        // Element textures of bookUi and drawUi are collected even when the layout is disabled;
        // blank texture or hover strings are skipped rather than parsed into ids.
        Stream.concat(layout.bookUi().stream(), layout.drawUi().stream())
                .flatMap(ui -> ui.elements().stream())
                .forEach(element -> {
                    for (String raw : List.of(element.texture(), element.hoverTexture())) {
                        if (!raw.isBlank()) {
                            found.add(requirement(TEXTURE, new ResourceLocation(raw)));
                        }
                    }
                });
        snapshot.configuredItems().values().stream()
                .filter(item -> item.enabled() && item.available() && item.use().enabled())
                .sorted(Comparator.comparing(item -> item.id().toString()))
                .forEach(item -> collectSounds(found, item.use().actions()));

        // The final order groups entries by the declaration order of Kind and then by id string,
        // so the traversal order above does not decide which entries survive the cap.
        List<ClientResourceRequirement> ordered = found.stream()
                .sorted(Comparator.comparing((ClientResourceRequirement value) -> value.kind().ordinal())
                        .thenComparing(value -> value.id().toString()))
                .toList();
        // Truncation is decided on the full sorted list; for example, 4100 entries give
        // truncated=true and keep the first 4096.
        boolean truncated = ordered.size() > MAX_REQUIREMENTS;
        return new Result(ordered.stream().limit(MAX_REQUIREMENTS).toList(), truncated);
    }

    private static void collectSounds(LinkedHashSet<ClientResourceRequirement> target,
            List<CompiledAction> actions) {
        for (CompiledAction action : actions) {
            // Each action first passes through ConditionalAction.unwrap, so the type check sees
            // what unwrap returns rather than the wrapper; actions of other types add nothing.
            action = ConditionalAction.unwrap(action);
            if (action instanceof PlaySoundAction sound) {
                target.add(requirement(SOUND, sound.sound()));
            }
        }
    }

    private static ClientResourceRequirement requirement(ClientResourceRequirement.Kind kind, ResourceLocation id) {
        return new ClientResourceRequirement(kind, id);
    }

    public record Result(List<ClientResourceRequirement> requirements, boolean truncated) {
        /**
         * List.copyOf makes the stored list unmodifiable and rejects null elements.
         */
        public Result {
            requirements = List.copyOf(requirements);
        }

        /**
         * Counts cover only the kept entries, not those dropped by the cap.
         */
        public long textureCount() {
            return requirements.stream().filter(value -> value.kind() == TEXTURE).count();
        }

        public long soundCount() {
            return requirements.stream().filter(value -> value.kind() == SOUND).count();
        }
    }
}
