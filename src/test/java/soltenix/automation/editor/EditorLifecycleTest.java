/*
 * Tests how edit sessions and their drafts end and how read-only snapshots are produced. A fixed
 * clock lets the idle limit be crossed by exact milliseconds. Closing, expiring and shutting the
 * service down are each checked for what they leave in the store: changed drafts stay retained,
 * and unchanged ones are closed on idle eviction. Snapshot and analysis calls must return
 * independent copies and leave no scratch folders, and scrubbing maps scratch paths back to
 * document paths.
 */
package soltenix.automation.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Closing and ending sessions, retained drafts, revision snapshots and path scrubbing. */
class EditorLifecycleTest extends EditorTestBase {

    /**
     * Pins the service's clock to an exact epoch millisecond; stopEditor in the base class removes
     * it after each test.
     */
    private static void clockAt(long millis) {
        EditorSessionService.recordingClock.set(Clock.fixed(Instant.ofEpochMilli(millis), ZoneOffset.UTC));
    }

    @Test
    void closeKeepsTheSessionUntilExpiryOrIdleEviction() throws IOException {
        clockAt(1_000_000L);
        EditorSessionService.Session session = open();
        // Nothing was edited, so closing reports no draft kept.
        assertFalse(editor.close(session).getBoolean("draftKept"));
        // Exactly IDLE_MILLIS after the close is still inside the limit, so another window of the
        // same owner gets the same session object back.
        clockAt(1_000_000L + EditorSessionService.IDLE_MILLIS);
        assertSame(session, editor.open(alice, OTHER_WINDOW, WORKSPACE, AUTOMATION, "en", null));
        editor.close(session);
        // The second close happened at 1,000,000 + IDLE_MILLIS, so this open comes IDLE_MILLIS + 1
        // ms later, one past the limit, and the old session is evicted.
        clockAt(1_000_001L + 2 * EditorSessionService.IDLE_MILLIS);
        EditorSessionService.Session fresh = editor.open(alice, OTHER_WINDOW, WORKSPACE, AUTOMATION, "en", null);
        assertNotEquals(session.id, fresh.id);
        // Eviction closes the unchanged draft in the store, and the old session id no longer
        // resolves.
        assertTrue(store.draft(session.draftId).getBoolean("closed"));
        refused(404, "EDIT_SESSION_NOT_FOUND", () -> editor.require(alice, session.id, OTHER_WINDOW));

        editor.command(fresh, "command-0001", set(MESSAGE, "Kept"));
        assertTrue(editor.close(fresh).getBoolean("draftKept"));
        // Expiry drops the session but leaves the changed draft open, listed as retained with kind
        // editor.
        editor.expire(fresh);
        refused(404, "EDIT_SESSION_NOT_FOUND", () -> editor.require(alice, fresh.id, OTHER_WINDOW));
        assertFalse(store.draft(fresh.draftId).getBoolean("closed"));
        assertEquals("editor", editor.retainedDrafts(WORKSPACE, AUTOMATION).getJSONObject(0).getString("kind"));
    }

    @Test
    void retainedDraftsAreListedRenderedAndDiscarded() throws IOException {
        // A changed draft filed under another edit session; the draft of the session opened next
        // is in use and must not be listed.
        String kept = draftElsewhere("window-session", "Kept elsewhere");
        EditorSessionService.Session session = open();
        editor.command(session, "command-0001", set(MESSAGE, "Open here"));
        JSONArray drafts = editor.retainedDrafts(WORKSPACE, AUTOMATION);
        assertEquals(1, drafts.length());
        JSONObject listed = drafts.getJSONObject(0);
        assertEquals(kept, listed.getString("draftId"));
        assertEquals("window", listed.getString("kind"));
        // The head has not moved since that draft was opened, so its base is not stale.
        assertFalse(listed.getBoolean("staleBase"));

        JSONObject snapshot = editor.retainedSnapshot(WORKSPACE, AUTOMATION, kept, "en");
        assertEquals("Kept elsewhere", message(snapshot));
        assertEquals("", snapshot.getJSONObject("application").getString("rootPath"));
        // A draft held by a live session cannot be discarded.
        refused(409, "EDITOR_DRAFT_IN_USE",
            () -> editor.discardRetained(WORKSPACE, AUTOMATION, session.draftId, "discard-0001"));
        assertTrue(editor.discardRetained(WORKSPACE, AUTOMATION, kept, "discard-0002").getBoolean("discarded"));
        // A second discard of the same draft under a new request id still reports success.
        assertTrue(editor.discardRetained(WORKSPACE, AUTOMATION, kept, "discard-0003").getBoolean("discarded"));
        assertEquals(0, editor.retainedDrafts(WORKSPACE, AUTOMATION).length());
        refused(404, "EDITOR_DRAFT_NOT_FOUND", () -> editor.retainedSnapshot(WORKSPACE, AUTOMATION, kept, "en"));
    }

