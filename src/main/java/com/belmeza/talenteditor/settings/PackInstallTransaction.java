/*
 * Keeps a record of file replacements so they can be undone. Each replace prepares the target,
 * backs it up, records the target and backup pair, then installs the source. rollback restores the
 * recorded pairs in reverse order. All file work goes through the Files interface.
 */
package com.belmeza.talenteditor.settings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;

final class PackInstallTransaction {
    private final Files files;
    private final ArrayList<Replacement> replacements = new ArrayList<>();

    PackInstallTransaction(Files files) {
        this.files = files;
    }

    Path replace(Path source, Path target) throws IOException {
        files.prepare(target);
        Path backup = files.backup(target);
        // The pair is recorded before install, so a failing install still has its backup restored
        // by rollback.
        replacements.add(new Replacement(target, backup));
        files.install(source, target);
        return backup;
    }

    /**
     * Restores the newest replacement first. Each successful restore removes its entry; a failed
     * one stays in the list and is attached to failure as a suppressed exception, so a later call
     * retries only those. Returns false if any restore failed.
     */
    boolean rollback(Throwable failure) {
        boolean restored = true;
        for (int index = replacements.size() - 1; index >= 0; --index) {
            Replacement replacement = replacements.get(index);
            try {
                files.restore(replacement.target(), replacement.backup());
                replacements.remove(index);
            } catch (IOException | RuntimeException rollbackFailure) {
                failure.addSuppressed(rollbackFailure);
                restored = false;
            }
        }
        return restored;
    }

    interface Files {
        void prepare(Path target) throws IOException;

        Path backup(Path target) throws IOException;

        void install(Path source, Path target) throws IOException;

        void restore(Path target, Path backup) throws IOException;
    }

    private record Replacement(Path target, Path backup) {
    }
}
