/*
 * Tests saving an edited draft as a new head, both for automations held in the store and for ones
 * backed by an outside folder, along with rebasing and discarding. Each save, rebase and discard
 * carries a request id: repeating the id replays the recorded result, and saveOutcome reports a
 * save's state by automation and id. An external save must send back the baselineId and
 * candidateDigest from savePreview in a confirmed approval. A write that stops part way leaves a
 * pending transaction that blocks further commands. Saves by other editors are made through the
 * base class to force a rebase.
 */
package soltenix.automation.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import soltenix.automation.document.DocumentException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Saving internal and external automations, rebasing onto a newer head and discarding. */
class EditorSaveTest extends EditorTestBase {

    @Test
    void internalSaveCommitsANewHeadAndIsReplayed() throws IOException {
        EditorSessionService.Session session = open();
        String edited = session.draftId;
        editor.command(session, "command-0001", set(MESSAGE, "Saved"));
        // The first save of an edited r1 draft commits r2 and names r1 as the previous head.
        JSONObject saved = editor.save(session, "save-request-1", null, false);
        assertEquals("committed", saved.getString("state"));
        assertEquals("r2", saved.getString("headRevision"));
        assertEquals("r1", saved.getString("previousHeadRevision"));
        assertEquals(MAIN, saved.getJSONArray("savedFiles").getString(0));
        assertTrue(new String(store.readRevision(AUTOMATION, "r2").files().get(MAIN), StandardCharsets.UTF_8)
            .contains("Saved"));

        JSONObject outcome = editor.saveOutcome(AUTOMATION, "save-request-1");
        assertEquals("committed", outcome.getString("state"));
        assertEquals(MAIN, outcome.getJSONArray("savedFiles").getString(0));
        // The same request id again returns the stored result marked as replayed, and no new
        // revision is made.
        assertTrue(editor.save(session, "save-request-1", null, false).getBoolean("replayed"));
        // Outcomes are keyed by both automation and request id; a match on only one of them is not
        // found.
        assertEquals("not-found", editor.saveOutcome("billing", "save-request-1").getString("state"));
        assertEquals("not-found", editor.saveOutcome(AUTOMATION, "save-request-9").getString("state"));

        // After a commit the session moves onto a fresh draft based on the new head, clean and
        // showing the saved text.
        JSONObject state = editor.state(session, null);
        assertNotEquals(edited, session.draftId);
        assertFalse(state.getBoolean("dirty"));
        assertEquals("r2", state.getString("baseRevision"));
        assertEquals("Saved", message(state.getJSONObject("snapshot")));
        // With nothing changed since the commit, a new save request is refused.
        refused(400, "EDIT_SAVE_FAILED", () -> editor.save(session, "save-request-2", null, false));
    }

    @Test
    void externalSaveIsPreviewedApprovedAndWrittenIntoTheFolder() throws IOException {
        Path folder = writeFolder(temp.resolve("outside"));
        store.createExternalAutomation(WORKSPACE, "imported", folder);
        EditorSessionService.Session session = editor.open(alice, WINDOW, WORKSPACE, "imported", "en", null);
        assertTrue(editor.state(session, null).getBoolean("external"));
        editor.command(session, "command-0001", set(MESSAGE, "Written"));
        // An external save with no approval is refused even before any preview exists.
        refused(409, "EXTERNAL_REVIEW_REQUIRED", () -> editor.save(session, "save-request-1", null, true));

        JSONObject preview = editor.savePreview(session);
        assertEquals(MAIN, preview.getJSONArray("writes").getString(0));
        // The approval echoes the preview's baseline and candidate digest and sets confirmed.
        JSONObject approval = new JSONObject().put("confirmed", true)
            .put("baselineId", preview.getString("baselineId"))
            .put("candidateDigest", preview.getString("candidateDigest"));
        // A complete approval is still refused while the last flag is false.
        refused(409, "EXTERNAL_REVIEW_REQUIRED", () -> editor.save(session, "save-request-1", approval, false));
        // With the flag true, the string "true" is not accepted for confirmed; it must be a JSON
        // boolean.
        refused(409, "EXTERNAL_REVIEW_REQUIRED", () -> editor.save(session, "save-request-1",
            new JSONObject(approval.toString()).put("confirmed", "true"), true));

        // Changing a folder file after the preview moves the baseline away from the approved one,
        // so the save fails with an EXTERNAL_ code.
        Files.writeString(folder.resolve("app.json"), APP_TEXT.replace("Hello", "Hallo"));
        DocumentException moved = assertThrows(DocumentException.class,
            () -> editor.save(session, "save-request-1", approval, true));
        assertTrue(moved.code().startsWith("EXTERNAL_"));
        // With the file restored, the same request id and approval then succeed, so the failed
        // attempt did not use up the id.
        Files.writeString(folder.resolve("app.json"), APP_TEXT);

        JSONObject saved = editor.save(session, "save-request-1", approval, true);
        assertEquals("committed", saved.getString("state"));
        // The candidate is written into the outside folder, and the store's head for the
        // automation advances to r2.
        assertTrue(Files.readString(folder.resolve(MAIN)).contains("Written"));
        assertEquals("r2", store.automation("imported").getString("headRevision"));
        // Preview applies only to external automations; on a store-held automation it is refused.
        refused(400, "INVALID_REQUEST", () -> {
            editor.open(alice, WINDOW, WORKSPACE, AUTOMATION, "en", null);
            editor.savePreview(editor.forAutomation(alice, AUTOMATION));
        });
    }

