/*
 * Base for the typed definition editors. It tracks each draft against a saved snapshot, sends one
 * validation or commit request at a time, and routes the server's reply back to the screen that
 * sent it. sendDefinition gets a request id from a static counter and registers the screen in the
 * static WAITING map. receive uses that id to call accept, which re-enables widgets, records the
 * saved state and runs any deferred leave action. Subclasses build their JSON in saveDraft and
 * call sendDefinition. While a copy action is running, that call opens EditorCopyScreen instead of
 * submitting anything.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.Gson;
import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.network.EditorBootstrap;
import com.belmeza.talenteditor.network.EditorNetwork;
import com.belmeza.talenteditor.network.ValidationResultPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/** Shared network accounting and actions for the typed record editors. */
abstract class EditorDefinitionScreen extends EditorScreen {
    /**
     * incrementAndGet makes the first id 1, so an id is never 0, which EditorDraftState treats as
     * "no request".
     */
    private static final AtomicLong REQUESTS = new AtomicLong();
    /**
     * Links each outstanding request id to its screen. An entry is removed when its reply arrives
     * or when clearPending runs.
     */
    private static final Map<Long, EditorDefinitionScreen> WAITING = new HashMap<>();

    /** The draft and request lifecycle of this editor. */
    private final EditorDraftState session = new EditorDraftState();
    /**
     * Holds the original active flag of each widget disabled during a submission, keyed by widget
     * identity, so accept can restore it.
     */
    private final Map<AbstractWidget, Boolean> disabled = new IdentityHashMap<>();
    private DefinitionKind kind;
    private ValidationResultPacket result;
    /**
     * Draft snapshot taken when result arrived. The result is hidden once the draft differs from
     * it.
     */
    private String resultSnapshot;
    /**
     * Cached draftState and the edit box text it was computed for. draftState is rebuilt only when
     * that text changes or an input event clears the cache.
     */
    private String renderedDraft;
    private String renderedFields;
    private static final com.google.gson.Gson FIELD_GSON = new com.google.gson.Gson();
    /**
     * Leave action deferred until a commit succeeds.
     */
    private java.lang.Runnable afterSave;
    private boolean committing;
    /**
     * True only while definitionActions runs saveDraft for a copy. It redirects sendDefinition to
     * the copy screen.
     */
    private boolean copying;
    /**
     * Set by markCopy and cleared only when a commit succeeds.
     */
    private boolean unsavedCopy;
    private EditorBootstrap copyBootstrap;
    private final EditorOptionPopup definitionOptions = new EditorOptionPopup();

    protected EditorDefinitionScreen(Component title) { super(title); }

    static MutableComponent tr(String key, Object... args) {
        // Prefixes the key with the workflow namespace, for example "delete" becomes
        // screen.talent_editor.workflow.delete.
        return Component.m_237110_("screen.talent_editor.workflow." + key, args);
    }

    /** Complete field-state snapshot used for change detection. */
    protected abstract String draftState();

    protected abstract void saveDraft();

    /** Called only when a submission was committed. */
    protected abstract void committed(ValidationResultPacket result);

    /** Serializes the current text of all edit boxes on the screen. */
    protected final String fieldsState() {
        var values = new ArrayList<String>();
        // Collects the text of each edit box in child order into a JSON array of strings, used as
        // a cheap key for the cache.
        for (var child : m_6702_()) if (child instanceof EditBox edit) values.add(edit.m_94155_());
        return FIELD_GSON.toJson(values);
    }

    protected final void watchDefinition(DefinitionKind newKind) {
        kind = newKind;
        invalidateDraftView();
        // initialize sets the baseline only on its first call, so calling this again keeps the
        // original saved state.
        session.initialize(draftState());
    }

    final boolean submissionPending() { return session.pending(); }

    final void markCopy() { unsavedCopy = true; }

    protected static EditorBootstrap latestBootstrap(EditorBootstrap fallback) {
        var latest = ClientEditorState.bootstrap();
        // Keeps the fallback when the client holds no bootstrap or holds an older revision. With a
        // fallback at revision 5 and a client at 4, the fallback is used.
        return latest == null || latest.revision() < fallback.revision() ? fallback : latest;
    }