    @Test
    void headAndRevisionSnapshotsAreAnalyzedCopies() throws IOException {
        JSONObject head = editor.headSnapshot(store.automation(AUTOMATION), "en");
        assertEquals("${greeting}", message(head));
        assertEquals("", head.getJSONObject("application").getString("rootPath"));
        // A nested operation carries its path from the template root: the first child in the if
        // operation's then branch.
        assertEquals("operations[1].parameters.then[0]", head.getJSONObject("templateDocuments")
            .getJSONObject("main").getJSONArray("operations").getJSONObject(1).getJSONArray("children")
            .getJSONObject(0).getString("operationPath"));
        // The later snapshots below still contain the main template, so this edit of the returned
        // object must not reach the service.
        head.getJSONObject("templateDocuments").remove("main");

        saveElsewhere("Newer", APP_TEXT);
        assertEquals("Newer", message(editor.headSnapshot(store.automation(AUTOMATION), "en")));
        // The head is now r2, yet revision r1 still renders its own message.
        assertEquals("${greeting}", message(editor.revisionSnapshot(AUTOMATION, "r1", "en")));

        JSONObject analysis = editor.analyze(Map.of("app.json", APP_TEXT.getBytes()), AUTOMATION, "en");
        assertEquals("MAIN_TEMPLATE_MISSING", analysis.getJSONArray("issues").getJSONObject(0).getString("code"));
        // No session is open in this test, so any folder left under scratch would come from the
        // snapshot or analysis calls.
        try (Stream<Path> left = Files.list(temp.resolve("scratch"))) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void scrubRemovesScratchPaths() throws IOException {
        // Laid out as a session's scratch copy: scratch root, session folder, automation id, then
        // the document path.
        String path = temp.resolve("scratch").resolve("edit-1-abcdefgh").resolve(AUTOMATION).resolve(MAIN).toString();
        // Everything up to and including the automation folder is cut, leaving the document path.
        assertEquals("see templates/main.json", editor.scrub("see " + path));
        JSONObject value = new JSONObject().put("files", new JSONArray().put(path)).put("count", 1);
        JSONObject scrubbed = (JSONObject) editor.scrubJson(value);
        assertEquals(MAIN, scrubbed.getJSONArray("files").getString(0));
        assertEquals(1, scrubbed.getInt("count"));
        // The input still holds the absolute path, so scrubJson returns a new value and leaves
        // non-string values as they are.
        assertEquals(path, value.getJSONArray("files").getString(0));
    }

    @Test
    void closingTheServiceRemovesItsScratchFolders() throws IOException {
        EditorSessionService.Session session = open();
        try (Stream<Path> folders = Files.list(temp.resolve("scratch"))) {
            // One open session owns exactly one scratch folder.
            assertEquals(1, folders.count());
        }
        // Closing the service removes the scratch root and forgets its sessions, but it does not
        // close their drafts in the store.
        editor.close();
        assertFalse(Files.exists(temp.resolve("scratch")));
        assertNull(editor.forAutomation(alice, AUTOMATION));
        assertFalse(store.draft(session.draftId).getBoolean("closed"));
    }
}
