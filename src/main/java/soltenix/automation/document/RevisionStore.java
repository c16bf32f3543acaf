/*
 * Keeps automations, their immutable revisions and their editor drafts as plain files under one
 * root folder: `workspaces.json`, `automations/<id>/automation.json` with each revision's files
 * under `automations/<id>/revisions/<revision>/`, `drafts/<draftId>/draft.json` with the draft's
 * current files under `drafts/<draftId>/<draftRevision>/`, and one JSON file per recorded request
 * outcome under `outcomes/`. Every draft write is pinned to the writer epoch (and, except for the
 * mirror, the draft revision) its caller read. Drafts left open when the store was last used come
 * back marked `interrupted`.
 */
package soltenix.automation.document;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable automations, revisions and drafts under one root folder. */
public class RevisionStore {

    /** Files of one revision or draft revision, keyed by relative path with `/`. */
    public record Contents(Map<String, byte[]> files) {
    }

    /** An automation together with one of its drafts, read in one call. */
    public static final class EditorState {
        public final JSONObject automation;
        /** Null when the draft is unknown or belongs to another automation. */
        public final JSONObject draft;

        EditorState(JSONObject automation, JSONObject draft) {
            this.automation = automation;
            this.draft = draft;
        }
    }

    private final Path root;

    /** Opens the store; drafts that were open before are reported as interrupted from now on. */
    public RevisionStore(Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        Files.createDirectories(this.root.resolve("drafts"));
        Files.createDirectories(this.root.resolve("automations"));
        Files.createDirectories(this.root.resolve("outcomes"));
        for (JSONObject draft : drafts()) {
            if (!draft.optBoolean("closed", false)) {
                writeDraft(draft.put("interrupted", true));
            }
        }
    }

    /** Registers a workspace; registering it again changes nothing. */
    public synchronized void registerWorkspace(String workspaceId) throws IOException {
        JSONArray workspaces = listWorkspaces();
        for (int i = 0; i < workspaces.length(); i++) {
            if (workspaceId.equals(workspaces.getJSONObject(i).getString("workspaceId"))) return;
        }
        write(root.resolve("workspaces.json"),
            workspaces.put(new JSONObject().put("workspaceId", workspaceId)).toString(2));
    }

    /** Creates an automation whose first revision holds `files`. */
    public synchronized JSONObject createAutomation(String workspaceId, String automationId,
            Map<String, byte[]> files) throws IOException {
        return create(new JSONObject().put("id", automationId).put("workspaceId", workspaceId)
            .put("source", "internal"), files);
    }

    /**
     * Creates an automation whose files live in an outside folder; its first revision is the
     * folder's present content.
     */
    public synchronized JSONObject createExternalAutomation(String workspaceId, String automationId,
            Path folder) throws IOException {
        Path outside = folder.toAbsolutePath().normalize();
        return create(new JSONObject().put("id", automationId).put("workspaceId", workspaceId)
            .put("source", "external").put("folder", outside.toString()), readTree(outside));
    }

    private JSONObject create(JSONObject automation, Map<String, byte[]> files) throws IOException {
        String automationId = automation.getString("id");
        if (!automationId.matches("[A-Za-z0-9._-]{1,100}") || automationId.matches("\\.+")) {
            throw new DocumentException("INVALID_AUTOMATION", "Automation id is not a portable name.");
        }
        if (Files.exists(automationFile(automationId))) {
            throw new DocumentException("AUTOMATION_EXISTS", "Automation already exists.");
        }
        writeTree(revisionFolder(automationId, "r1"), files);
        automation.put("headRevision", "r1");
        writeAutomation(automation);
        return automation;
    }

    public synchronized JSONArray listWorkspaces() {
        Path file = root.resolve("workspaces.json");
        return Files.exists(file) ? new JSONArray(read(file)) : new JSONArray();
    }

    public synchronized JSONObject automation(String automationId) {
        Path file = automationFile(automationId);
        if (!automationId.matches("[A-Za-z0-9._-]{1,100}") || !Files.isRegularFile(file)) {
            throw new DocumentException("AUTOMATION_NOT_FOUND", "Automation not found.");
        }
        return new JSONObject(read(file));
    }

    /** Fails with AUTOMATION_NOT_FOUND when the automation can no longer be edited. */
    public synchronized void checkEditorAccess(String automationId) {
        automation(automationId);
    }

    public synchronized JSONObject draft(String draftId) {
        Path file = draftFolder(draftId).resolve("draft.json");
        if (!draftId.matches("draft-[0-9a-f-]{36}") || !Files.isRegularFile(file)) {
            throw new DocumentException("DRAFT_NOT_FOUND", "Draft not found.");
        }
        return new JSONObject(read(file));
    }

