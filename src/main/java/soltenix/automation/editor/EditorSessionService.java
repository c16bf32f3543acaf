/*
 * Runs browser editor sessions for automations on top of a revision store. Opening a session takes
 * a lease, loads a draft into a scratch workspace with an edit engine, and caches the session.
 * Each later request passes `require`, then a mutation (command, undo, redo, save, rebase,
 * discard) that first passes the `writableSession` gate. Every mutation is mirrored back into the
 * draft, and if mirroring fails the engine is rolled back so memory and draft agree. Shared state
 * lives in the `sessions`, `acknowledged`, `ended` and `analyses` maps, which public methods
 * change while synchronized on the service. Closed, expired, evicted and discarded sessions give
 * their lease back and delete their scratch directory.
 */
package soltenix.automation.editor;

import soltenix.automation.document.DocumentException;
import soltenix.automation.document.ExternalDraftApproval;
import soltenix.automation.document.RevisionStore;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.workbench.core.edit.TemplateEditSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Editor behavior above the retained-revision document store. */
public class EditorSessionService implements AutoCloseable {
    /** Optional per-thread id source; random UUIDs are used when none is set. */
    protected static final ThreadLocal<Supplier<String>> recordingIds = new ThreadLocal<>();

    /**
     * Session ids, scratch directory suffixes and the request ids passed to the store all come
     * from here. A thread that installs a supplier gets predictable ids; otherwise each call
     * yields a fresh random UUID. `prepare` takes the first eight characters outside its try
     * block, so a supplied id shorter than eight characters fails there with a string index error
     * instead of an EditorException.
     */
    private static String nextId() {
        Supplier<String> source = recordingIds.get();
        return source == null ? UUID.randomUUID().toString() : source.get();
    }

    /**
     * Per-thread clock override read by `now()`. When none is set, `now()` uses the system UTC
     * clock, which feeds `lastActive` and the idle-eviction threshold.
     */
    protected static final ThreadLocal<Clock> recordingClock = new ThreadLocal<>();

    private static Clock clock() {
        Clock value = recordingClock.get();
        return value == null ? Clock.systemUTC() : value;
    }

    /** Edit session id under which the editor's own draft is kept. */
    public static final String DEFAULT_DRAFT_SESSION = "legacy-editor";

    public static final String PAGE_CLIENT = "workbench-page";

    /** Validates a browser window identity. */
    public static String clientId(String value) {
        // Accepts 8 to 100 characters drawn only from ASCII letters, digits, underscore and
        // hyphen. For example, "win_1234" passes, while "abc" (too short) or a value containing a
        // dot gets 400 INVALID_EDITOR_CLIENT, as does null.
        if (value == null || !CLIENT_ID.matcher(value).matches()) {
            throw new EditorException(400, "INVALID_EDITOR_CLIENT", "A window identity is required.");
        }
        return value;
    }

    /** Validates a stable browser operation identifier. */
    public static String requestId(String value) {
        // Uses a wider alphabet than window ids (dot and colon are also allowed) and a length of 8
        // to 120. Command, save, rebase and discard request ids all pass through here, so replay
        // lookups are only keyed on strings that have been checked.
        if (value == null || !REQUEST_ID.matcher(value).matches()) {
            throw new EditorException(400, "INVALID_REQUEST", "A request id is required.");
        }
        return value;
    }

    private static final Pattern CLIENT_ID = Pattern.compile("[A-Za-z0-9_-]{8,100}");
    private static final Pattern REQUEST_ID = Pattern.compile("[A-Za-z0-9_.:-]{8,120}");
    /**
     * One bound serves two maps: the per-session command receipts and the `ended` map of discarded
     * sessions. Each keeps at most 64 entries and drops the oldest inserted entry when a 65th
     * arrives.
     */
    private static final int RECEIPTS = 64;
    /**
     * A single `commands` call may carry at most 200 patches; an empty or larger batch is rejected
     * before any patch is applied.
     */
    private static final int MAX_BATCH = 200;

    /** Browser-neutral editor failure. */
    public static final class EditorException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * Carries an HTTP-style status (400, 403, 404, 409, 410 or 503 in this class) alongside a
         * stable machine code, so browser handlers can branch on `code` instead of on the message
         * text.
         */
        public final int status;
        public final String code;
        /**
         * Optional structured payload such as `canTakeover` or a conflict list. It is transient,
         * so Java serialization of the exception does not carry it.
         */
        public final transient JSONObject details;

        public EditorException(int status, String code, String message) {
            this(status, code, message, null);
        }