    protected final void definitionActions(EditorBootstrap bootstrap, ResourceLocation id,
            boolean existing, Runnable references) {
        if (session.pending()) return;
        // For an existing definition, menu indexes map as 0 references, 1 delete and 2 copy. For a
        // new one, index 0 is copy and falls to the final branch.
        List<Component> items = existing ? List.of(tr("references"), tr("delete"), tr("copy_definition"))
                : List.<Component>of(tr("copy_definition"));
        definitionOptions.open(tr("more"), items, 0, index -> {
            if (existing && index == 0) references.run();
            else if (existing && index == 1) {
                EditorBootstrap latest = latestBootstrap(bootstrap);
                var ref = new DefinitionReferenceScreen(this, latest, kind, id,
                        DefinitionReferenceScreen.inboundCount(latest, kind, id));
                f_96541_.m_91152_(ref);
                // The reference screen is shown first and then told to open its deletion step.
                ref.openDeletionFromActions();
            } else {
                copying = true;
                copyBootstrap = latestBootstrap(bootstrap);
                // The finally block clears copying even if saveDraft throws or never reaches
                // sendDefinition, so later saves still submit.
                try { saveDraft(); } finally { copying = false; }
            }
        }, f_96544_);
    }

    protected final void sendDefinition(long revision, ResourceLocation id, String json, boolean commit) {
        if (session.pending()) return;
        if (copying) { f_96541_.m_91152_(new EditorCopyScreen(this, copyBootstrap, kind, id, json)); return; }
        // An unsaved copy whose id now exists in the client's bootstrap is not sent. The confirm
        // screen returns to this editor.
        if (unsavedCopy && ClientEditorState.bootstrap() != null
                && EditorCopyScreen.ids(ClientEditorState.bootstrap(), kind).contains(id)) {
            f_96541_.m_91152_(new EditorConfirmScreen(__ -> f_96541_.m_91152_(this),
                    tr("copy_exists"), tr("copy_exists"))); return;
        }
        long request = REQUESTS.incrementAndGet();
        // Records the submitted snapshot before sending, so complete can make it the saved
        // baseline when the server commits it.
        session.begin(request, draftState());
        committing = commit;
        result = null;
        WAITING.put(request, this);
        switch (kind) {
            case TALENT -> EditorNetwork.submitTalent(revision, id, json, commit, request);
            case POOL -> EditorNetwork.submitPool(revision, id, json, commit, request);
            case RARITY -> EditorNetwork.submitRarity(revision, id, json, commit, request);
            case COUNTER -> EditorNetwork.submitCounter(revision, id, json, commit, request);
            case LAYOUT -> EditorNetwork.submitLayout(revision, id, json, commit, request);
            case ITEM -> EditorNetwork.submitConfiguredItem(revision, id, json, commit, request);
            default -> throw new IllegalStateException("Unsupported editor definition");
        }
    }

    /**
     * A reply whose id has no entry, whether already handled or cleared, is ignored.
     */
    static void receive(ValidationResultPacket value) {
        var screen = WAITING.remove(value.requestId());
        if (screen != null) screen.accept(value);
    }

    /**
     * Drops routing for all outstanding requests, so replies that arrive later are ignored.
     */
    static void clearPending() { WAITING.clear(); }

    private void accept(ValidationResultPacket value) {
        // Stale or unexpected replies change nothing.
        if (!session.complete(value.requestId(), value.committed())) return;
        invalidateDraftView();
        disabled.forEach((widget, active) -> widget.f_93623_ = active);
        disabled.clear();
        // The committed hook runs first, and the baseline is then replaced with the current state,
        // so any field changes the hook makes count as saved.
        if (value.committed()) { committed(value); session.saved(draftState()); unsavedCopy = false; }
        result = value;
        resultSnapshot = draftState();
        var leave = afterSave; afterSave = null;
        // afterSave is cleared on every reply, but it runs only when the reply is a commit. A
        // rejected save therefore leaves the user on the editor.
        if (value.committed() && leave != null) leave.run();
    }

    protected final void leaveDefinition(Runnable leave) {
        if (session.pending()) return;
        // Leaves at once when the draft matches the saved state and is not an unsaved copy.
        // Otherwise it asks through EditorLeaveScreen.
        if (!unsavedCopy && !session.dirty(draftState())) { leave.run(); return; }
        f_96541_.m_91152_(new EditorLeaveScreen(this, leave, () -> {
            afterSave = leave;
            saveDraft();
            // When saveDraft starts no request, the leave action is dropped so that a later,
            // unrelated commit cannot trigger it.
            if (!session.pending()) afterSave = null;
        }));
    }