    /** Lists every draft of the automation, open and closed, oldest first. */
    public synchronized JSONArray listDrafts(String automationId) {
        JSONArray result = new JSONArray();
        for (JSONObject draft : drafts()) {
            if (automationId.equals(draft.getString("automationId"))) result.put(draft);
        }
        return result;
    }

    /** The newest open draft filed under the edit session id, or null. */
    public synchronized String reusableDraftId(String automationId, String editSessionId) {
        String found = null;
        for (JSONObject draft : drafts()) {
            if (automationId.equals(draft.getString("automationId"))
                    && editSessionId.equals(draft.getString("editSessionId"))
                    && !draft.optBoolean("closed", false)) {
                found = draft.getString("draftId");
            }
        }
        return found;
    }

    /**
     * Reopens the reusable draft with a new writer epoch, which fences out its previous writer, or
     * starts a new draft at the head revision.
     */
    public synchronized JSONObject openDraft(String automationId, String editSessionId, boolean reuse)
            throws IOException {
        String reusable = reuse ? reusableDraftId(automationId, editSessionId) : null;
        if (reusable != null) {
            JSONObject draft = draft(reusable);
            return writeDraft(draft.put("writerEpoch", draft.getLong("writerEpoch") + 1)
                .put("interrupted", false));
        }
        JSONObject automation = automation(automationId);
        String head = automation.getString("headRevision");
        return newDraft(automationId, editSessionId, head, readRevision(automationId, head).files());
    }

    private JSONObject newDraft(String automationId, String editSessionId, String baseRevision,
            Map<String, byte[]> files) throws IOException {
        // Drafts are closed, never removed, so the count orders them by creation.
        JSONObject draft = new JSONObject().put("draftId", "draft-" + UUID.randomUUID())
            .put("automationId", automationId).put("editSessionId", editSessionId)
            .put("draftRevision", 1L).put("writerEpoch", 1L).put("baseRevision", baseRevision)
            .put("sequence", drafts().size() + 1)
            .put("closed", false).put("interrupted", false).put("conflictCopy", false);
        writeTree(draftFolder(draft.getString("draftId")).resolve("1"), files);
        return writeDraft(draft.put("changed", !same(files, readRevision(automationId, baseRevision).files())));
    }

    public synchronized EditorState editorState(String automationId, String draftId) {
        JSONObject automation = automation(automationId);
        JSONObject draft = null;
        try {
            draft = draft(draftId);
        } catch (DocumentException missing) {
            // A draft that is gone reads as null.
        }
        return new EditorState(automation, draft != null
            && automationId.equals(draft.getString("automationId")) ? draft : null);
    }

    public synchronized Contents readDraft(String draftId, long draftRevision) {
        JSONObject draft = draft(draftId);
        if (draft.getLong("draftRevision") != draftRevision) {
            throw new DocumentException("DRAFT_REVISION_CONFLICT", "The draft has moved on.");
        }
        return new Contents(readTree(draftFolder(draftId).resolve(String.valueOf(draftRevision))));
    }

    public synchronized Contents readRevision(String automationId, String revision) {
        Path folder = revisionFolder(automationId, revision);
        if (!revision.matches("r[0-9]+") || !Files.isDirectory(folder)) {
            throw new DocumentException("REVISION_NOT_FOUND", "Revision not found.");
        }
        return new Contents(readTree(folder));
    }

    /**
     * Writes the full working file set as the draft's next revision. Identical files write
     * nothing and ask for no request id.
     */
    public synchronized JSONObject mirrorDraft(String draftId, long writerEpoch, Supplier<String> requestIds,
            Map<String, byte[]> files) throws IOException {
        JSONObject draft = writable(draftId, draft(draftId).getLong("draftRevision"), writerEpoch);
        long revision = draft.getLong("draftRevision");
        Path current = draftFolder(draftId).resolve(String.valueOf(revision));
        if (same(files, readTree(current))) {
            return draft;
        }
        String requestId = requestIds.get();
        writeTree(draftFolder(draftId).resolve(String.valueOf(revision + 1)), files);
        draft.put("draftRevision", revision + 1).put("changed", !same(files,
            readRevision(draft.getString("automationId"), draft.getString("baseRevision")).files()));
        writeDraft(draft);
        deleteTree(current);
        record(requestId, new JSONObject().put("automationId", draft.getString("automationId"))
            .put("draftId", draftId).put("draftRevision", revision + 1));
        return draft;
    }

    /** Closes the draft. */
    public synchronized JSONObject discardDraft(String draftId, long draftRevision, long writerEpoch,
            String requestId) throws IOException {
        JSONObject draft = writable(draftId, draftRevision, writerEpoch);
        writeDraft(draft.put("closed", true));
        return record(requestId, new JSONObject().put("automationId", draft.getString("automationId"))
            .put("draftId", draftId).put("discarded", true));
    }

