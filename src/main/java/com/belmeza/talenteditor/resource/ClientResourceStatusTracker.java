/*
 * Keeps one resource report per player UUID, with every public method synchronized on the tracker.
 * begin stores a PENDING report for a revision and content hash. accept replaces that report only
 * when the client's revision and hash match, classifying the statuses as READY, MISSING or
 * INCOMPLETE. remove drops the report, and snapshot lists the reports by name and then by UUID.
 */
package com.belmeza.talenteditor.resource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ClientResourceStatusTracker {
    /**
     * Caps the missingEntries kept per report; the counts in Report are not capped.
     */
    private static final int MAX_RETAINED_MISSING = 64;
    private final Map<UUID, Report> reports = new LinkedHashMap<>();

    public synchronized void begin(UUID player, String playerName, long revision, String hash,
            List<ClientResourceRequirement> expected, boolean catalogTruncated) {
        // Before any answer, every expected entry counts as missing, and the first 64 are kept in
        // the given order, not sorted.
        reports.put(player, new Report(player, playerName, revision, hash, State.PENDING, expected.size(),
                0, expected.size(), 0, 0, catalogTruncated,
                expected.stream().limit(MAX_RETAINED_MISSING).toList(), List.of()));
    }

    public synchronized boolean accept(UUID player, long revision, String hash,
            List<ClientResourceStatus> statuses, List<ClientResourceRequirement> expectedEntries) {
        Report previous = reports.get(player);
        // Answers for an unknown player or a stale revision or hash are refused with false and
        // leave the stored report unchanged.
        if (previous == null || previous.revision() != revision || !previous.contentHash().equals(hash)) {
            return false;
        }
        Set<ClientResourceRequirement> expected = new HashSet<>(expectedEntries);
        LinkedHashMap<ClientResourceRequirement, ClientResourceStatus> uniqueStatuses = new LinkedHashMap<>();
        int duplicates = 0;
        for (ClientResourceStatus status : statuses) {
            // The first status per requirement wins; later ones only raise duplicates.
            if (uniqueStatuses.putIfAbsent(status.requirement(), status) != null) {
                duplicates++;
            }
        }
        int unexpected = (int) uniqueStatuses.keySet().stream()
                .filter(requirement -> !expected.contains(requirement))
                .count();
        var missing = new ArrayList<ClientResourceRequirement>();
        int available = 0;
        int hashed = 0;
        for (ClientResourceRequirement requirement : expected) {
            ClientResourceStatus status = uniqueStatuses.get(requirement);
            if (status == null || !status.available()) {
                // Every missing entry is collected here. The retained 64 are cut after sorting.
                // missingCount still counts every missing entry.
                missing.add(requirement);
                continue;
            }
            available++;
            if (!status.sha256().isEmpty()) {
                hashed++;
            }
        }
        // The expected set is a HashSet, so this sort is what makes the retained missing entries
        // stable between calls.
        missing.sort(Comparator.comparing((ClientResourceRequirement value) -> value.kind().ordinal())
                .thenComparing(value -> value.id().toString()));
        if (missing.size() > MAX_RETAINED_MISSING) {
            missing.subList(MAX_RETAINED_MISSING, missing.size()).clear();
        }
        int missingCount = Math.max(0, expected.size() - available);
        // Any duplicate, unexpected or absent answer makes the report INCOMPLETE before missing
        // resources are considered. For example, 3 expected with answers for only 2, both
        // available, gives INCOMPLETE with missing=1, while 3 answers with one unavailable gives
        // MISSING.
        State state = duplicates > 0 || unexpected > 0 || uniqueStatuses.size() != expected.size() ? State.INCOMPLETE
                : missingCount > 0 ? State.MISSING : State.READY;
        // Name, revision, hash and truncation flag carry over from begin, while required is taken
        // from expectedEntries here.
        reports.put(player, new Report(player, previous.playerName(), previous.revision(), previous.contentHash(),
                state, expected.size(), available, missingCount, unexpected, hashed,
                previous.catalogTruncated(), missing, List.copyOf(uniqueStatuses.values())));
        return true;
    }

    public synchronized void remove(UUID player) {
        reports.remove(player);
    }

    public synchronized List<Report> snapshot() {
        return reports.values().stream()
                .sorted(Comparator.comparing(Report::playerName).thenComparing(Report::player))
                .toList();
    }

    public enum State { PENDING, READY, MISSING, INCOMPLETE }

    public record Report(UUID player, String playerName, long revision, String contentHash, State state,
            int required, int available, int missing, int unexpected, int hashed, boolean catalogTruncated,
            List<ClientResourceRequirement> missingEntries, List<ClientResourceStatus> statuses) {
        public Report {
            missingEntries = List.copyOf(missingEntries);
            statuses = List.copyOf(statuses);
        }
    }
}
