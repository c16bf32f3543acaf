/*
 * Shared setup for the editor tests. Each test gets a fresh revision store in a temporary folder,
 * with one workspace holding the orders automation, and an editor service joined to a file scratch
 * workspace and a host the test controls. Helpers build set commands, assert refusals by status
 * and code, and read messages from snapshots and stored drafts. Other helpers act as another
 * editor by writing drafts and saving heads straight through the store. After each test the
 * service is closed and the pinned clock cleared, so no scratch state or time carries over.
 */
package soltenix.automation.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import soltenix.automation.document.ExternalDraftApproval;
import soltenix.automation.document.RevisionStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** The library joined as a web host joins it: the real store, approval and scratch workspace. */
abstract class EditorTestBase {
    static final String WORKSPACE = "workspace-1";
    static final String AUTOMATION = "orders";
    static final String WINDOW = "window-one";
    static final String OTHER_WINDOW = "window-two";
    static final String MAIN = "templates/main.json";
    /**
     * JSON pointer to the message of the first operation in the main template, which starts as
     * ${greeting}.
     */
    static final String MESSAGE = "/operations/0/parameters/message";
    static final String APP_TEXT = "{\"mainTemplateId\": \"main\","
        + " \"variables\": [{\"name\": \"greeting\", \"initialValue\": \"Hello\"}], \"connectionSlots\": []}";
    /**
     * A log operation and an if operation whose then branch holds a nested log, so snapshots
     * contain a nested operation path; apiKey is marked secret.
     */
    static final String MAIN_TEXT = "{\"parameters\": [{\"name\": \"customer\", \"defaultValue\": \"ACME\"},"
        + " {\"name\": \"apiKey\", \"defaultValue\": \"k-123\", \"secret\": true}],"
        + " \"variables\": [{\"name\": \"count\", \"initialValue\": 0}],"
        + " \"operations\": [{\"type\": \"log\", \"parameters\": {\"message\": \"${greeting}\"}},"
        + " {\"type\": \"if\", \"parameters\": {\"condition\": \"${count > 0}\", \"then\":"
        + " [{\"type\": \"log\", \"parameters\": {\"message\": \"${count} for ${customer}\"}}]}}]}";

    /** Accepts writes while `writable`; grants the handoff it holds and records releases. */
    static final class TestHost implements EditorSessionService.Host {
        /**
         * When false, writable() refuses with 503 READ_ONLY.
         */
        boolean writable = true;
        /**
         * Returned unchanged by every acquireHandoff call; null unless a test sets it.
         */
        JSONObject grant;
        /**
         * Handoff refs in the order that releaseHandoff received them.
         */
        final List<String> released = new ArrayList<>();

        @Override
        public void writable() {
            if (!writable) {
                throw new EditorSessionService.EditorException(503, "READ_ONLY", "The host is read-only.");
            }
        }

        @Override
        public JSONObject acquireHandoff(Object owner, String draftId, String editorHandoffRef) {
            return grant;
        }

        @Override
        public void releaseHandoff(Object owner, String editorHandoffRef) {
            released.add(editorHandoffRef);
        }
    }

    /**
     * A new folder for each test, which JUnit removes afterwards.
     */
    @TempDir
    Path temp;
    RevisionStore store;
    FileScratchWorkspace scratch;
    EditorSessionService editor;
    final TestHost host = new TestHost();
    /**
     * Owners are plain objects, told apart only by identity.
     */
    final Object alice = new Object();
    final Object bob = new Object();

    @BeforeEach
    void startEditor() throws IOException {
        store = new RevisionStore(temp.resolve("store"));
        store.registerWorkspace(WORKSPACE);
        // The tests read this first revision of the automation as r1.
        store.createAutomation(WORKSPACE, AUTOMATION, application());
        editor = service(store, "scratch");
    }

    @AfterEach
    void stopEditor() {
        editor.close();
        // Clears any clock a test pinned, so it does not carry into the next test.
        EditorSessionService.recordingClock.remove();
    }