        public EditorException(int status, String code, String message, JSONObject details) {
            super(message);
            this.status = status;
            this.code = code;
            this.details = details;
        }
    }

    /** Host runtime operations injected into the editor service. */
    public interface Host {
        /** Rejects the request when the host cannot accept writes. */
        void writable();

        /** Returns whether two host-neutral sessions have the same authenticated owner. */
        default boolean sameOwner(Object first, Object second) {
            // The default compares owners by reference, so two distinct owner objects for the same
            // user count as different owners unless the host overrides this. Every owner check in
            // this class goes through this method.
            return first == second;
        }

        /** Claims a handoff for the given draft. */
        JSONObject acquireHandoff(Object owner, String draftId, String editorHandoffRef);

        /** Releases a handoff claimed by {@link #acquireHandoff}. */
        default void releaseHandoff(Object owner, String editorHandoffRef) {}
    }

    private final RevisionStore documents;
    private final ExternalDraftApproval externalDrafts;
    private final Host host;
    /**
     * The four-argument constructor passes `EditorLease.NONE` here, so a service built without a
     * lease source still calls the same lease methods everywhere.
     */
    private final EditorLease leases;
    private final ScratchWorkspace scratch;

    /** One editor session bound to a draft and its scratch copy. */
    public static final class Session {
        /**
         * `id` is the key in the `sessions` map and is what the browser sends back to `require`.
         */
        public final String id;
        public final String automationId;
        public final String workspaceId;
        final Object owner;
        String locale;
        /**
         * Null means the window closed the session with `close` while the session and its draft
         * stay cached. `lastClientId` remembers that window, so `require` lets only that window
         * take the lease again.
         */
        String clientId;
        String lastClientId;
        long lastActive;
        public String draftId;
        public String origin;
        /**
         * Must equal the draft's `writerEpoch` in the store. `state` marks the session lost when
         * they differ, and `mirror`, `save` and `discard` pass this value to the store with each
         * write.
         */
        long writerEpoch;
        EditorLease.Token lease;
        ScratchWorkspace.Handle directory;
        /**
         * Original file bytes loaded into the scratch directory. `workingFiles` overlays the
         * engine's changed contents on a copy of this map, so the map itself is not modified by
         * edits.
         */
        Map<String, byte[]> base;
        TemplateEditSession engine;
        public boolean lockLost;
        /**
         * Set by `reloadOrFreeze` or `reloadAfterSave` when the draft could not be reloaded. While
         * it is set, `writableSession` rejects every mutation with 503; only `install` clears it.
         */
        boolean frozen;
        boolean resumed;
        /**
         * Baseline state reported by the external draft approval for automations whose source is
         * "external", and null for all other sources.
         */
        String externalBaseline;
        JSONObject externalPreview;
        /**
         * Draft revision the stored external preview was made against. `save` compares it with the
         * current draft revision, so any edit or mirror after the preview forces a new review; -1
         * means no preview.
         */
        long externalPreviewRevision = -1;
        JSONObject lastSave;
        String lastSaveRequestId;
        JSONObject lastRebase;
        String lastRebaseRequestId;
        /**
         * The access-order flag is false, so eviction follows insertion order: the 65th distinct
         * command id pushes out the first. A retry of an evicted id is then executed as a new
         * command instead of being replayed.
         */
        final Map<String, JSONObject> receipts = new LinkedHashMap<>(16, 0.75f, false) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) {
                return size() > RECEIPTS;
            }
        };
        /**
         * Stack of engine patch counts, one entry per accepted command batch or redo. `undo` uses
         * the top entry to undo a whole batch as one step; for example, a batch of three patches
         * pushes 3.
         */
        final Deque<Integer> groups = new ArrayDeque<>();
        /**
         * Each entry holds the patches removed by one undo step, in the order the engine reported
         * them. A new command clears this stack, so redo only follows directly after undo.
         */
        final Deque<List<JSONObject>> redo = new ArrayDeque<>();

        Session(String id, Object owner, String clientId, String automationId, String workspaceId, String locale) {
            this.id = id;
            this.owner = owner;
            this.clientId = clientId;
            this.lastClientId = clientId;
            this.automationId = automationId;
            this.workspaceId = workspaceId;
            this.locale = locale;
        }
    }

    /**
     * Keyed by session id. Insertion order matters: `openLocked` keeps the last matching session
     * for an automation, and `forAutomation` returns the first one for the owner.
     */
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /** Head revision against which each draft's choice was acknowledged. */
    private final Map<String, String> acknowledged = new HashMap<>();
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is thirty minutes. Only closed sessions (those with a
     * null `clientId`) are measured against it.
     */
    public static final long IDLE_MILLIS = 30L * 60L * 1000L;

    private long now() {
        return clock().millis();
    }
    /**
     * Remembers who discarded a session and what the discard returned. A later `require` by the
     * same owner then gets 410 with that response instead of a plain 404.
     */
    private static final class Ended {
        final Object owner;
        final JSONObject response;

        Ended(Object owner, JSONObject response) {
            this.owner = owner;
            this.response = response;
        }
    }

    private final Map<String, Ended> ended = new LinkedHashMap<String, Ended>(16, 0.75f, false) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Ended> eldest) {
            return size() > RECEIPTS;
        }
    };
    /**
     * The access-order flag is true, so this acts as a least-recently-used cache. A hit in
     * `revisionSnapshot` refreshes the entry, and the 17th distinct key evicts the entry read
     * longest ago.
     */
    private final Map<String, JSONObject> analyses = new LinkedHashMap<String, JSONObject>(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) {
            return size() > 16;
        }
    };

    /**
     * Holds a freshly loaded scratch directory, its base files and its engine before they are
     * installed on a session. A failed load therefore leaves the session's current engine and
     * directory as they were.
     */
    private static final class Prepared {
        final ScratchWorkspace.Handle directory;
        final Map<String, byte[]> base;
        final TemplateEditSession engine;

        Prepared(ScratchWorkspace.Handle directory, Map<String, byte[]> base, TemplateEditSession engine) {
            this.directory = directory;
            this.base = base;
            this.engine = engine;
        }
    }

    public EditorSessionService(
        RevisionStore documents, ExternalDraftApproval externalDrafts, ScratchWorkspace scratch,
        Host host
    ) {
        this(documents, externalDrafts, scratch, host, EditorLease.NONE);
    }

    public EditorSessionService(
        RevisionStore documents, ExternalDraftApproval externalDrafts, ScratchWorkspace scratch,
        Host host, EditorLease leases
    ) {
        this.documents = documents;
        this.externalDrafts = externalDrafts;
        this.scratch = scratch;
        this.host = host;
        this.leases = leases;
    }

    /** Returns the current visible automation for a registered workspace. */
    public JSONObject automation(String workspaceId, String automationId) {
        // The workspace check comes first, so an unregistered workspace gets 403 before the store
        // is asked for the automation.
        requireWorkspace(workspaceId);
        JSONObject automation;
        // A store lookup failure is logged and turned into 404 APPLICATION_NOT_FOUND with the
        // original exception attached as the cause. Other runtime failures pass through unchanged.
        try {
            automation = documents.automation(automationId);
        } catch (DocumentException missing) {
            Logger.getLogger("EditorSessionService")
                .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(missing));
            throw FailureDiagnostics.caused(new EditorException(
                404,
                "APPLICATION_NOT_FOUND",
                "Automation not found."
            ), missing);
        }
        // A known automation opened through the wrong workspace gets 403 instead of its contents.
        // A missing `workspaceId` field reads as an empty string and also fails this check.
        if (!workspaceId.equals(automation.optString("workspaceId"))) {
            throw new EditorException(403, "FORBIDDEN", "The automation does not belong to this workspace.");
        }
        return automation;
    }

    /** Ensures a browser's active workspace is registered before it reaches editor operations. */
    public void requireWorkspace(String workspaceId) {
        // The registered list is fetched on every call and scanned linearly. An entry without a
        // string `workspaceId` makes `getString` throw a JSONException instead of being skipped.
        JSONArray registered = documents.listWorkspaces();
        for (int i = 0; i < registered.length(); i++) {
            if (registered.getJSONObject(i).getString("workspaceId").equals(workspaceId)) {
                return;
            }
        }
        throw new EditorException(403, "FORBIDDEN", "This workspace is not registered.");
    }

    /** Returns the authenticated owner's cached editor session for an automation. */
    public synchronized Session forAutomation(Object owner, String automationId) {
        // Returns the first match in insertion order, or null. Lease, lock and frozen state are
        // not checked here; `holdingClient` does that.
        for (Session session : sessions.values()) {
            if (host.sameOwner(session.owner, owner) && session.automationId.equals(automationId)) {
                return session;
            }
        }
        return null;
    }

    /** Returns the client holding this live session, or null when it holds nothing. */
    public synchronized String holdingClient(Session session) {
        // Returns null in each of these cases: the object is no longer the one cached under its
        // id, the lock is lost, the session is frozen, the window has closed it, or the lease no
        // longer validates.
        return session == null || sessions.get(session.id) != session || session.lockLost || session.frozen
            || session.clientId == null || !leases.valid(session.lease) ? null : session.clientId;
    }

    /** Opens an editor session under a lease, claiming a handoff first when requested. */
    public Session open(Object owner, String clientId, String workspaceId, String automationId, String locale,
        JSONObject request) throws IOException {
        // A null request body is treated as an empty one, whose kind defaults to "current".
        JSONObject open = request == null ? new JSONObject() : request;
        // The "current" and "retained" kinds skip the handoff. Both reach `openLocked`, which
        // rejects any other kind with 400.
        if (!"handoff".equals(open.optString("kind", "current"))) {
            return leasedOpen(owner, clientId, workspaceId, automationId, locale, open, null);
        }
        String draftId = required(open, "draftId");
        String ref = required(open, "editorHandoffRef");
        // The handoff is claimed before the lease. If anything in the lease or open step fails,
        // the claim is released and the original failure is rethrown, so a failed open does not
        // keep the handoff.
        JSONObject granted = host.acquireHandoff(owner, draftId, ref);
        try {
            return leasedOpen(owner, clientId, workspaceId, automationId, locale, open, granted);
        } catch (IOException | RuntimeException failure) {
            host.releaseHandoff(owner, ref);
            throw failure;
        }
    }

    private Session leasedOpen(Object owner, String clientId, String workspaceId, String automationId,
            String locale, JSONObject open, JSONObject handoff) throws IOException {
        // The lease is acquired before the monitor is taken, with the request's `takeover` flag. A
        // lease that cannot be granted fails the open before any cached session is touched.
        EditorLease.Token lease = leases.acquire(owner, workspaceId, automationId, clientId,
            open.optBoolean("takeover", false));
        Session opened = null;
        try (EditorLease.Scope ignored = leases.enter(lease)) {
            synchronized (this) {
                // Cached sessions for this automation whose lease the new lease does not continue
                // are dropped: marked lost, removed and their scratch deleted. A holder of the
                // older lease then sees `lockLost` on its next request.
                for (Session cached : new ArrayList<>(sessions.values())) {
                    if (cached.automationId.equals(automationId) && !leases.continues(cached.lease, lease)) {
                        forgetCached(cached);
                    }
                }
                // `opened` is only assigned once `openLocked` returns. A failure inside
                // `openLocked` therefore skips the forget step below and only aborts the lease,
                // while a failure in `bind` also forgets the new session.
                opened = openLocked(owner, clientId, workspaceId, automationId, locale, open, handoff);
                leases.bind(lease, opened.draftId);
                opened.lease = lease;
                return opened;
            }
        } catch (IOException | RuntimeException failure) {
            // Cleanup failures are logged and attached as suppressed exceptions, so the caller
            // still sees the failure that stopped the open.
            if (opened != null) {
                synchronized (this) {
                    try {
                        forgetCached(opened);
                    } catch (RuntimeException cleanup) {
                        Logger.getLogger("EditorSessionService").log(
                            Level.WARNING,
                            "Failure: {0}",
                            FailureDiagnostics.describe(cleanup)
                        );
                        if (cleanup != failure) {
                            failure.addSuppressed(cleanup);
                        }
                    }
                }
            }
            // The lease is aborted on every failure path, including after the session was
            // forgotten.
            try {
                leases.abort(lease);
            } catch (RuntimeException cleanup) {
                Logger.getLogger("EditorSessionService").log(
                    Level.WARNING,
                    "Failure: {0}",
                    FailureDiagnostics.describe(cleanup)
                );
                if (cleanup != failure) {
                    failure.addSuppressed(cleanup);
                }
            }
            throw failure;
        }
    }

    /**
     * Unlike `end`, this does not release the lease or touch the draft. It only marks the object
     * lost for anyone still holding it, removes it from the map and deletes its scratch directory.
     */
    private void forgetCached(Session session) {
        session.lockLost = true;
        sessions.remove(session.id);
        scratch.delete(session.directory);
    }

    private synchronized Session openLocked(
        Object owner, String clientId, String workspaceId, String automationId, String locale,
        JSONObject open, JSONObject handoff
    ) throws IOException {
        // Idle closed sessions are released first, so a stale cached session does not count as the
        // existing one below.
        evictIdle();
        String kind = open.optString("kind", "current");
        if (!Set.of("current", "handoff", "retained").contains(kind)) {
            throw new EditorException(400, "INVALID_REQUEST", "Unknown editor source.");
        }
        boolean takeover = open.optBoolean("takeover", false);
        JSONObject automation = automation(workspaceId, automationId);
        Session existing = null;
        // Picks the last cached session for this automation in insertion order, whatever its
        // owner.
        for (Session session : sessions.values()) {
            if (session.automationId.equals(automationId)) {
                existing = session;
            }
        }
        // A lost or frozen cached session is ended (lease released, removed, scratch deleted) and
        // opening continues as if none existed. Its draft stays in the store.
        if (existing != null && (existing.lockLost || existing.frozen)) {
            end(existing);
            existing = null;
        }
        boolean inherited = false;
        // A session closed by a different owner is released: its draft is discarded if unchanged,
        // otherwise kept. Its acknowledgement is removed so the new owner must make their own
        // choice, and `inherited` lets the new session report `resumed` when the kept draft has
        // changes.
        if (existing != null && existing.clientId == null && !host.sameOwner(existing.owner, owner)) {
            acknowledged.remove(existing.draftId);
            release(existing);
            existing = null;
            inherited = true;
        }
        // A live session of another owner blocks the open. `canTakeover` is false because
        // `takeover` only applies to the same owner's windows.
        if (existing != null && !host.sameOwner(existing.owner, owner)) {
            throw new EditorException(409, "EDIT_LOCKED",
                "This automation is open for editing in another window.",
                new JSONObject().put("canTakeover", false));
        }
        // Same owner but a different open window: without `takeover` the caller gets 409 with
        // `canTakeover` true. With `takeover`, the block below moves the session to the calling
        // window.
        if (existing != null && existing.clientId != null && !existing.clientId.equals(clientId)
                && !takeover) {
            throw new EditorException(409, "EDITOR_OPEN_ELSEWHERE",
                "This automation is open in another SolteNix window.",
                new JSONObject().put("canTakeover", true));
        }
        // The reused session keeps its id, draft and engine. Only the window, activity time,
        // locale and external baseline are refreshed.
        if (existing != null) {
            existing.clientId = clientId;
            existing.lastClientId = clientId;
            existing.lastActive = now();
            existing.locale = locale;
            if ("external".equals(automation.optString("source"))) {
                existing.externalBaseline = externalDrafts.baselineState(automationId);
            }
        }

        // For "current", an existing session is returned as it stands, even if it was opened
        // earlier on a retained or handoff draft.
        if ("current".equals(kind)) {
            if (existing != null) {
                return existing;
            }
            // The reusable default draft is read before `openDraft`, so `interrupted` reflects the
            // kept draft as it was found. It is true only when that draft was both interrupted and
            // changed.
            host.writable();
            String reusable = documents.reusableDraftId(automationId, DEFAULT_DRAFT_SESSION);
            boolean interrupted = false;
            if (reusable != null) {
                JSONObject kept = documents.draft(reusable);
                interrupted = kept.optBoolean("interrupted", false) && kept.optBoolean("changed", false);
            }
            JSONObject draft = documents.openDraft(automationId, DEFAULT_DRAFT_SESSION, true);
            // New sessions get the prefix "edit-", and `prepare` builds the scratch directory name
            // from this id.
            Session session = new Session("edit-" + nextId(), owner, clientId, automationId,
                workspaceId, locale);
            Prepared loaded = prepare(session,
                documents.readDraft(draft.getString("draftId"), draft.getLong("draftRevision")).files(),
                draft.getString("draftId"));
            install(session, loaded, documents.draft(draft.getString("draftId")), "current", automation);
            // `resumed` needs two things: the draft was interrupted or inherited, and it still has
            // changes after being opened. `choiceRequired` then asks the user to choose before any
            // edit is accepted.
            session.resumed = (interrupted || inherited)
                && documents.draft(session.draftId).optBoolean("changed", false);
            sessions.put(session.id, session);
            return session;
        }

        // The handoff and retained kinds both need writability and an explicit `draftId`.
        host.writable();
        String draftId = required(open, "draftId");
        // For a handoff, ownership is checked against the grant returned by the host, not against
        // the store's copy of the draft.
        if ("handoff".equals(kind)) {
            if (handoff == null || !automationId.equals(handoff.optString("automationId"))) {
                throw new EditorException(403, "FORBIDDEN", "The handoff draft belongs to another automation.");
            }
        } else {
            // A retained draft must exist, belong to this automation, be open and not be a
            // conflict copy; anything else gets 404 EDITOR_DRAFT_NOT_FOUND.
            JSONObject target = draftOrNull(draftId);
            if (target == null || !automationId.equals(target.optString("automationId"))
                    || target.optBoolean("closed", false) || target.optBoolean("conflictCopy", false)) {
                throw new EditorException(404, "EDITOR_DRAFT_NOT_FOUND", "This draft is no longer available.");
            }
        }
        // Reusing the existing session keeps its id, so the browser's session id stays valid while
        // the draft underneath changes.
        Session session = existing != null ? existing
            : new Session("edit-" + nextId(), owner, clientId, automationId, workspaceId, locale);
        // The target draft is loaded into scratch before the current draft is set aside. A load
        // failure therefore leaves the editor's current draft untouched.
        JSONObject fresh = documents.draft(draftId);
        Prepared loaded = prepare(session,
            documents.readDraft(draftId, fresh.getLong("draftRevision")).files(),
            draftId);
        // The draft being replaced is either the session's own draft or, for a new session, the
        // reusable default draft. It is set aside only when it differs from the target.
        // If the store refuses either step, the scratch copy just prepared is deleted again.
        try {
            String current = existing != null ? existing.draftId
                : documents.reusableDraftId(automationId, DEFAULT_DRAFT_SESSION);
            if (current != null && !current.equals(draftId)) {
                setAside(current);
            }
            // The draft is re-read because setting aside may have changed store state. A target not
            // yet filed under the editor's default session id is rekeyed so that it becomes the
            // editor's draft.
            fresh = documents.draft(draftId);
            if (!DEFAULT_DRAFT_SESSION.equals(fresh.optString("editSessionId"))) {
                rekey(fresh, DEFAULT_DRAFT_SESSION);
            }
        } catch (IOException | RuntimeException failure) {
            scratch.delete(loaded.directory);
            throw failure;
        }
        // An explicit choice of draft counts as an acknowledgement at the current head, so a stale
        // base does not prompt again until the head moves.
        install(session, loaded, documents.draft(draftId), kind, automation);
        acknowledgeAt(draftId, automationId);
        session.resumed = false;
        sessions.put(session.id, session);
        return session;
    }

    /**
     * Only store DocumentExceptions become null, and they are logged. Any other failure propagates
     * to the caller.
     */
    private JSONObject draftOrNull(String draftId) {
        try {
            return documents.draft(draftId);
        } catch (DocumentException missing) {
            Logger.getLogger("EditorSessionService")
                .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(missing));
            return null;
        }
    }

    /**
     * A closed or missing draft needs nothing. An unchanged draft is discarded. A changed one is
     * moved under an "editor-retained-" session id, which `retainedDrafts` later reports as kind
     * "set-aside".
     */
    private void setAside(String draftId) throws IOException {
        JSONObject draft = draftOrNull(draftId);
        if (draft == null || draft.optBoolean("closed", false)) {
            return;
        }
        if (!draft.optBoolean("changed", false)) {
            documents.discardDraft(draftId, draft.getLong("draftRevision"),
                draft.getLong("writerEpoch"), "editor-close-" + nextId());
        } else {
            rekey(draft, "editor-retained-" + nextId());
        }
    }

    /**
     * The takeover is pinned to the draft's current revision and writer epoch. If the store
     * reports a retained copy, that copy is discarded while still open, so the takeover does not
     * leave an extra draft open behind it.
     */
    private void rekey(JSONObject draft, String editSessionId) throws IOException {
        JSONObject next = documents.takeoverDraft(draft.getString("draftId"), draft.getLong("draftRevision"),
            draft.getLong("writerEpoch"), editSessionId, "editor-rekey-" + nextId());
        String copy = next.optString("retainedDraftId", "");
        if (copy.isEmpty()) {
            return;
        }
        JSONObject retained = draftOrNull(copy);
        if (retained != null && !retained.optBoolean("closed", false)) {
            documents.discardDraft(copy, retained.getLong("draftRevision"),
                retained.getLong("writerEpoch"), "editor-rekey-close-" + nextId());
        }
    }

    private Prepared prepare(Session session, Map<String, byte[]> files, String draftId) throws IOException {
        // A session "edit-X" gets a directory named "edit-X-" followed by the first eight
        // characters of a new id. Successive loads for one session therefore land in different
        // directories, which `install` and `reload` rely on to delete the old one.
        String directory = session.id + "-" + nextId().substring(0, 8);
        try {
            // Any IO or runtime failure while preparing is logged and turned into 400
            // EDIT_SESSION_START_FAILED. The draft id goes in the details, and the engine's
            // message is appended to the text.
            ScratchWorkspace.Prepared loaded = scratch.prepare(directory, files, session.automationId, session.locale);
            return new Prepared(loaded.directory, loaded.base, loaded.engine);
        } catch (IOException | RuntimeException invalid) {
            Logger.getLogger("EditorSessionService")
                .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(invalid));
            throw FailureDiagnostics.caused(new EditorException(400, "EDIT_SESSION_START_FAILED",
                "Failed to start edit session: " + invalid.getMessage(),
                new JSONObject().put("draftId", draftId)), invalid);
        }
    }

    private void install(Session session, Prepared loaded, JSONObject draft, String origin, JSONObject automation) {
        // The old scratch directory is deleted only when the new load produced a different one.
        if (session.directory != null && !session.directory.equals(loaded.directory)) {
            scratch.delete(session.directory);
        }
        session.directory = loaded.directory;
        session.base = loaded.base;
        session.engine = loaded.engine;
        session.draftId = draft.getString("draftId");
        session.writerEpoch = draft.getLong("writerEpoch");
        session.origin = origin;
        // Installing a draft clears the lost and frozen flags and the external preview; this is
        // the only place those flags are reset.
        session.lockLost = false;
        session.frozen = false;
        session.externalPreview = null;
        session.externalPreviewRevision = -1;
        // Receipts, undo groups and redo are cleared because they refer to the previous engine. A
        // command id replayed after an install is executed anew.
        session.receipts.clear();
        session.groups.clear();
        session.redo.clear();
        session.lastActive = now();
        // The baseline is recomputed for external automations and cleared otherwise. `resumed` is
        // left for each caller to set.
        session.externalBaseline = "external".equals(automation.optString("source"))
            ? externalDrafts.baselineState(session.automationId) : null;
    }

    /**
     * Re-reads the draft at its current revision into a new scratch directory. Because `prepare`
     * runs first, a failure leaves the old engine and directory in place. `writerEpoch` and
     * receipts are kept.
     */
    private void reload(Session session) throws IOException {
        JSONObject draft = documents.draft(session.draftId);
        Prepared loaded = prepare(session,
            documents.readDraft(session.draftId, draft.getLong("draftRevision")).files(),
            session.draftId);
        if (session.directory != null) {
            scratch.delete(session.directory);
        }
        session.directory = loaded.directory;
        session.base = loaded.base;
        session.engine = loaded.engine;
        // The new engine starts with no applied patches, so undo groups and the redo stack would
        // point at nothing and are cleared.
        session.groups.clear();
        session.redo.clear();
    }

    /** Loads a session after authorization and single-writer validation. */
    public synchronized Session require(Object owner, String sessionId, String clientId) {
        Session session = sessions.get(sessionId);
        // A session of another owner gets the same 404 as an unknown id. A session this owner
        // discarded and that is still in `ended` gets 410 with a fresh copy of the stored discard
        // response.
        if (session == null || !host.sameOwner(session.owner, owner)) {
            Ended done = ended.get(sessionId);
            if (done != null && host.sameOwner(done.owner, owner)) {
                throw new EditorException(410, "EDIT_SESSION_ENDED", "This edit session has ended.",
                    new JSONObject(done.response.toString()));
            }
            throw new EditorException(404, "EDIT_SESSION_NOT_FOUND", "Edit session is not loaded.");
        }
        documents.checkEditorAccess(session.automationId);
        // Taking the lease again does not request a takeover. If the new lease does not continue
        // the old one, the session is forgotten, the new lease aborted and EDIT_LOCK_LOST thrown.
        // If binding to the draft fails, only the new lease is aborted.
        if (session.clientId == null && clientId.equals(session.lastClientId)) {
            // The window that closed this session returns: take the lease again before resuming.
            EditorLease.Token lease = leases.acquire(owner, session.workspaceId, session.automationId,
                clientId, false);
            if (!leases.continues(session.lease, lease)) {
                forgetCached(session);
                leases.abort(lease);
                throw lockLost();
            }
            try {
                leases.bind(lease, session.draftId);
            } catch (RuntimeException failure) {
                leases.abort(lease);
                throw failure;
            }
            session.lease = lease;
            session.clientId = clientId;
        }
        // A different window, including one arriving after the owning window closed the session,
        // gets 409 EDITOR_SESSION_REPLACED and does not take the session over.
        if (!clientId.equals(session.clientId)) {
            throw new EditorException(409, "EDITOR_SESSION_REPLACED",
                "This automation was opened for editing in another window.");
        }
        // Each successful `require` refreshes `lastActive`, which postpones idle eviction once the
        // session is later closed.
        session.lastActive = now();
        return session;
    }

    /**
     * Gate run before every command, undo, redo, save and external preview. It checks, in this
     * order: host writability, lease validity, lost lock, frozen state, an unfinished external
     * transaction, and an unanswered draft choice. An invalid lease sets `lockLost` permanently
     * for this session object.
     */
    private void writableSession(Session session) {
        host.writable();
        if (session.clientId != null && !leases.valid(session.lease)) {
            session.lockLost = true;
        }
        if (session.lockLost) {
            throw lockLost();
        }
        if (session.frozen) {
            throw new EditorException(503, "EDITOR_FROZEN",
                "The editor could not reload its saved draft. Reopen the editor.");
        }
        RevisionStore.EditorState current = documents.editorState(session.automationId, session.draftId);
        JSONObject automation = current.automation;
        String pending = automation.optString("pendingTransactionId", "");
        if (!pending.isEmpty()) {
            throw new EditorException(409, "EXTERNAL_RECOVERY_REQUIRED",
                "An external save stopped part way. Resolve it on the automation page before editing.",
                new JSONObject().put("transactionId", pending));
        }
        // Until the user acknowledges or rebases, edits are refused with 409 so they cannot land
        // on a draft the user has not chosen to continue.
        if (choiceRequired(session, automation, current.draft)) {
            throw new EditorException(409, "EDITOR_DRAFT_CHOICE_REQUIRED",
                "Choose whether to continue the kept draft before editing.");
        }
    }

    private boolean choiceRequired(Session session, JSONObject automation, JSONObject draft) {
        // The draft is stale when its base revision differs from the head; a null draft is never
        // stale.
        String head = automation.getString("headRevision");
        boolean stale = draft != null && !draft.getString("baseRevision").equals(head);
        // With an acknowledgement, only a head that moved after it matters. For example,
        // acknowledged at "r5" with head "r5" and base "r3" needs no choice; once the head becomes
        // "r6", the choice is required again.
        String chosenAgainst = acknowledged.get(session.draftId);
        if (chosenAgainst != null) {
            return stale && !chosenAgainst.equals(head);
        }
        // Without an acknowledgement, a resumed or stale draft needs an explicit choice.
        return session.resumed || stale;
    }

    /**
     * Records the head as the store reports it at the moment of the call, not the head the session
     * last saw.
     */
    private void acknowledgeAt(String draftId, String automationId) {
        acknowledged.put(draftId,
            documents.automation(automationId).getString("headRevision"));
    }

    /** Returns editor, revision, and scratch-state information used by the browser. */
    public synchronized JSONObject state(Session session, String locale) {
        return state(session, locale, null);
    }

    private JSONObject state(Session session, String locale, TemplateEditSession.CheckedSnapshot checked) {
        // A non-null locale is kept on the session, so later snapshots and `workingSnapshot` use
        // it too.
        if (locale != null) {
            session.locale = locale;
        }
        // Lease loss, a missing or closed draft, or a writer epoch that no longer matches each
        // mark the session lost. The flag stays set until a later `install`.
        if (session.clientId != null && !leases.valid(session.lease)) {
            session.lockLost = true;
        }
        RevisionStore.EditorState current = documents.editorState(session.automationId, session.draftId);
        JSONObject automation = current.automation;
        JSONObject draft = current.draft;
        if (draft == null || draft.optBoolean("closed", false)
                || draft.getLong("writerEpoch") != session.writerEpoch) {
            session.lockLost = true;
        }
        boolean dirty = draft != null && draft.optBoolean("changed", false);
        boolean external = "external".equals(automation.optString("source"));
        String pending = automation.optString("pendingTransactionId", "");
        // `canUndo` counts engine patches, not undo groups, while `canRedo` only looks at the redo
        // stack. `lastSave` exposes just the request id and resulting head.
        JSONObject state = new JSONObject()
            .put("editorSessionId", session.id)
            .put("automationId", session.automationId)
            .put("workspaceId", session.workspaceId)
            .put("origin", session.origin)
            .put("external", external)
            .put("dirty", dirty)
            .put("canUndo", !session.lockLost && patchCount(session) > 0)
            .put("canRedo", !session.redo.isEmpty())
            .put("resumed", session.resumed)
            .put("staleBase", draft != null
                && !draft.getString("baseRevision").equals(automation.getString("headRevision")))
            .put("choiceRequired", !session.lockLost && choiceRequired(session, automation, draft))
            .put("lockLost", session.lockLost)
            .put("frozen", session.frozen)
            .put("baseRevision", draft == null ? JSONObject.NULL : draft.getString("baseRevision"))
            .put("headRevision", automation.getString("headRevision"))
            .put("externalBaseline", session.externalBaseline == null
                ? JSONObject.NULL : session.externalBaseline)
            .put("externalPreview", session.externalPreview == null
                ? JSONObject.NULL : new JSONObject(session.externalPreview.toString()))
            .put("pendingTransactionId", pending.isEmpty() ? JSONObject.NULL : pending)
            .put("lastSave", session.lastSave == null ? JSONObject.NULL
                : new JSONObject().put("requestId", session.lastSaveRequestId)
                    .put("headRevision", session.lastSave.opt("headRevision")));
        // The snapshot, sources and validation are added only while the session still holds its
        // lock and has an engine.
        if (!session.lockLost && session.engine != null) {
            // When the session locale matches the engine, one checked snapshot supplies both the
            // snapshot and the validation, so they agree. Otherwise the working files are
            // re-analyzed under the session locale and validated separately.
            if (checked == null && usesEngineLocale(session)) {
                checked = session.engine.checkedWorkingSnapshot();
            }
            JSONObject snapshot = checked == null ? localizedWorkingSnapshot(session)
                : publicSnapshot(checked.snapshot);
            // The draft's `changed` flag is reported from the store, not from the engine's patch
            // count.
            snapshot.put("editDraft", new JSONObject().put("changed", dirty));
            state.put("snapshot", snapshot)
                .put("sources", scrubJson(sources(session, snapshot)));
            JSONObject validation = (JSONObject) scrubJson(
                checked == null ? session.engine.validate() : checked.validation);
            state.put("validation", validation.put("canSave", canSave(validation, dirty)));
        }
        return state;
    }

    /**
     * A session with no engine loaded counts as having nothing to undo.
     */
    private static int patchCount(Session session) {
        return session.engine == null ? 0 : session.engine.patchCount();
    }

    /** Returns the editable application summary for user validation display. */
    public synchronized JSONObject summary(Session session) {
        documents.automation(session.automationId);
        // Beyond `scrubJson`, `applicationRoot` is dropped and `baseSnapshot.rootPath` blanked, so
        // no scratch location appears in the summary.
        JSONObject summary = (JSONObject) scrubJson(session.engine.summaryJson());
        summary.put("sessionId", session.id)
            .put("dirty", changed(session))
            .remove("applicationRoot");
        JSONObject base = summary.optJSONObject("baseSnapshot");
        if (base != null) {
            base.put("rootPath", "");
        }
        return summary;
    }

    /** Returns the current working snapshot, including pending source edits. */
    public synchronized JSONObject workingSnapshot(Session session) {
        documents.automation(session.automationId);
        // Uses the engine's own snapshot when locales agree; otherwise the working files are
        // analyzed again in the session locale.
        JSONObject snapshot = usesEngineLocale(session)
                ? publicSnapshot(session.engine.workingSnapshotJson())
                : localizedWorkingSnapshot(session);
        return snapshot.put("editDraft", new JSONObject().put("changed", changed(session)));
    }

    private JSONObject localizedWorkingSnapshot(Session session) {
        // If the localized analysis fails with an IOException, the engine's snapshot in its own
        // locale is returned instead of an error.
        try {
            return analyze(workingFiles(session), session.automationId, session.locale);
        } catch (IOException failure) {
            Logger.getLogger("EditorSessionService")
                .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(failure));
            return publicSnapshot(session.engine.workingSnapshotJson());
        }
    }

    private JSONObject sources(Session session, JSONObject snapshot) {
        // Sources are read from the working files, so unsaved edits appear. Non-array `variables`
        // become an empty array, and `connectionSlots` is added only when it is an array.
        Map<String, byte[]> files = workingFiles(session);
        JSONObject result = new JSONObject();
        JSONObject app = parsed(files.get("app.json"));
        JSONObject application = new JSONObject().put("variables",
            app != null && app.opt("variables") instanceof JSONArray ? app.get("variables") : new JSONArray());
        if (app != null && app.opt("connectionSlots") instanceof JSONArray) {
            application.put("connectionSlots", app.get("connectionSlots"));
        }
        result.put("application", application);
        JSONObject templates = new JSONObject();
        // This local `documents` shadows the store field and holds the snapshot's template map,
        // keyed by template id.
        JSONObject documents = snapshot.optJSONObject("templateDocuments");
        if (documents != null) {
            for (String templateId : documents.keySet()) {
                JSONObject document = documents.optJSONObject(templateId);
                // Template paths are normalized from backslashes to forward slashes to match
                // working-file keys. A template whose file is missing or is not a JSON object is
                // left out of the result.
                JSONObject source = document == null ? null
                    : parsed(files.get(document.optString("relativeFilePath", "").replace('\\', '/')));
                if (source == null) {
                    continue;
                }
                templates.put(templateId, new JSONObject()
                    .put("parameters", source.opt("parameters") instanceof JSONArray
                        ? source.get("parameters") : new JSONArray())
                    .put("variables", source.opt("variables") instanceof JSONArray
                        ? source.get("variables") : new JSONArray()));
            }
        }
        return result.put("templates", templates);
    }

    private static JSONObject parsed(byte[] bytes) {
        // Decodes as UTF-8 and drops one leading byte-order mark. Null input, malformed JSON, and
        // a top-level array all yield null; the last two are logged at FINE.
        if (bytes == null) {
            return null;
        }
        try {
            String text = new String(bytes, StandardCharsets.UTF_8);
            return new JSONObject(text.startsWith("\uFEFF") ? text.substring(1) : text);
        } catch (JSONException unreadable) {
            Logger.getLogger("EditorSessionService")
                .log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(unreadable));
            return null;
        }
    }

    private static boolean usesEngineLocale(Session session) {
        // A null session locale counts as the engine's own locale.
        return session.locale == null || session.locale.equals(session.engine.getLocaleTag());
    }

    private Map<String, byte[]> workingFiles(Session session) {
        // A sorted copy of the base files with the engine's changed contents laid over it, each
        // encoded as UTF-8. This full set is what `mirror` writes to the draft.
        Map<String, byte[]> files = new TreeMap<>(session.base);
        session.engine.changedFileContents().forEach(
            (path, content) -> files.put(path, content.getBytes(StandardCharsets.UTF_8)));
        return files;
    }

    /** Reports whether the session's draft is marked as changed. */
    public synchronized boolean changed(Session session) {
        // A draft that cannot be found reports false instead of failing.
        JSONObject draft = draftOrNull(session.draftId);
        return draft != null && draft.optBoolean("changed", false);
    }

    /** Applies one command and atomically accepts it only after the draft mirror persists. */
    public synchronized JSONObject command(Session session, String commandId, JSONObject patch) throws IOException {
        // A single command is a batch of one. A null patch becomes an empty object and reaches the
        // engine, which decides whether it is valid.
        return commands(session, commandId, new JSONArray().put(patch == null ? new JSONObject() : patch));
    }

    /**
     * Applies 1..{@value #MAX_BATCH} commands as one receipt, undo unit, and persistence unit. If any
     * command or the final mirror fails, every command in the batch is reverted.
     */
    public synchronized JSONObject commands(Session session, String commandId, JSONArray patches) throws IOException {
        try (EditorLease.Scope ignored = leases.enter(session.lease)) {
            // The receipt lookup comes before the writability gate, so a retried command id gets
            // its original answer even if the session has since become read-only.
            JSONObject prior = receipt(session, commandId);
            if (prior != null) {
                return prior;
            }
            writableSession(session);
            // The size check runs after the gate; a null, empty or over-200 batch applies nothing.
            if (patches == null || patches.isEmpty() || patches.length() > MAX_BATCH) {
                throw new EditorException(400, "INVALID_REQUEST", "One to " + MAX_BATCH + " patches are required.");
            }
            JSONArray applied = new JSONArray();
            // Patches are applied in order. On a non-object element, the patches already applied
            // in this batch are undone before the 400, so a batch is all or nothing.
            for (int i = 0; i < patches.length(); i++) {
                Object patch = patches.get(i);
                if (!(patch instanceof JSONObject)) {
                    revert(session, applied.length());
                    throw new EditorException(400, "INVALID_REQUEST", "Every patch must be an object.");
                }
                applied.put(applyOne(session, (JSONObject) patch, applied.length()));
            }
            // The batch is mirrored to the draft before the undo group is recorded. If mirroring
            // fails, `persist` reverts every patch of this batch first.
            persist(session, applied.length());
            session.groups.push(applied.length());
            session.redo.clear();
            session.externalPreview = null;
            // One patch returns the engine's response directly; two or more are wrapped as type
            // "batch" with the per-patch responses in order.
            JSONObject response = applied.length() == 1 ? applied.getJSONObject(0)
                : new JSONObject().put("type", "batch").put("patches", applied);
            return remember(session, commandId, (JSONObject) scrubJson(response));
        }
    }

    private JSONObject applyOne(Session session, JSONObject patch, int appliedBefore) throws IOException {
        // The changed contents are captured before applying, so a rejected patch can be told apart
        // from one that failed half way.
        Map<String, String> before = session.engine.changedFileContents();
        try {
            return session.engine.applyPatch(patch);
        } catch (IllegalArgumentException | IllegalStateException | JSONException invalid) {
            Logger.getLogger("EditorSessionService")
                .log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(invalid));
            // If the rejected patch still changed files, the engine is reloaded from the draft,
            // which also drops this batch's earlier patches since none were mirrored yet.
            // Otherwise only those earlier patches are undone. Only the three caught exception
            // types are handled here.
            if (!before.equals(session.engine.changedFileContents())) {
                reloadOrFreeze(session);
            } else {
                revert(session, appliedBefore);
            }
            throw FailureDiagnostics.caused(new EditorException(400, "EDIT_PATCH_FAILED",
                "Failed to apply edit patch: " + invalid.getMessage()), invalid);
        }
    }

    /** Undoes the most recent mutation group and rolls it back if persistence fails. */
    public synchronized JSONObject undo(Session session, String commandId) throws IOException {
        // Returns just the undo response; the checked snapshot is only computed by
        // `undoWithState`.
        return undo(session, commandId, false).applied;
    }

    /** Undoes one group, persists it, and checks the exact result in the same service turn. */
    public synchronized JSONObject undoWithState(Session session, String commandId) throws IOException {
        // The state reuses the checked snapshot taken during the undo, so the reported validation
        // matches the undone files without a second check.
        UndoResult result = undo(session, commandId, true);
        return new JSONObject()
            .put("applied", result.applied)
            .put("state", state(session, null, result.checked));
    }

    private static final class UndoResult {
        final JSONObject applied;
        final TemplateEditSession.CheckedSnapshot checked;

        UndoResult(JSONObject applied, TemplateEditSession.CheckedSnapshot checked) {
            this.applied = applied;
            this.checked = checked;
        }
    }

    private UndoResult undo(Session session, String commandId, boolean withState) throws IOException {
        try (EditorLease.Scope ignored = leases.enter(session.lease)) {
            JSONObject prior = receipt(session, commandId);
            if (prior != null) {
                return new UndoResult(prior, null);
            }
            writableSession(session);
            // Undoes the whole top group, bounded by what the engine holds. For example, group 3
            // with 5 engine patches undoes 3; with no groups recorded and 2 engine patches, undoes
            // 1.
            int available = patchCount(session);
            if (available == 0) {
                throw new EditorException(400, "EDIT_UNDO_FAILED", "No edit can be undone.");
            }
            int count = Math.min(available, session.groups.isEmpty() ? 1 : session.groups.peek());
            List<JSONObject> undone = new ArrayList<>(count);
            JSONObject result;
            TemplateEditSession.CheckedSnapshot checked;
            try {
                // Any engine failure during undo or validation reloads the engine from the draft
                // (or freezes it), so memory falls back to the last mirrored state.
                result = session.engine.undoPatches(count);
                for (Object patch : result.getJSONArray("undonePatches")) {
                    undone.add((JSONObject) patch);
                }
                checked = withState && usesEngineLocale(session)
                    ? session.engine.checkedWorkingSnapshot() : null;
                result.put("validation", checked == null
                    ? session.engine.validate() : checked.validation);
            } catch (IllegalArgumentException | IllegalStateException | JSONException invalid) {
                Logger.getLogger("EditorSessionService")
                    .log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(invalid));
                reloadOrFreeze(session);
                throw FailureDiagnostics.caused(new EditorException(400, "EDIT_UNDO_FAILED",
                    "Failed to undo edit patch: " + invalid.getMessage()), invalid);
            }
            JSONObject mirrored;
            try {
                // A lost lock is rethrown as is without reapplying. Any other mirror failure
                // reapplies the undone patches and reports that the change was not kept.
                mirrored = mirror(session);
            } catch (EditorException lost) {
                throw lost;
            } catch (IOException | RuntimeException failure) {
                reapply(session, undone);
                throw notPersisted(failure);
            }
            // The group is popped and the redo entry pushed only after the mirror succeeded, so a
            // failed undo leaves history unchanged.
            if (!session.groups.isEmpty()) {
                session.groups.pop();
            }
            session.redo.push(undone);
            session.externalPreview = null;
            JSONObject response = (JSONObject) scrubJson(result);
            // Prefers the `changed` flag returned by the mirror and only asks the store again when
            // the mirror result lacks it.
            boolean dirty = mirrored.has("changed") ? mirrored.getBoolean("changed") : changed(session);
            response.put("sessionId", session.id).put("dirty", dirty);
            JSONObject validation = response.optJSONObject("validation");
            if (validation != null) {
                validation.put("canSave", canSave(validation, dirty));
            }
            return new UndoResult(remember(session, commandId, response), checked);
        }
    }

    /** Redoes the next complete undo group, or rejects the request when none exists. */
    public synchronized JSONObject redo(Session session, String commandId) throws IOException {
        try (EditorLease.Scope ignored = leases.enter(session.lease)) {
            JSONObject prior = receipt(session, commandId);
            if (prior != null) {
                return prior;
            }
            writableSession(session);
            // Redo is refused when no undo preceded it, or when a command or failed redo has
            // cleared the stack.
            if (session.redo.isEmpty()) {
                throw new EditorException(400, "EDIT_REDO_FAILED", "Nothing can be redone.");
            }
            List<JSONObject> patches = session.redo.peek();
            JSONArray applied = new JSONArray();
            for (JSONObject patch : patches) {
                try {
                    // Each stored patch is copied before it reaches the engine, so the redo entry
                    // stays unchanged if the apply fails.
                    applied.put(session.engine.applyPatch(new JSONObject(patch.toString())));
                } catch (IllegalArgumentException | IllegalStateException | JSONException invalid) {
                    Logger.getLogger("EditorSessionService")
                        .log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(invalid));
                    // A failed redo undoes this redo's applied patches and empties the whole redo
                    // stack, because later entries were undone on top of the one that failed.
                    revert(session, applied.length());
                    session.redo.clear();
                    throw FailureDiagnostics.caused(new EditorException(400, "EDIT_REDO_FAILED",
                        "Failed to redo edit patch: " + invalid.getMessage()), invalid);
                }
            }
            // The redo entry is popped only after persisting succeeds, and the re-applied count
            // becomes a new undo group.
            persist(session, applied.length());
            session.redo.pop();
            session.groups.push(applied.length());
            session.externalPreview = null;
            JSONObject response = applied.length() == 1 ? applied.getJSONObject(0)
                : new JSONObject().put("type", "batch").put("patches", applied);
            return remember(session, commandId, (JSONObject) scrubJson(response));
        }
    }

    /** Records the current head revision after a user reviews the retained-draft choice. */
    public synchronized void acknowledge(Session session) {
        // A lost session cannot acknowledge. Otherwise the choice is recorded against the head
        // current now.
        if (session.lockLost) {
            throw lockLost();
        }
        acknowledgeAt(session.draftId, session.automationId);
    }

    private JSONObject receipt(Session session, String commandId) {
        // A null command id disables replay: the mutation runs every time and nothing is
        // remembered.
        if (commandId == null) {
            return null;
        }
        // A non-null id that fails the format check is rejected with 400 before any work is done.
        requestId(commandId);
        JSONObject prior = session.receipts.get(commandId);
        // Treat the retained response as immutable. Callers may tag their returned copy freely
        // without changing what a later same-request replay reports.
        return prior == null ? null : new JSONObject(prior.toString()).put("replayed", true);
    }

    private static JSONObject remember(Session session, String commandId, JSONObject response) {
        // Stores a deep copy of the scrubbed response, so later changes to the returned object do
        // not reach the receipt.
        if (commandId != null) {
            session.receipts.put(commandId, new JSONObject(response.toString()));
        }
        return response;
    }

    private void persist(Session session, int patches) throws IOException {
        try {
            mirror(session);
        } catch (EditorException lost) {
            throw lost;
        } catch (IOException | RuntimeException failure) {
            revert(session, patches);
            throw notPersisted(failure);
        }
    }

    /**
     * Maps an unrecorded editor mutation to a response that cannot imply that it was retained.
     * External failures keep their explicit codes; other persistence failures do not.
     */
    private static EditorException notPersisted(Exception failure) {
        // Three outcomes are possible. A partial external commit becomes 409
        // EXTERNAL_RECOVERY_REQUIRED. Other store codes starting with "EXTERNAL_" are passed on
        // with their message. Everything else, including IO failures, becomes 409
        // EDIT_NOT_PERSISTED.
        if (failure instanceof DocumentException) {
            String code = ((DocumentException) failure).code();
            if ("PARTIAL_COMMIT_REVIEW_REQUIRED".equals(code)) {
                return new EditorException(409, "EXTERNAL_RECOVERY_REQUIRED",
                    "An external save stopped part way. Resolve it on the automation page before editing.");
            }
            if (code.startsWith("EXTERNAL_")) {
                return new EditorException(409, code, failure.getMessage());
            }
        }
        return new EditorException(409, "EDIT_NOT_PERSISTED",
            "The change could not be kept in the draft and was not applied.");
    }

    private void revert(Session session, int count) throws IOException {
        // A count of zero leaves the engine alone. If the engine cannot undo, it is reloaded from
        // the draft, and a failed reload freezes the session and throws EDITOR_FROZEN in place of
        // the caller's error.
        try {
            if (count > 0) {
                session.engine.undoPatches(count);
            }
        } catch (RuntimeException failure) {
            Logger.getLogger("EditorSessionService")
                .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(failure));
            reloadOrFreeze(session);
        }
    }

    private void reapply(Session session, List<JSONObject> patches) throws IOException {
        // Re-applies copies of the patches in their stored order. A failure part way through falls
        // back to reloading from the draft, the same as `revert`.
        try {
            for (JSONObject patch : patches) {
                session.engine.applyPatch(new JSONObject(patch.toString()));
            }
        } catch (RuntimeException failure) {
            Logger.getLogger("EditorSessionService")
                .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(failure));
            reloadOrFreeze(session);
        }
    }

    private void reloadOrFreeze(Session session) {
        // A successful reload leaves the engine matching the draft. A failed one sets `frozen` and
        // throws 503, which replaces whatever error the caller was about to raise.
        try {
            reload(session);
        } catch (IOException | RuntimeException failure) {
            Logger.getLogger("EditorSessionService")
                .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(failure));
            session.frozen = true;
            throw FailureDiagnostics.caused(new EditorException(503, "EDITOR_FROZEN",
                "The editor could not reload its saved draft. Reopen the editor."), failure);
        }
    }

    JSONObject mirror(Session session) throws IOException {
        try {
            // Writes the full working file set under the session's writer epoch. The request-id
            // supplier is handed to the store, so each id is only created when the store asks for
            // one.
            return documents.mirrorDraft(session.draftId, session.writerEpoch,
                () -> "editor-patch-" + nextId(), workingFiles(session));
        } catch (DocumentException conflict) {
            Logger.getLogger("EditorSessionService")
                .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(conflict));
            // Non-external conflicts, revocations and a missing draft each mark the session lost
            // and surface as EDIT_LOCK_LOST with the store error as the cause. Other store errors,
            // including external conflicts, are rethrown unchanged.
            if ((conflict.code().contains("CONFLICT") && !conflict.code().startsWith("EXTERNAL_"))
                    || conflict.code().contains("REVOKED")
                    || "DRAFT_NOT_FOUND".equals(conflict.code())) {
                session.lockLost = true;
                throw FailureDiagnostics.caused(lockLost(), conflict);
            }
            throw conflict;
        }
    }

    /** Standard response for a lost edit lock. */
    public static EditorException lockLost() {
        // Builds a new exception on each call, so callers can attach causes or suppressed
        // exceptions without affecting one another.
        return new EditorException(409, "EDIT_LOCK_LOST",
            "This automation was opened for editing elsewhere. Reload the editor.",
            new JSONObject().put("available", false));
    }

    /** Returns current working-file issues without mutating their severities. */
    public synchronized JSONObject validation(Session session) {
        documents.automation(session.automationId);
        // Reading validation needs no lease or writability, only a lock the session still holds.
        if (session.lockLost) {
            throw lockLost();
        }
        JSONObject validation = (JSONObject) scrubJson(session.engine.validate());
        return validation.put("canSave", canSave(validation, changed(session)));
    }

    /** A draft can be saved when it has changes and no blocking errors. */
    public static boolean canSave(JSONObject validation, boolean dirty) {
        // For example, dirty with blockingErrors 0 gives true, and dirty with no summary also
        // gives true. Dirty with blockingErrors 2 gives false, and any clean draft gives false.
        JSONObject summary = validation.optJSONObject("summary");
        return dirty && (summary == null || summary.optInt("blockingErrors") == 0);
    }

    /** Returns a defensive change report scrubbed of transient paths. */
    public synchronized JSONObject changes(Session session) {
        // Change reports, like validation, require only that the lock is still held. `canSave` is
        // set on the embedded validation when present.
        documents.automation(session.automationId);
        if (session.lockLost) {
            throw lockLost();
        }
        JSONObject changes = (JSONObject) scrubJson(session.engine.changesJson());
        boolean dirty = changed(session);
        changes.put("sessionId", session.id).put("dirty", dirty);
        JSONObject validation = changes.optJSONObject("validation");
        if (validation != null) {
            validation.put("canSave", canSave(validation, dirty));
        }
        return changes;
    }

    /** Returns the reviewed changed-file set without transient paths. */
    public synchronized JSONObject savePlan(Session session) {
        if (session.lockLost) {
            throw lockLost();
        }
        // Engine entries lose their absolute `filePath`, and their relative paths are normalized
        // only for the duplicate check; the entries keep their original path text.
        JSONObject plan = (JSONObject) scrubJson(session.engine.savePlanJson());
        JSONArray changedFiles = new JSONArray();
        Set<String> listed = new HashSet<>();
        JSONArray engineFiles = plan.optJSONArray("changedFiles");
        if (engineFiles != null) {
            for (Object value : engineFiles) {
                JSONObject file = (JSONObject) value;
                file.remove("filePath");
                listed.add(file.optString("relativeFilePath").replace('\\', '/'));
                changedFiles.put(file);
            }
        }
        // Files that differ between the draft and its base revision but that the engine did not
        // list are added with a null template id. For example, an engine listing "t/a.json" plus a
        // draft difference in "app.json" gives two entries.
        for (String path : draftChanges(session)) {
            if (listed.add(path)) {
                changedFiles.put(new JSONObject()
                    .put("templateId", JSONObject.NULL)
                    .put("relativeFilePath", path));
            }
        }
        boolean dirty = changed(session);
        JSONObject validation = plan.optJSONObject("validation");
        // Without engine validation, savability rests on the draft's changed flag alone. The
        // plan's `canSave` also needs at least one changed file.
        boolean canSave = validation == null ? dirty : canSave(validation, dirty);
        if (validation != null) {
            validation.put("canSave", canSave);
        }
        return plan.put("sessionId", session.id)
            .put("changedFiles", changedFiles)
            .put("canSave", canSave && changedFiles.length() > 0);
    }

    private List<String> draftChanges(Session session) {
        // Compares the draft's current files with its base revision over the union of paths. Added
        // and removed files count as changed because one side is null. A store read failure yields
        // an empty list.
        List<String> result = new ArrayList<>();
        try {
            JSONObject draft = documents.draft(session.draftId);
            Map<String, byte[]> current = documents.readDraft(session.draftId,
                draft.getLong("draftRevision")).files();
            Map<String, byte[]> head = documents.readRevision(session.automationId,
                draft.getString("baseRevision")).files();
            Set<String> paths = new TreeSet<>(current.keySet());
            paths.addAll(head.keySet());
            for (String path : paths) {
                if (!Arrays.equals(current.get(path), head.get(path))) {
                    result.add(path);
                }
            }
        } catch (DocumentException unavailable) {
            Logger.getLogger("EditorSessionService")
                .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(unavailable));
        }
        return result;
    }

    /** Creates the exact transaction previewed for an external workspace save. */
    public synchronized JSONObject savePreview(Session session) throws IOException {
        try (EditorLease.Scope ignored = leases.enter(session.lease)) {
            writableSession(session);
            JSONObject automation = documents.automation(session.automationId);
            // Only external automations are reviewed. The draft must already be savable, so no
            // preview exists for an unsavable draft.
            if (!"external".equals(automation.optString("source"))) {
                throw new EditorException(400, "INVALID_REQUEST", "Only external workspace saves are reviewed.");
            }
            requireSavable(session);
            JSONObject draft = documents.draft(session.draftId);
            JSONObject preview = externalDrafts.previewSave(session.draftId,
                draft.getLong("draftRevision"), draft.getString("baseRevision"));
            // The preview is stored scrubbed together with the draft revision it describes. A copy
            // is returned, so callers cannot change what `save` later compares against.
            session.externalPreview = (JSONObject) scrubJson(preview);
            session.externalPreviewRevision = draft.getLong("draftRevision");
            return new JSONObject(session.externalPreview.toString());
        }
    }

    private void requireSavable(Session session) {
        JSONObject plan = savePlan(session);
        if (!plan.optBoolean("canSave")) {
            throw new EditorException(400, "EDIT_SAVE_FAILED",
                "Edit session cannot be saved. Check validation errors or empty changes.",
                new JSONObject().put("validation", plan.opt("validation")));
        }
    }

    /** Saves the working draft; external workspaces require an explicit reviewed approval. */
    public synchronized JSONObject save(Session session, String requestId, JSONObject externalApproval,
            boolean allowExternal) throws IOException {
        try (EditorLease.Scope ignored = leases.enter(session.lease)) {
            requestId(requestId);
            // In-session replay is checked first, then the outcome recorded by the store. Both
            // happen before the writability gate, so a retried save that already committed returns
            // its receipt even when the session can no longer write.
            if (requestId.equals(session.lastSaveRequestId) && session.lastSave != null) {
                return new JSONObject(session.lastSave.toString()).put("replayed", true);
            }
            JSONObject recorded = saveOutcome(session.automationId, requestId);
            if ("committed".equals(recorded.optString("state"))) {
                return recorded.put("sessionId", session.id).put("replayed", true);
            }
            // A save recorded as partial is not retried; the caller must review the workspace
            // files.
            if ("partial".equals(recorded.optString("state"))) {
                throw new EditorException(409, "EXTERNAL_SAVE_PARTIAL",
                    "The external save stopped part way. Review the workspace files.", recorded);
            }
            writableSession(session);
            requireSavable(session);
            // The working files are mirrored before the draft is re-read, so the revision used
            // below includes every accepted edit.
            mirror(session);
            JSONObject automation = documents.automation(session.automationId);
            // The draft revision can change while synchronizing the scratch copy.
            JSONObject draft = documents.draft(session.draftId);
            boolean external = "external".equals(automation.optString("source"));
            JSONObject committed;
            if (external) {
                if (!allowExternal) {
                    throw new EditorException(409, "EXTERNAL_REVIEW_REQUIRED", "Review external changes before saving.");
                }
                JSONObject preview = session.externalPreview;
                // If mirroring moved the draft revision past the previewed one, the preview is
                // stale and review is required again.
                if (preview == null || session.externalPreviewRevision != draft.getLong("draftRevision")) {
                    throw new EditorException(409, "EXTERNAL_REVIEW_REQUIRED",
                        "Review the external changes again before saving.");
                }
                // `confirmed` must be the boolean true (a string "true" fails), and the baseline
                // id and candidate digest must match the stored preview exactly.
                if (externalApproval == null || !Boolean.TRUE.equals(externalApproval.opt("confirmed"))
                        || !preview.optString("baselineId").equals(externalApproval.optString("baselineId"))
                        || !preview.optString("candidateDigest").equals(externalApproval.optString("candidateDigest"))) {
                    throw new EditorException(409, "EXTERNAL_REVIEW_REQUIRED",
                        "Confirm the reviewed external save before writing files.");
                }
                committed = externalDrafts.saveReviewedExternalDraft(session.draftId,
                    draft.getLong("draftRevision"), session.writerEpoch, draft.getString("baseRevision"),
                    requestId, preview.getString("candidateDigest"));
                // The preview is cleared once the external save call returns, whether it succeeded
                // or reported a partial write.
                session.externalPreview = null;
                if (Boolean.FALSE.equals(committed.opt("success"))) {
                    throw new EditorException(409, "EXTERNAL_SAVE_PARTIAL",
                        "The external save stopped part way. Review the workspace files.",
                        (JSONObject) scrubJson(committed));
                }
            } else {
                // Internal saves are pinned to the head read just above, along with the draft
                // revision and writer epoch.
                committed = documents.saveDraft(session.draftId,
                    draft.getLong("draftRevision"), session.writerEpoch, automation.getString("headRevision"),
                    requestId);
                if (Boolean.FALSE.equals(committed.opt("success"))) {
                    throw new EditorException(409, "EDIT_SAVE_FAILED", "The automation could not be saved.");
                }
            }
            // Saved files are the difference between the draft's base revision and the new head.
            // `previousHeadRevision` falls back to that base when the store reports none.
            String head = committed.getString("headRevision");
            JSONArray savedFiles = new JSONArray();
            for (String path : changedPaths(session.automationId,
                    draft.getString("baseRevision"), head)) {
                savedFiles.put(path);
            }
            JSONObject receipt = new JSONObject()
                .put("sessionId", session.id)
                .put("success", true)
                .put("requestId", requestId)
                .put("state", "committed")
                .put("headRevision", head)
                .put("savedFiles", savedFiles)
                .put("previousHeadRevision", committed.opt("previousHeadRevision") == null
                ? draft.getString("baseRevision") : committed.get("previousHeadRevision"));
            // The receipt is recorded before the reload below. If that reload throws, a retry with
            // the same request id still replays this receipt.
            session.lastSave = receipt;
            session.lastSaveRequestId = requestId;
            session.resumed = false;
            acknowledgeAt(session.draftId, session.automationId);
            // Command receipts are cleared because the engine is about to be reloaded, so earlier
            // command ids no longer describe its state.
            session.receipts.clear();
            reloadAfterSave(session, head);
            return new JSONObject(receipt.toString());
        }
    }

    /** Reports the durable result of a save request as recorded by the document store. */
    public synchronized JSONObject saveOutcome(String automationId, String requestId) {
        requestId(requestId);
        JSONObject response = documents.requestOutcome(requestId);
        // An outcome for another automation, or one without a draft id, reports "not-found", so
        // one automation cannot read another's save results.
        if (response == null || !automationId.equals(response.optString("automationId"))
                || !response.has("draftId")) {
            return new JSONObject().put("requestId", requestId).put("state", "not-found");
        }
        // An explicit `success` of false is "partial" with its transaction id. A result without a
        // head revision is "not-found".
        if (Boolean.FALSE.equals(response.opt("success"))) {
            return new JSONObject().put("requestId", requestId).put("state", "partial")
                .put("transactionId", response.optString("transactionId"));
        }
        String head = response.optString("headRevision", "");
        if (head.isEmpty()) {
            return new JSONObject().put("requestId", requestId).put("state", "not-found");
        }
        String previous = response.optString("previousHeadRevision", "");
        JSONArray savedFiles = new JSONArray();
        // Without a known previous head, the committed outcome lists no saved files.
        if (!previous.isEmpty()) {
            for (String path : changedPaths(automationId, previous, head)) {
                savedFiles.put(path);
            }
        }
        return new JSONObject().put("requestId", requestId).put("state", "committed")
            .put("success", true).put("headRevision", head)
            .put("previousHeadRevision", previous.isEmpty() ? JSONObject.NULL : previous)
            .put("savedFiles", savedFiles);
    }

    private List<String> changedPaths(String automationId, String fromRevision, String toRevision) {
        // Lists the paths whose bytes differ between the two revisions, covering additions and
        // removals. A store read failure gives an empty list instead of failing the save response.
        List<String> result = new ArrayList<>();
        try {
            Map<String, byte[]> saved = documents.readRevision(automationId, toRevision).files();
            Map<String, byte[]> before = documents.readRevision(automationId, fromRevision).files();
            Set<String> paths = new TreeSet<>(saved.keySet());
            paths.addAll(before.keySet());
            for (String path : paths) {
                if (!Arrays.equals(saved.get(path), before.get(path))) {
                    result.add(path);
                }
            }
        } catch (DocumentException unavailable) {
            Logger.getLogger("EditorSessionService")
                .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(unavailable));
        }
        return result;
    }

    private void reloadAfterSave(Session session, String head) throws IOException {
        // If the save closed the draft, a fresh default draft is opened and acknowledged.
        // Otherwise the session takes the draft's current writer epoch, so later mirrors carry the
        // value the store now reports.
        JSONObject draft = draftOrNull(session.draftId);
        if (draft == null || draft.optBoolean("closed", false)) {
            draft = documents.openDraft(session.automationId, DEFAULT_DRAFT_SESSION, true);
            session.draftId = draft.getString("draftId");
            session.writerEpoch = draft.getLong("writerEpoch");
            acknowledgeAt(session.draftId, session.automationId);
        } else {
            session.writerEpoch = draft.getLong("writerEpoch");
        }
        // The lease is rebound because the draft id may have just changed.
        if (session.lease != null) {
            leases.bind(session.lease, session.draftId);
        }
        // If reloading the draft fails to prepare, the engine is rebuilt from the saved head
        // revision instead. If that fails too, the session is frozen but the save result still
        // stands. IO failures from the store reads in `reload` are not caught here.
        try {
            reload(session);
        } catch (EditorException failure) {
            Logger.getLogger("EditorSessionService")
                .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(failure));
            try {
                Prepared loaded = prepare(session, documents.readRevision(session.automationId, head).files(), session.draftId);
                if (session.directory != null) {
                    scratch.delete(session.directory);
                }
                session.directory = loaded.directory;
                session.base = loaded.base;
                session.engine = loaded.engine;
            } catch (EditorException reload) {
                Logger.getLogger("EditorSessionService")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(reload));
                session.frozen = true;
            }
        }
    }

    /** Carries this session's draft forward onto the current retained revision. */
    public synchronized JSONObject rebase(Session session, String requestId, JSONObject choices) throws IOException {
        // A rebase repeated with its last request id returns the stored result. Only a lost lock
        // and host writability are checked, so a pending draft choice does not block the rebase.
        try (EditorLease.Scope ignored = leases.enter(session.lease)) {
            requestId(requestId);
            if (requestId.equals(session.lastRebaseRequestId) && session.lastRebase != null) {
                return new JSONObject(session.lastRebase.toString()).put("replayed", true);
            }
            host.writable();
            if (session.lockLost) {
                throw lockLost();
            }
            JSONObject automation = documents.automation(session.automationId);
            String head = automation.getString("headRevision");
            JSONObject old = documents.draft(session.draftId);
            // A draft whose base is already the head has nothing to carry forward and gets 400.
            if (old.getString("baseRevision").equals(head)) {
                throw new EditorException(400, "INVALID_REQUEST", "The draft already uses the current version.");
            }
            JSONObject preview = documents.previewReapply(session.draftId, head);
            JSONArray conflicts = preview.getJSONArray("conflicts");
            Map<String, byte[]> resolutions = new HashMap<>();
            Set<String> deletes = new HashSet<>();
            // Every conflicting path needs a choice: "draft" keeps this draft's bytes and "saved"
            // keeps the head's. A path absent from the chosen side is deleted. For example,
            // conflicts ["a.json", "b.json"] with choices only for "a.json" gets 409 listing both.
            if (!conflicts.isEmpty()) {
                if (choices == null) {
                    throw new EditorException(409, "EDITOR_REBASE_CHOICES_REQUIRED",
                        "Some files changed in both versions. Choose which version to keep for each.",
                        new JSONObject().put("conflicts", conflicts));
                }
                Map<String, byte[]> mine = documents.readDraft(session.draftId,
                    old.getLong("draftRevision")).files();
                Map<String, byte[]> saved = documents.readRevision(session.automationId, head).files();
                for (Object value : conflicts) {
                    String path = (String) value;
                    String choice = choices.optString(path, "");
                    Map<String, byte[]> source = "draft".equals(choice) ? mine
                        : "saved".equals(choice) ? saved : null;
                    if (source == null) {
                        throw new EditorException(409, "EDITOR_REBASE_CHOICES_REQUIRED",
                            "Choose which version to keep for each file.",
                            new JSONObject().put("conflicts", conflicts));
                    }
                    if (source.containsKey(path)) {
                        resolutions.put(path, source.get(path));
                    } else {
                        deletes.add(path);
                    }
                }
            }
            // The reapply is pinned to the preview digest and files the result under the editor's
            // default session id, with the caller's request id.
            JSONObject next = documents.reapply(session.draftId, head,
                preview.getString("previewDigest"), DEFAULT_DRAFT_SESSION, resolutions, deletes, requestId);
            Prepared loaded;
            try {
                loaded = prepare(session,
                    documents.readDraft(next.getString("draftId"), next.getLong("draftRevision")).files(),
                    next.getString("draftId"));
            } catch (EditorException unreadable) {
                // If the new draft cannot be loaded, it is discarded while still open, so the old
                // draft stays the one this session edits.
                JSONObject created = draftOrNull(next.getString("draftId"));
                if (created != null && !created.optBoolean("closed", false)) {
                    documents.discardDraft(next.getString("draftId"), created.getLong("draftRevision"),
                        created.getLong("writerEpoch"), "editor-rebase-undo-" + nextId());
                }
                throw unreadable;
            }
            // The old draft is discarded only after the new one loaded. It is then installed, the
            // lease rebound and the new head acknowledged, so no choice is asked right after a
            // rebase.
            JSONObject current = draftOrNull(session.draftId);
            if (current != null && !current.optBoolean("closed", false)) {
                documents.discardDraft(session.draftId, current.getLong("draftRevision"),
                    current.getLong("writerEpoch"), "editor-rebase-close-" + nextId());
            }
            install(session, loaded, documents.draft(next.getString("draftId")),
                session.origin, automation);
            leases.bind(session.lease, session.draftId);
            acknowledgeAt(session.draftId, session.automationId);
            session.resumed = false;
            JSONObject result = new JSONObject().put("rebased", true).put("conflicts", conflicts);
            session.lastRebase = result;
            session.lastRebaseRequestId = requestId;
            return new JSONObject(result.toString());
        }
    }

    /** Discards this session's draft and retires its scratch directory. */
    public synchronized JSONObject discard(Session session, String requestId) throws IOException {
        try (EditorLease.Scope ignored = leases.enter(session.lease)) {
            // The draft is discarded only while it is open and still carries this session's writer
            // epoch. A null request id gets a generated one.
            JSONObject draft = draftOrNull(session.draftId);
            if (draft != null && !draft.optBoolean("closed", false)
                    && draft.getLong("writerEpoch") == session.writerEpoch) {
                documents.discardDraft(session.draftId, draft.getLong("draftRevision"),
                    session.writerEpoch, requestId == null ? "editor-discard-" + nextId() : requestId);
            }
            JSONObject response = new JSONObject().put("sessionId", session.id).put("discarded", true);
            // Recording the end before ending lets a later `require` by the same owner answer 410
            // with this response instead of 404.
            ended.put(session.id, new Ended(session.owner, response));
            end(session);
            return new JSONObject(response.toString());
        }
    }

    /** Releases the window's lease and keeps the session and its draft cached. */
    public synchronized JSONObject close(Session session) {
        // The session stays cached with its draft. The same window can resume it through
        // `require`, and an idle eviction after thirty minutes releases it.
        leases.release(session.lease);
        session.clientId = null;
        session.lastActive = now();
        // `draftKept` reports the store's changed flag, meaning the browser can expect the draft
        // to be offered again.
        return new JSONObject().put("sessionId", session.id).put("closed", true)
            .put("draftKept", changed(session));
    }

    /** Ends a cached session, discarding its draft when it holds no changes. */
    public synchronized void expire(Session session) {
        // A stale object no longer cached under its id is ignored, so expiring twice is harmless.
        if (sessions.get(session.id) != session) {
            return;
        }
        // An unchanged draft is discarded and a changed one kept. Removal and scratch deletion run
        // in the finally block even if releasing the lease throws.
        try {
            leases.release(session.lease);
            release(session);
        } finally {
            sessions.remove(session.id);
            scratch.delete(session.directory);
        }
    }

    private void evictIdle() {
        // For example, with now at 2,900,000 the threshold is 1,100,000, so a closed session last
        // active at 1,000,000 is released. Open sessions are not evicted however long they idle.
        long threshold = now() - IDLE_MILLIS;
        for (Session session : new ArrayList<>(sessions.values())) {
            if (session.clientId == null && session.lastActive < threshold) {
                release(session);
            }
        }
    }

    private void release(Session session) {
        // The draft is discarded only when it is open, unchanged and still at this session's
        // writer epoch. Changed drafts remain in the store, where `retainedDrafts` can list them.
        try (EditorLease.Scope ignored = leases.enterUnboundDraft(
                session.automationId, session.draftId)) {
            JSONObject draft = draftOrNull(session.draftId);
            if (draft != null && !draft.optBoolean("closed", false)
                    && draft.getLong("writerEpoch") == session.writerEpoch
                    && !draft.optBoolean("changed", false)) {
                documents.discardDraft(session.draftId, draft.getLong("draftRevision"),
                    session.writerEpoch, "editor-release-" + nextId());
            }
        } catch (IOException | RuntimeException alreadyGone) {
            Logger.getLogger("EditorSessionService")
                .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(alreadyGone));
        }
        // Store failures above are only logged, so the session is always ended.
        end(session);
    }

    private void end(Session session) {
        // Ending does not discard or change the draft; callers decide the draft's fate beforehand.
        leases.release(session.lease);
        sessions.remove(session.id);
        scratch.delete(session.directory);
    }

    /** Lists changed drafts that no session or lease currently holds. */
    public synchronized JSONArray retainedDrafts(String workspaceId, String automationId) {
        automation(workspaceId, automationId);
        // Drafts held by cached sessions of this automation, or bound to any lease, are left out,
        // so the list shows only drafts nobody is editing.
        Set<String> bound = new HashSet<>();
        for (Session session : sessions.values()) {
            if (session.automationId.equals(automationId)) {
                bound.add(session.draftId);
            }
        }
        JSONArray result = new JSONArray();
        JSONArray drafts = documents.listDrafts(automationId);
        JSONObject automation = documents.automation(automationId);
        for (int i = 0; i < drafts.length(); i++) {
            JSONObject draft = drafts.getJSONObject(i);
            if (!draft.optBoolean("closed", false) && !draft.optBoolean("conflictCopy", false)
                    && draft.optBoolean("changed", false)
                    && !bound.contains(draft.getString("draftId"))
                    && !leases.boundDraft(automationId, draft.getString("draftId"))) {
                String session = draft.optString("editSessionId", "");
                // A draft under the editor's default session id is "editor", one moved aside by
                // `setAside` is "set-aside", one with a source id is "candidate", and anything
                // else is "window".
                String kind = DEFAULT_DRAFT_SESSION.equals(session) ? "editor"
                    : session.startsWith("editor-retained-") ? "set-aside"
                    : !draft.optString("sourceId", "").isEmpty() ? "candidate" : "window";
                result.put(new JSONObject().put("draftId", draft.getString("draftId"))
                    .put("kind", kind)
                    .put("staleBase", !draft.getString("baseRevision")
                        .equals(automation.getString("headRevision")))
                    .put("interrupted", draft.optBoolean("interrupted", false)));
            }
        }
        return result;
    }

    /** Renders one retained draft under the given locale. */
    public synchronized JSONObject retainedSnapshot(String workspaceId, String automationId,
        String draftId, String locale) throws IOException {
        // Rendered from the draft's current revision in a throwaway analysis, so no session state
        // changes.
        JSONObject draft = retained(workspaceId, automationId, draftId);
        return analyze(documents.readDraft(draftId, draft.getLong("draftRevision")).files(),
            automationId, locale);
    }

    /** Discards one retained draft that is not open in an editor session. */
    public synchronized JSONObject discardRetained(String workspaceId, String automationId,
        String draftId, String requestId) throws IOException {
        try (EditorLease.Scope ignored = leases.enterUnboundDraft(automationId, draftId)) {
            requestId(requestId);
            host.writable();
            JSONObject draft = draftOrNull(draftId);
            // A draft of this automation that is already closed reports success, so a repeated
            // discard request returns the same answer.
            if (draft != null && draft.optBoolean("closed", false)
                    && automationId.equals(draft.optString("automationId"))) {
                return new JSONObject().put("draftId", draftId).put("discarded", true);
            }
            draft = retained(workspaceId, automationId, draftId);
            // A draft edited by any cached session, whatever its automation, cannot be discarded
            // from here.
            for (Session session : sessions.values()) {
                if (draftId.equals(session.draftId)) {
                    throw new EditorException(409, "EDITOR_DRAFT_IN_USE",
                        "This draft is open in the editor.");
                }
            }
            documents.discardDraft(draftId, draft.getLong("draftRevision"),
                draft.getLong("writerEpoch"), requestId);
            return new JSONObject().put("draftId", draftId).put("discarded", true);
        }
    }

    private JSONObject retained(String workspaceId, String automationId, String draftId) {
        automation(workspaceId, automationId);
        JSONObject draft = draftOrNull(draftId);
        // Unlike `openLocked`'s retained check, conflict copies pass here, so they can be rendered
        // and discarded.
        if (draft == null || !automationId.equals(draft.optString("automationId"))
                || draft.optBoolean("closed", false)) {
            throw new EditorException(404, "EDITOR_DRAFT_NOT_FOUND", "This draft is no longer available.");
        }
        return draft;
    }

    /** Returns an analyzed copy of the current retained application head. */
    public synchronized JSONObject headSnapshot(JSONObject automation, String locale) throws IOException {
        return revisionSnapshot(automation.getString("id"), automation.getString("headRevision"), locale);
    }

    /** Returns a copy of the cached analysis for a specific revision. */
    public synchronized JSONObject revisionSnapshot(String automationId, String revision, String locale) throws IOException {
        // The key joins automation, revision and locale with newlines, for example "a1\nr7\nen". A
        // null locale becomes the text "null".
        String key = automationId + '\n' + revision + '\n' + locale;
        JSONObject cached = analyses.get(key);
        if (cached == null) {
            cached = analyze(documents.readRevision(automationId, revision).files(), automationId, locale);
            analyses.put(key, cached);
        }
        // Each caller gets a copy, so changes to the response cannot alter the cached analysis.
        return new JSONObject(cached.toString());
    }

    /** Analyzes files in an isolated scratch application without retaining them as state. */
    public JSONObject analyze(Map<String, byte[]> files, String automationId, String locale) throws IOException {
        // Each analysis runs in a new scratch name, and its result passes through `publicSnapshot`
        // before it is returned or cached.
        return publicSnapshot(scratch.analyze("analysis-" + nextId(), files, automationId, locale));
    }

    private JSONObject publicSnapshot(JSONObject snapshot) {
        // After scrubbing, the application root path is blanked as well.
        JSONObject result = (JSONObject) scrubJson(snapshot);
        JSONObject application = result.optJSONObject("application");
        if (application != null) {
            application.put("rootPath", "");
        }
        return result;
    }

    /** Removes temporary absolute paths from text. */
    public String scrub(String text) {
        return scratch.scrub(text);
    }

    /** Creates a recursively scrubbed copy so temporary paths cannot reach a response. */
    public Object scrubJson(Object value) {
        return scratch.scrubJson(value);
    }

    private static String required(JSONObject body, String key) {
        // A missing key, or a value that is empty or only whitespace, gives 400 naming the key.
        String value = body.optString(key, "");
        if (value.isBlank()) {
            throw new EditorException(400, "INVALID_REQUEST", key + " is required.");
        }
        return value;
    }

    @Override
    public synchronized void close() {
        // Shuts down every cached session by releasing its lease and then deleting its scratch
        // directory; drafts are left in the store. Each failure is logged, and cleanup continues.
        Throwable failure = null;
        try {
            for (Session session : new ArrayList<>(sessions.values())) {
                try {
                    leases.release(session.lease);
                } catch (RuntimeException | Error unavailable) {
                    Logger.getLogger("EditorSessionService").log(
                        Level.WARNING,
                        "Failure: {0}",
                        FailureDiagnostics.describe(unavailable)
                    );
                    failure = closingFailure(failure, unavailable);
                } finally {
                    try {
                        scratch.delete(session.directory);
                    } catch (RuntimeException | Error unavailable) {
                        Logger.getLogger("EditorSessionService").log(
                            Level.WARNING,
                            "Failure: {0}",
                            FailureDiagnostics.describe(unavailable)
                        );
                        failure = closingFailure(failure, unavailable);
                    }
                }
            }
        } finally {
            // The maps are cleared and the scratch workspace closed even if the loop threw. The
            // first failure is rethrown only after all cleanup has run.
            sessions.clear();
            analyses.clear();
            try {
                scratch.close();
            } catch (RuntimeException | Error unavailable) {
                Logger.getLogger("EditorSessionService").log(
                    Level.WARNING,
                    "Failure: {0}",
                    FailureDiagnostics.describe(unavailable)
                );
                failure = closingFailure(failure, unavailable);
            }
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
    }

    private static Throwable closingFailure(Throwable first, Throwable next) {
        // Keeps the first failure and attaches later ones as suppressed. For example, a lease
        // failure then a scratch failure throws the lease failure carrying the scratch failure;
        // the identity check avoids suppressing an exception onto itself.
        if (first == null) {
            return next;
        }
        if (first != next) {
            first.addSuppressed(next);
        }
        return first;
    }
}
