/*
 * Keeps one session's activity entries by id in insertion order, with a selected entry and the
 * highest revision seen per id. Every change must name the current session and carry a higher
 * revision than the one stored, so stale or replayed updates are rejected; removals record their
 * revision too, so an older put cannot bring an entry back. Entries with ids outside 0..1023 are
 * refreshed in numbered scans: scopeBegin, then putScoped per entry, then scopeEnd drops scoped
 * entries not seen in that scan. reset starts a new session and clears all state.
 */
package com.zalvator.game.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public final class HypeActivityStore {
    /**
     * state must be 0..2, and valid allows at most one step with state 1 per entry.
     */
    public static final class Step {
        public final String text;
        public final int state;

        public Step(String text, int state) {
            this.text = text;
            this.state = state;
        }
    }

    /**
     * Steps are copied into an unmodifiable list, so later changes to the caller's list do not
     * show; a null steps list throws NullPointerException in the constructor, before valid runs.
     */
    public static final class Entry {
        public final int id;
        public final int revision;
        public final String title;
        public final String instruction;
        public final int done;
        public final int total;
        public final String status;
        public final List<Step> steps;

        public Entry(int id, int revision, String title, String instruction,
                     int done, int total, String status, List<Step> steps) {
            this.id = id;
            this.revision = revision;
            this.title = title;
            this.instruction = instruction;
            this.done = done;
            this.total = total;
            this.status = status;
            this.steps = Collections.unmodifiableList(new ArrayList<>(steps));
        }
    }

    public static final int LIMIT = 512;
    public static final int MAX_STEPS = 16;

    private String session = "";
    private final LinkedHashMap<Integer, Entry> entries = new LinkedHashMap<>();
    /**
     * Kept after an entry is removed, so that id still rejects revisions at or below the last one
     * recorded.
     */
    private final HashMap<Integer, Integer> revisions = new HashMap<>();
    private Integer selected;
    /**
     * Last scan number started; each new scan must be higher, and reset sets it back to 0.
     */
    private int scopeScan;
    private boolean scopeOpen;
    /**
     * Ids whose scoped put succeeded during the open scan.
     */
    private final HashSet<Integer> scopeSeen = new HashSet<>();

    public boolean reset(String value) {
        // Null, empty or over-64-character values are rejected and leave the current state
        // untouched.
        if (value == null || value.isEmpty() || value.length() > 64) return false;
        session = value;
        entries.clear();
        revisions.clear();
        selected = null;
        scopeScan = 0;
        scopeOpen = false;
        scopeSeen.clear();
        return true;
    }

    public String session() {
        return session;
    }

    public static boolean valid(Entry entry) {
        // Ids 512..1023 and Integer.MIN_VALUE are never valid; status must be one of the four
        // listed strings and the title non-blank, at most 96 characters.
        if (entry == null || entry.id == Integer.MIN_VALUE ||
                entry.id >= 512 && entry.id < 1024 || entry.revision < 1 ||
                entry.title == null || entry.title.trim().isEmpty() ||
                entry.title.length() > 96 || entry.instruction == null ||
                entry.instruction.length() > 240 || entry.done < 0 ||
                entry.total < 0 || entry.total > 2_000_000_000 ||
                entry.done > entry.total || entry.steps == null ||
                entry.steps.isEmpty() ||
                entry.steps.size() > MAX_STEPS ||
                !("active".equals(entry.status) || "paused".equals(entry.status) ||
                        "complete".equals(entry.status) || "pending".equals(entry.status))) {
            return false;
        }
        int active = 0;
        for (Step step : entry.steps) {
            if (step == null || step.text == null || step.text.trim().isEmpty() ||
                    step.text.length() > 160 || step.state < 0 || step.state > 2) {
                return false;
            }
            if (step.state == 1) active++;
        }
        // e.g. step states 2,1,0 pass, while 1,0,1 fail.
        return active <= 1;
    }

    public boolean put(String session, Entry entry) {
        // e.g. with revision 3 stored for an id, revision 3 is rejected and 4 accepted; an unseen
        // id counts as 0.
        if (!this.session.equals(session) || !valid(entry) ||
                entry.revision <= revisions.getOrDefault(entry.id, 0)) {
            return false;
        }
        // Replacing an existing id keeps its original position, since LinkedHashMap keeps
        // insertion order on re-put.
        entries.put(entry.id, entry);
        revisions.put(entry.id, entry.revision);
        // The first entry stored becomes the selection; later puts never change it.
        if (selected == null) selected = entry.id;
        return true;
    }

    public boolean remove(String session, int id, int revision) {
        if (!this.session.equals(session) || id == Integer.MIN_VALUE ||
                id >= 512 && id < 1024 || revision <= revisions.getOrDefault(id, 0)) {
            return false;
        }
        // Recorded even when no entry has that id, so a later put of that id needs a higher
        // revision.
        revisions.put(id, revision);
        Entry removed = entries.remove(id);
        if (Objects.equals(selected, id)) {
            // Falls back to the oldest remaining entry in insertion order.
            selected = entries.isEmpty() ? null : entries.keySet().iterator().next();
        }
        return removed != null;
    }

    // Cada scan é monotônico; pacotes de um scan já fechado são rejeitados.
    public boolean scopeBegin(String session, int scan) {
        // Starting a scan while another is still open just replaces it and clears the seen set.
        if (!this.session.equals(session) || scan <= scopeScan) return false;
        scopeScan = scan;
        scopeOpen = true;
        scopeSeen.clear();
        return true;
    }

    // Tarefas escopadas usam IDs fora de 0..1023.
    public boolean putScoped(String session, int scan, Entry entry) {
        // The session is checked inside put.
        if (!scopeOpen || scan != scopeScan || entry == null ||
                entry.id >= 0 && entry.id < 1024) return false;
        if (!put(session, entry)) return false;
        // Only successful puts count as seen, so an entry whose update was rejected as stale is
        // dropped at scopeEnd.
        scopeSeen.add(entry.id);
        return true;
    }

    public boolean scopeEnd(String session, int scan) {
        if (!this.session.equals(session) || !scopeOpen || scan != scopeScan) return false;
        scopeOpen = false;
        boolean changed = false;
        // Iterates a copy of the keys, because removing from entries during iteration of its own
        // key set would throw ConcurrentModificationException.
        for (Integer id : new ArrayList<>(entries.keySet())) {
            if (id >= 0 && id < 1024) continue; // IDs 0..1023 não são escopados
            if (scopeSeen.contains(id)) continue;
            entries.remove(id);
            // Dropped ids keep the higher of their stored revision and the scan number; e.g.
            // dropped at scan 5 with revision 3 stored, a put with revision 5 is rejected and 6
            // accepted.
            revisions.put(id, Math.max(revisions.getOrDefault(id, 0), scan));
            changed = true;
        }
        // Se a seleção foi removida, passa para a primeira tarefa restante.
        if (selected != null && !entries.containsKey(selected)) {
            selected = entries.isEmpty() ? null : entries.keySet().iterator().next();
        }
        // True only when at least one scoped entry was dropped.
        return changed;
    }

    /**
     * Only ids currently held can be selected; the choice lasts until that entry is removed.
     */
    public boolean select(int id) {
        if (!entries.containsKey(id)) return false;
        selected = id;
        return true;
    }

    public Entry selected() {
        return selected == null ? null : entries.get(selected);
    }

    public List<Entry> all() {
        // Snapshot in insertion order; later changes to the store do not show in it.
        return Collections.unmodifiableList(new ArrayList<>(entries.values()));
    }

    public int size() {
        return entries.size();
    }
}