    @Test
    void externalWriteThatStopsPartWayIsRecordedForRecovery() throws IOException {
        Path folder = writeFolder(temp.resolve("outside"));
        // notes.txt is in the folder when the automation is created and is removed afterwards, so
        // the save has to write it back.
        Files.writeString(folder.resolve("notes.txt"), "notes");
        store.createExternalAutomation(WORKSPACE, "imported", folder);
        Files.delete(folder.resolve("notes.txt"));
        EditorSessionService.Session session = editor.open(alice, WINDOW, WORKSPACE, "imported", "en", null);
        editor.command(session, "command-0001", set(MESSAGE, "Written"));
        JSONObject preview = editor.savePreview(session);
        // A folder where the save must write a file: the baseline still matches, the write fails.
        Files.createDirectories(folder.resolve("notes.txt"));

        // The refusal's details name the transaction left unfinished.
        JSONObject partial = refused(409, "EXTERNAL_SAVE_PARTIAL", () -> editor.save(session, "save-request-1",
            new JSONObject().put("confirmed", true).put("baselineId", preview.getString("baselineId"))
                .put("candidateDigest", preview.getString("candidateDigest")), true)).details;
        String transactionId = partial.getString("transactionId");
        JSONObject outcome = editor.saveOutcome("imported", "save-request-1");
        assertEquals("partial", outcome.getString("state"));
        assertEquals(transactionId, outcome.getString("transactionId"));
        // The same transaction id shows in the save outcome and in the session state.
        assertEquals(transactionId, editor.state(session, null).getString("pendingTransactionId"));
        // While the transaction is pending, commands are refused until recovery.
        refused(409, "EXTERNAL_RECOVERY_REQUIRED", () -> editor.command(session, "command-0002", set(MESSAGE, "x")));
        // Retrying the partial request id reports the partial state again, even without an
        // approval.
        refused(409, "EXTERNAL_SAVE_PARTIAL", () -> editor.save(session, "save-request-1", null, true));
        // A partial write commits no revision, so the head stays at r1.
        assertEquals("r1", store.automation("imported").getString("headRevision"));
    }

    @Test
    void rebaseCarriesTheDraftOntoTheNewHeadWithPerFileChoices() throws IOException {
        EditorSessionService.Session session = open();
        editor.command(session, "command-0001", set(MESSAGE, "Mine"));
        // The other save changes both the main template and app.json, while this draft changed
        // only the main template.
        saveElsewhere("Theirs", APP_TEXT.replace("Hello", "Hallo"));
        JSONObject asked = refused(409, "EDITOR_REBASE_CHOICES_REQUIRED",
            () -> editor.rebase(session, "rebase-0001", null)).details;
        // Only the file changed on both sides needs a choice; app.json is simply taken from the
        // new head.
        assertEquals(List.of(MAIN), asked.getJSONArray("conflicts").toList());
        // mine is not an accepted choice value, while draft is.
        refused(409, "EDITOR_REBASE_CHOICES_REQUIRED",
            () -> editor.rebase(session, "rebase-0001", new JSONObject().put(MAIN, "mine")));

        assertTrue(editor.rebase(session, "rebase-0001", new JSONObject().put(MAIN, "draft")).getBoolean("rebased"));
        // Repeating the request id replays the rebase instead of running it again.
        assertTrue(editor.rebase(session, "rebase-0001", null).getBoolean("replayed"));
        JSONObject state = editor.state(session, null);
        assertEquals("r2", state.getString("baseRevision"));
        assertFalse(state.getBoolean("choiceRequired"));
        // The draft stays dirty on the new base: it keeps its own main template and gains the
        // head's app.json.
        assertTrue(state.getBoolean("dirty"));
        assertEquals("Mine", message(state.getJSONObject("snapshot")));
        assertEquals("Hallo", state.getJSONObject("sources").getJSONObject("application")
            .getJSONArray("variables").getJSONObject(0).getString("initialValue"));
        // Once the draft sits on the head, a new rebase request is refused as invalid.
        refused(400, "INVALID_REQUEST", () -> editor.rebase(session, "rebase-0002", null));
    }

    @Test
    void discardClosesTheDraftAndTheNextOpenStartsFromTheHead() throws IOException {
        EditorSessionService.Session session = open();
        String discarded = session.draftId;
        editor.command(session, "command-0001", set(MESSAGE, "Dropped"));
        assertTrue(editor.discard(session, "discard-0001").getBoolean("discarded"));
        // Discard closes the draft in the store, so it is not listed as retained either.
        assertTrue(store.draft(discarded).getBoolean("closed"));
        assertEquals(0, editor.retainedDrafts(WORKSPACE, AUTOMATION).length());

        // The next open gets a new session and draft, rendered from the unchanged head.
        EditorSessionService.Session next = open();
        assertNotEquals(session.id, next.id);
        assertNotEquals(discarded, next.draftId);
        assertEquals("${greeting}", message(editor.workingSnapshot(next)));
    }

    /**
     * Writes the application files into a plain folder, creating each parent directory first
     * because the main template sits under templates.
     */
    private static Path writeFolder(Path folder) throws IOException {
        for (Map.Entry<String, byte[]> file : application().entrySet()) {
            Files.createDirectories(folder.resolve(file.getKey()).getParent());
            Files.write(folder.resolve(file.getKey()), file.getValue());
        }
        return folder;
    }
}