    EditorSessionService service(RevisionStore documents, String scratchFolder) throws IOException {
        // Replaces the scratch field as a side effect, so the field holds the workspace of the
        // last service built.
        scratch = new FileScratchWorkspace(temp.resolve(scratchFolder));
        return new EditorSessionService(documents, new ExternalDraftApproval(documents), scratch, host);
    }

    static Map<String, byte[]> application() {
        // A fresh, sorted, mutable map on each call, so callers may replace entries without
        // touching anyone else's copy.
        Map<String, byte[]> files = new TreeMap<>();
        files.put("app.json", APP_TEXT.getBytes(StandardCharsets.UTF_8));
        files.put(MAIN, MAIN_TEXT.getBytes(StandardCharsets.UTF_8));
        return files;
    }

    EditorSessionService.Session open() throws IOException {
        return editor.open(alice, WINDOW, WORKSPACE, AUTOMATION, "en", null);
    }

    static JSONObject set(String path, Object value) {
        // A set command on the main template; path is a JSON pointer into that document.
        return new JSONObject().put("op", "set").put("document", MAIN).put("path", path).put("value", value);
    }

    static EditorSessionService.EditorException refused(int status, String code, Executable action) {
        EditorSessionService.EditorException failure =
            assertThrows(EditorSessionService.EditorException.class, action);
        assertEquals(code, failure.code);
        assertEquals(status, failure.status);
        return failure;
    }

    /** The message of the first operation in a snapshot. */
    static String message(JSONObject snapshot) {
        return snapshot.getJSONObject("templateDocuments").getJSONObject("main").getJSONArray("operations")
            .getJSONObject(0).getJSONObject("parameters").getString("message");
    }

    /** The first operation's message as the store holds it in the draft. */
    String draftMessage(String draftId) {
        // Reads the draft at its latest revision number, as the store's draft record gives it.
        byte[] main = store.readDraft(draftId, store.draft(draftId).getLong("draftRevision")).files().get(MAIN);
        return new JSONObject(new String(main, StandardCharsets.UTF_8)).getJSONArray("operations")
            .getJSONObject(0).getJSONObject("parameters").getString("message");
    }

    /** A changed draft filed under another edit session, as another editor would leave it. */
    String draftElsewhere(String editSessionId, String message) throws IOException {
        JSONObject draft = store.openDraft(AUTOMATION, editSessionId, false);
        Map<String, byte[]> files = application();
        files.put(MAIN, MAIN_TEXT.replace("${greeting}", message).getBytes(StandardCharsets.UTF_8));
        // Mirroring needs the writer epoch returned by openDraft; each call gets a fresh random
        // request id.
        store.mirrorDraft(draft.getString("draftId"), draft.getLong("writerEpoch"),
            () -> "mirror-" + UUID.randomUUID(), files);
        return draft.getString("draftId");
    }

    /** Saves a new head from another editor: `message` in the main template, `appText` as app.json. */
    void saveElsewhere(String message, String appText) throws IOException {
        // Two mirrors on one draft, first the message and then app.json, before it is saved
        // against the current head.
        String draftId = draftElsewhere("elsewhere-" + UUID.randomUUID(), message);
        Map<String, byte[]> files = store.readDraft(draftId, store.draft(draftId).getLong("draftRevision")).files();
        files.put("app.json", appText.getBytes(StandardCharsets.UTF_8));
        JSONObject draft = store.mirrorDraft(draftId, store.draft(draftId).getLong("writerEpoch"),
            () -> "mirror-" + UUID.randomUUID(), files);
        // The head is read just before saving, so the save builds on whatever head the store holds
        // now.
        store.saveDraft(draftId, draft.getLong("draftRevision"), draft.getLong("writerEpoch"),
            store.automation(AUTOMATION).getString("headRevision"), "elsewhere-" + UUID.randomUUID());
    }
}
