/*
 * Computes pixel positions for a talent graph drawn as columns of fixed-size nodes. arrange turns
 * each summary's acquire and synthesis talents into edges from the required talent to the talent
 * that needs it. It then splits the graph into groups joined by edges in either direction and
 * hands each group to arrangeComponent. That method stacks the group below the previous one and
 * writes into one shared positions map. A talent's column comes from the longest prerequisite
 * chain above it, and rows are ordered so talents sit near their parents.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class TalentTreeLayout
{
    static final int NODE_WIDTH = 132;
    static final int NODE_HEIGHT = 54;
    private static final int COLUMN_GAP = 58;
    private static final int ROW_GAP = 28;
    private static final int COMPONENT_GAP = 64;

    private TalentTreeLayout()
    {
    }

    static Result arrange(List<EditorBootstrap.TalentSummary> summaries)
    {
        List<EditorBootstrap.TalentSummary> ordered = new ArrayList<>(summaries);
        // Sorting by id string first makes the group order, seed order and tie-breaks independent
        // of the caller's list order; if two summaries share an id, the later one replaces the
        // earlier in byId.
        ordered.sort(Comparator.comparing(summary -> summary.id().toString()));
        Map<ResourceLocation, EditorBootstrap.TalentSummary> byId = new LinkedHashMap<>();
        ordered.forEach(summary -> byId.put(summary.id(), summary));
        Map<ResourceLocation, LinkedHashSet<ResourceLocation>> outgoing = new HashMap<>();
        Map<ResourceLocation, LinkedHashSet<ResourceLocation>> incoming = new HashMap<>();
        byId.keySet().forEach(id -> {
            outgoing.put(id, new LinkedHashSet<>());
            incoming.put(id, new LinkedHashSet<>());
        });
        // Ids missing from the summaries and self references are dropped; a dependency named in
        // both lists yields one edge, because both lists go into one set and the outgoing set only
        // reports new targets.
        for (EditorBootstrap.TalentSummary target : ordered)
        {
            LinkedHashSet<ResourceLocation> dependencies = new LinkedHashSet<>(target.acquireTalents());
            dependencies.addAll(target.synthesisTalents());
            for (ResourceLocation source : dependencies)
            {
                if (!byId.containsKey(source) || source.equals(target.id()))
                {
                    continue;
                }
                if (outgoing.get(source).add(target.id()))
                {
                    incoming.get(target.id()).add(source);
                }
            }
        }
        Map<ResourceLocation, Position> positions = new LinkedHashMap<>();
        Set<ResourceLocation> unassigned = new LinkedHashSet<>(byId.keySet());
        int width = NODE_WIDTH;
        int height = 0;
        // Each pass collects one weakly connected group with a breadth-first walk over both edge
        // directions, starting from the first unassigned id in sorted order; remove returning
        // false means the id was already taken, which filters the repeats the walk enqueues.
        while (!unassigned.isEmpty())
        {
            ResourceLocation seed = unassigned.iterator().next();
            Set<ResourceLocation> component = new LinkedHashSet<>();
            Deque<ResourceLocation> pending = new ArrayDeque<>();
            pending.add(seed);
            while (!pending.isEmpty())
            {
                ResourceLocation current = pending.removeFirst();
                if (!unassigned.remove(current))
                {
                    continue;
                }
                component.add(current);
                outgoing.get(current).forEach(pending::addLast);
                incoming.get(current).forEach(pending::addLast);
            }
            ComponentSize size = arrangeComponent(component, byId, outgoing, incoming, positions, height);
            width = Math.max(width, size.width());
            // height moves past each group plus COMPONENT_GAP, so groups 54 and 136 tall reach
            // 318, and dropping the trailing gap gives 254; with no summaries it stays 0 and
            // NODE_HEIGHT is returned instead, while width never drops below NODE_WIDTH.
            height += size.height() + COMPONENT_GAP;
        }
        return new Result(positions, width, Math.max(NODE_HEIGHT, height - COMPONENT_GAP));
    }

    /**
     * Lays out one group starting at y offset top and returns its extent in pixels; a talent's
     * depth is the longest edge path to it from a talent with no prerequisites in the group.
     */
    private static ComponentSize arrangeComponent(Set<ResourceLocation> ids, Map<ResourceLocation, EditorBootstrap.TalentSummary> byId, Map<ResourceLocation, LinkedHashSet<ResourceLocation>> outgoing, Map<ResourceLocation, LinkedHashSet<ResourceLocation>> incoming, Map<ResourceLocation, Position> positions, int top)
    {
        Map<ResourceLocation, Integer> inDegree = new HashMap<>();
        Map<ResourceLocation, Integer> depths = new HashMap<>();
        ids.forEach(id -> {
            inDegree.put(id, incoming.get(id).size());
            depths.put(id, 0);
        });
        Deque<ResourceLocation> queue = new ArrayDeque<>();
        ids.stream().filter(id -> inDegree.get(id) == 0).forEach(queue::addLast);
        Set<ResourceLocation> visited = new LinkedHashSet<>();
        while (!queue.isEmpty())
        {
            ResourceLocation current = queue.removeFirst();
            if (!visited.add(current))
            {
                continue;
            }
            // Children are visited in id order; each one's depth is raised to at least its
            // parent's plus one, and it is queued once its last incoming edge is consumed, so it
            // lands one column right of its deepest prerequisite.
            outgoing.get(current).stream()
                    .sorted(Comparator.comparing(ResourceLocation::toString))
                    .forEach(target -> {
                        depths.put(target, Math.max(depths.get(target), depths.get(current) + 1));
                        if (inDegree.compute(target, (id, value) -> value - 1) == 0)
                        {
                            queue.addLast(target);
                        }
                    });
        }
        // Talents caught in a cycle never reach in-degree zero; they share one column after all others.
        int cyclicDepth = visited.stream().mapToInt(depths::get).max().orElse(-1) + 1;
        // This also covers talents fed by a cycle, which never reach in-degree zero either; when
        // no talent was visited at all, the fallback of -1 makes cyclicDepth 0 and the whole group
        // shares the first column.
        ids.stream().filter(id -> !visited.contains(id)).forEach(id -> depths.put(id, cyclicDepth));
        Map<Integer, List<ResourceLocation>> columns = new HashMap<>();
        ids.forEach(id -> columns.computeIfAbsent(depths.get(id), ignored -> new ArrayList<>()).add(id));
        Comparator<ResourceLocation> byName = Comparator.<ResourceLocation, String>comparing(id -> byId.get(id).name(), String.CASE_INSENSITIVE_ORDER).thenComparing(ResourceLocation::toString);
        Map<ResourceLocation, Integer> rows = new HashMap<>();
        int maxColumn = columns.keySet().stream().mapToInt(Integer::intValue).max().orElse(0);
        int maxRows = 1;
        for (int column = 0; column <= maxColumn; column++)
        {
            List<ResourceLocation> columnIds = columns.get(column);
            if (columnIds == null)
            {
                continue;
            }
            // Columns are filled left to right, so every parent in an earlier column already has a
            // row; a talent sorts by the mean row of those parents, for example 1.5 for parents in
            // rows 0 and 3, while talents with no such parent get Double.MAX_VALUE and go last,
            // with ties broken by case-insensitive name and then id.
            columnIds.sort(Comparator.<ResourceLocation>comparingDouble(id -> incoming.get(id).stream().filter(parent -> depths.get(parent) < depths.get(id) && rows.containsKey(parent)).mapToInt(rows::get).average().orElse(Double.MAX_VALUE)).thenComparing(byName));
            maxRows = Math.max(maxRows, columnIds.size());
            for (int row = 0; row < columnIds.size(); row++)
            {
                ResourceLocation id = columnIds.get(row);
                rows.put(id, row);
                // Column spacing is 190 pixels and row spacing 82, so column 2, row 1 lands at x
                // 380 and y top + 82; the depth field records the column index.
                positions.put(id, new Position(column * (NODE_WIDTH + COLUMN_GAP), top + row * (NODE_HEIGHT + ROW_GAP), column, row));
            }
        }
        // Three columns with at most two rows give a width of 2 * 190 + 132 = 512 and a height of
        // 82 + 54 = 136; maxRows starts at 1 so a group is always at least one node tall.
        return new ComponentSize(maxColumn * (NODE_WIDTH + COLUMN_GAP) + NODE_WIDTH, (maxRows - 1) * (NODE_HEIGHT + ROW_GAP) + NODE_HEIGHT);
    }

    private record ComponentSize(int width, int height)
    {
    }

    record Position(int x, int y, int depth, int row)
    {
    }

    record Result(Map<ResourceLocation, Position> positions, int width, int height)
    {
        Result
        {
            // Map.copyOf yields an unmodifiable map with unspecified iteration order, so the
            // sorted insertion order is not kept and positions are read by id; it also rejects
            // null keys and values.
            positions = Map.copyOf(positions);
        }
    }
}