    /** Files the draft under another edit session id with a new writer epoch. */
    public synchronized JSONObject takeoverDraft(String draftId, long draftRevision, long writerEpoch,
            String editSessionId, String requestId) throws IOException {
        JSONObject draft = writable(draftId, draftRevision, writerEpoch);
        writeDraft(draft.put("editSessionId", editSessionId).put("writerEpoch", writerEpoch + 1)
            .put("interrupted", false));
        record(requestId, new JSONObject().put("automationId", draft.getString("automationId"))
            .put("draftId", draftId).put("editSessionId", editSessionId));
        return draft;
    }

    /**
     * Makes the draft's files the automation's new head revision and closes the draft. The save is
     * refused with `success: false` when the head is no longer `expectedHead`; a repeated request id
     * returns the recorded result.
     */
    public synchronized JSONObject saveDraft(String draftId, long draftRevision, long writerEpoch,
            String expectedHead, String requestId) throws IOException {
        JSONObject replay = requestOutcome(requestId);
        if (replay != null) return replay;
        JSONObject draft = writable(draftId, draftRevision, writerEpoch);
        JSONObject automation = automation(draft.getString("automationId"));
        String previous = automation.getString("headRevision");
        if (!previous.equals(expectedHead)) {
            return new JSONObject().put("success", false).put("headRevision", previous);
        }
        String head = "r" + (Long.parseLong(previous.substring(1)) + 1);
        writeTree(revisionFolder(automation.getString("id"), head),
            readDraft(draftId, draftRevision).files());
        writeAutomation(automation.put("headRevision", head));
        writeDraft(draft.put("closed", true));
        return record(requestId, new JSONObject().put("automationId", automation.getString("id"))
            .put("draftId", draftId).put("success", true).put("headRevision", head)
            .put("previousHeadRevision", previous));
    }

    /** The result recorded for a request id, or null. */
    public synchronized JSONObject requestOutcome(String requestId) {
        Path file = outcomeFile(requestId);
        return Files.isRegularFile(file) ? new JSONObject(read(file)) : null;
    }

    /**
     * Lists the paths that both the draft and the head changed differently since the draft's base,
     * with a digest that pins the preview to this draft revision and head.
     */
    public synchronized JSONObject previewReapply(String draftId, String head) {
        JSONObject draft = draft(draftId);
        return new JSONObject().put("conflicts", new JSONArray(conflicts(draft, head)))
            .put("previewDigest", previewDigest(draft, head));
    }

    /**
     * Starts a new open draft at `head` that carries the draft's own changes, the given resolutions
     * of conflicting paths and the given deletions. The source draft stays as it is.
     */
    public synchronized JSONObject reapply(String draftId, String head, String previewDigest,
            String editSessionId, Map<String, byte[]> resolutions, Set<String> deletes, String requestId)
            throws IOException {
        JSONObject draft = draft(draftId);
        if (draft.optBoolean("closed", false) || !previewDigest(draft, head).equals(previewDigest)) {
            throw new DocumentException("REAPPLY_PREVIEW_CONFLICT", "The draft or head changed since the preview.");
        }
        String automationId = draft.getString("automationId");
        Map<String, byte[]> base = readRevision(automationId, draft.getString("baseRevision")).files();
        Map<String, byte[]> mine = readDraft(draftId, draft.getLong("draftRevision")).files();
        Map<String, byte[]> files = new TreeMap<>(readRevision(automationId, head).files());
        for (String path : union(base, mine)) {
            // Paths the draft changed are carried over; conflicting ones take the given choice.
            if (!Arrays.equals(base.get(path), mine.get(path))) {
                if (mine.containsKey(path)) files.put(path, mine.get(path));
                else files.remove(path);
            }
        }
        for (String path : conflicts(draft, head)) {
            if (!resolutions.containsKey(path) && !deletes.contains(path)) {
                throw new DocumentException("REAPPLY_CONFLICT", "A conflicting file has no choice: " + path);
            }
        }
        files.putAll(resolutions);
        files.keySet().removeAll(deletes);
        JSONObject next = newDraft(automationId, editSessionId, head, files);
        record(requestId, new JSONObject().put("automationId", automationId)
            .put("draftId", next.getString("draftId")).put("sourceDraftId", draftId));
        return next;
    }