    protected final void renderSubmissionResult(GuiGraphics g, int x, int w, String local) {
        String fields = fieldsState();
        if (renderedDraft == null || !Objects.equals(fields, renderedFields)) {
            renderedDraft = draftState();
            renderedFields = fields;
        }
        String current = renderedDraft;
        // A result that no longer matches the draft is discarded, so stale issues are not shown.
        if (result != null && !Objects.equals(resultSnapshot, current)) result = null;
        Component message = Component.m_237113_(local);
        int color = -6639676;
        // Priority order: a pending request, then the result (conflict, rejection, warnings,
        // success), then the unsaved state, then the local message.
        if (session.pending()) {
            message = tr(committing ? "saving" : "validating");
            color = -8533290;
        } else if (result != null) {
            if (result.conflict()) {
                message = Component.m_237110_("screen.talent_editor.result.conflict", result.activeRevision());
                color = -1008741;
            } else if (!result.accepted()) {
                message = tr("issues", result.issues().size());
                color = -1008741;
            } else if (!result.issues().isEmpty()) {
                message = tr("warnings", result.issues().size());
                color = -1522813;
            } else {
                message = result.committed()
                    ? Component.m_237110_("screen.talent_editor.result.saved", result.activeRevision())
                    : Component.m_237115_("screen.talent_editor.result.valid");
                color = -6760784;
            }
        } else if (unsavedCopy || session.dirty(current)) {
            // The local message is appended after the unsaved label unless it is blank or is just
            // the waiting text.
            message = tr("unsaved").m_130946_(local.isBlank()
                || local.equals(Component.m_237115_("screen.talent_editor.result.waiting").getString()) ? ""
                : " · " + local);
            color = -1522813;
        }
        g.m_280056_(f_96547_, f_96547_.m_92834_(message.getString(), w), x, f_96544_ - 42, color, false);
        definitionOptions.render(g, f_96547_, f_96543_, f_96544_);
    }

    /** Drops the cached draft snapshot so it is rebuilt on the next frame. */
    protected final void invalidateDraftView() { renderedDraft = null; renderedFields = null; }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        invalidateDraftView();
        return super.m_7979_(x, y, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        invalidateDraftView();
        return super.m_6348_(x, y, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        if (session.pending()) {
            // Each frame during a submission deactivates every widget. putIfAbsent keeps the flag
            // seen first, so restoring does not re-enable something that was already inactive.
            for (var child : m_6702_()) if (child instanceof AbstractWidget w)
                { disabled.putIfAbsent(w, w.f_93623_); w.f_93623_ = false; }
        }
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        invalidateDraftView();
        // Clicks are consumed while a request is pending.
        if (session.pending()) return true;
        if (definitionOptions.mouseClicked(x, y, button, f_96543_, f_96544_)) return true;
        // Clicking the result line, 47 to 30 above the bottom, opens the issue list whenever the
        // result has issues.
        if (button == 0 && y >= f_96544_ - 47 && y < f_96544_ - 30 && result != null && !result.issues().isEmpty()) {
            f_96541_.m_91152_(new EditorValidationScreen(this, result));
            return true;
        }
        return super.m_6375_(x, y, button);
    }

    @Override
    public boolean m_5534_(char typed, int modifiers) {
        invalidateDraftView();
        // Typing is swallowed while a request is pending or the options popup is open.
        return session.pending() || definitionOptions.isOpen()
            ? true : super.m_5534_(typed, modifiers);
    }

    @Override
    public boolean m_6050_(double x, double y, double scrollDelta) {
        invalidateDraftView();
        return definitionOptions.mouseScrolled(scrollDelta, f_96544_) || super.m_6050_(x, y, scrollDelta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        invalidateDraftView();
        if (session.pending()) return true;
        if (definitionOptions.keyPressed(key, f_96544_)) return true;
        // A shortcut path that calls saveDraft directly instead of passing the key on.
        if (m_96637_() && key == 83) { saveDraft(); return true; }
        return super.m_7933_(key, scan, mods);
    }
}
