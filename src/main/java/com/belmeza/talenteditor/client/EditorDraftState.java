package com.belmeza.talenteditor.client;

import java.util.Objects;

/** Local draft lifecycle and the single network request allowed to mutate it. */
final class EditorDraftState {
    private String saved;
    private String submitted;
    /**
     * 0 means no request is pending, which is why begin rejects 0.
     */
    private long request;

    void initialize(String snapshot) { if (saved == null) saved = snapshot; }
    /**
     * Never dirty before the first initialize.
     */
    boolean dirty(String snapshot) { return saved != null && !Objects.equals(saved, snapshot); }
    boolean pending() { return request != 0L; }

    void begin(long id, String snapshot) {
        if (pending() || id == 0L) throw new IllegalStateException("A submission is already pending");
        request = id;
        submitted = snapshot;
    }

    /** Returns false for a stale or unknown request id. */
    boolean complete(long id, boolean committed) {
        if (!pending() || request != id) return false;
        // Only a committed result moves the baseline to the submitted snapshot.
        if (committed) saved = submitted;
        request = 0L;
        submitted = null;
        return true;
    }

    void saved(String snapshot) { saved = snapshot; }
}