    private Set<String> conflicts(JSONObject draft, String head) {
        String automationId = draft.getString("automationId");
        Map<String, byte[]> base = readRevision(automationId, draft.getString("baseRevision")).files();
        Map<String, byte[]> mine = readDraft(draft.getString("draftId"), draft.getLong("draftRevision")).files();
        Map<String, byte[]> theirs = readRevision(automationId, head).files();
        Set<String> result = new TreeSet<>();
        Set<String> paths = union(base, mine);
        paths.addAll(theirs.keySet());
        for (String path : paths) {
            if (!Arrays.equals(base.get(path), mine.get(path))
                    && !Arrays.equals(base.get(path), theirs.get(path))
                    && !Arrays.equals(mine.get(path), theirs.get(path))) {
                result.add(path);
            }
        }
        return result;
    }

    private static String previewDigest(JSONObject draft, String head) {
        return digest((draft.getString("draftId") + '\n' + draft.getLong("draftRevision") + '\n'
            + draft.getString("baseRevision") + '\n' + head).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the draft when it is open at `draftRevision` under `writerEpoch` and its automation
     * has no unfinished external save.
     */
    JSONObject writable(String draftId, long draftRevision, long writerEpoch) {
        JSONObject draft = draft(draftId);
        if (draft.optBoolean("closed", false)) {
            throw new DocumentException("DRAFT_CLOSED_CONFLICT", "The draft was closed.");
        }
        if (draft.getLong("writerEpoch") != writerEpoch) {
            throw new DocumentException("DRAFT_WRITER_CONFLICT", "Another writer holds the draft.");
        }
        if (draft.getLong("draftRevision") != draftRevision) {
            throw new DocumentException("DRAFT_REVISION_CONFLICT", "The draft has moved on.");
        }
        if (!automation(draft.getString("automationId")).optString("pendingTransactionId").isEmpty()) {
            throw new DocumentException("PARTIAL_COMMIT_REVIEW_REQUIRED",
                "An external save stopped part way and must be reviewed first.");
        }
        return draft;
    }

    /** Records `outcome` under the request id and returns it. */
    JSONObject record(String requestId, JSONObject outcome) throws IOException {
        write(outcomeFile(requestId), outcome.toString());
        return outcome;
    }

    void writeAutomation(JSONObject automation) throws IOException {
        write(automationFile(automation.getString("id")), automation.toString(2));
    }

    private JSONObject writeDraft(JSONObject draft) throws IOException {
        write(draftFolder(draft.getString("draftId")).resolve("draft.json"), draft.toString(2));
        return draft;
    }

    private Collection<JSONObject> drafts() {
        TreeMap<Long, JSONObject> result = new TreeMap<>();
        try (Stream<Path> folders = Files.list(root.resolve("drafts"))) {
            folders.map(folder -> folder.resolve("draft.json")).filter(Files::isRegularFile)
                .map(file -> new JSONObject(read(file)))
                .forEach(draft -> result.put(draft.getLong("sequence"), draft));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return result.values();
    }

    private Path automationFile(String automationId) {
        return root.resolve("automations").resolve(automationId).resolve("automation.json");
    }

    private Path revisionFolder(String automationId, String revision) {
        return root.resolve("automations").resolve(automationId).resolve("revisions").resolve(revision);
    }

    private Path draftFolder(String draftId) {
        return root.resolve("drafts").resolve(draftId);
    }

    private Path outcomeFile(String requestId) {
        if (!requestId.matches("[A-Za-z0-9_.:-]{1,200}") || requestId.matches("\\.+")) {
            throw new DocumentException("INVALID_REQUEST", "Request id is not a portable name.");
        }
        return root.resolve("outcomes").resolve(requestId + ".json");
    }

    static boolean same(Map<String, byte[]> first, Map<String, byte[]> second) {
        if (!first.keySet().equals(second.keySet())) return false;
        for (String path : first.keySet()) {
            if (!Arrays.equals(first.get(path), second.get(path))) return false;
        }
        return true;
    }

    static Set<String> union(Map<String, byte[]> first, Map<String, byte[]> second) {
        Set<String> paths = new TreeSet<>(first.keySet());
        paths.addAll(second.keySet());
        return paths;
    }

    static String digest(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }

    /** Reads every regular file under `folder`, keyed by relative path with `/`, in path order. */
    static Map<String, byte[]> readTree(Path folder) {
        Map<String, byte[]> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                files.put(folder.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return files;
    }

    private static void writeTree(Path folder, Map<String, byte[]> files) throws IOException {
        Files.createDirectories(folder);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Path target = folder.resolve(file.getKey()).normalize();
            if (!target.startsWith(folder)) {
                throw new DocumentException("INVALID_PATH", "File path escapes its folder: " + file.getKey());
            }
            Files.createDirectories(target.getParent());
            Files.write(target, file.getValue());
        }
    }

    private static void deleteTree(Path folder) throws IOException {
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** Replaces the file through a temporary sibling, so a crash leaves the old or the new text. */
    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, text);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
