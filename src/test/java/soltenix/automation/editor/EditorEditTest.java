/*
 * Drives an editor session over one automation through commands, batches, undo and redo, and
 * checks that each outcome shows up both in the reported state and in the stored draft. It also
 * checks that no report leaks the absolute scratch folder, and that validation issues from the
 * working files gate saving. Each rejected request must leave the draft unchanged, and it must
 * fail with a specific status and code. Tests cover replay by command id, all-or-nothing batches,
 * a head that moves underneath the session, a fenced writer and a read-only host.
 */
package soltenix.automation.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** State, reports, commands, undo and redo of an open session, each mirrored into the draft. */
class EditorEditTest extends EditorTestBase {

    @Test
    void stateReportsSnapshotSourcesValidationAndFlags() throws IOException {
        EditorSessionService.Session session = open();
        JSONObject state = editor.state(session, "de");
        assertEquals("de", state.getJSONObject("snapshot").getString("locale"));
        // WorkbenchApplicationAnalyzer puts the absolute folder into rootPath; the editor's state
        // must report it empty.
        assertEquals("", state.getJSONObject("snapshot").getJSONObject("application").getString("rootPath"));
        assertEquals("${greeting}", message(state.getJSONObject("snapshot")));
        assertEquals("greeting", state.getJSONObject("sources").getJSONObject("application")
            .getJSONArray("variables").getJSONObject(0).getString("name"));
        assertEquals(2, state.getJSONObject("sources").getJSONObject("templates").getJSONObject("main")
            .getJSONArray("parameters").length());
        assertFalse(state.getBoolean("dirty"));
        assertFalse(state.getBoolean("canUndo"));
        // An untouched session cannot be saved, even before any validation issue exists.
        assertFalse(state.getJSONObject("validation").getBoolean("canSave"));
        assertEquals("r1", state.getString("headRevision"));

        editor.command(session, "command-0001", set(MESSAGE, "Hi"));
        // A null locale keeps the locale given earlier, so "de" is still reported.
        state = editor.state(session, null);
        assertEquals("de", state.getJSONObject("snapshot").getString("locale"));
        assertTrue(state.getBoolean("dirty"));
        assertTrue(state.getBoolean("canUndo"));
        assertTrue(state.getJSONObject("validation").getBoolean("canSave"));
        assertTrue(state.getJSONObject("snapshot").getJSONObject("editDraft").getBoolean("changed"));
    }

    @Test
    void summaryAndWorkingSnapshotHoldNoScratchPath() throws IOException {
        EditorSessionService.Session session = open();
        editor.command(session, "command-0001", set(MESSAGE, "Hi"));
        JSONObject summary = editor.summary(session);
        JSONObject working = editor.workingSnapshot(session);
        // The scratch folder's absolute path must appear in neither report, and the summary must
        // drop the applicationRoot that TemplateEditSession.summaryJson adds.
        String root = temp.resolve("scratch").toString();
        assertFalse(summary.toString().contains(root));
        assertFalse(working.toString().contains(root));
        assertFalse(summary.has("applicationRoot"));
        assertEquals("", summary.getJSONObject("baseSnapshot").getString("rootPath"));
        assertEquals(MAIN, summary.getJSONArray("changedFiles").getString(0));
        assertTrue(summary.getBoolean("dirty"));
        assertEquals("Hi", message(working));
        assertTrue(working.getJSONObject("editDraft").getBoolean("changed"));
    }

    @Test
    void validationChangesAndSavePlanFollowTheWorkingFiles() throws IOException {
        EditorSessionService.Session session = open();
        editor.command(session, "command-0001", set(MESSAGE, "Hi"));
        JSONObject changes = editor.changes(session);
        JSONObject change = changes.getJSONArray("changes").getJSONObject(0);
        assertEquals(MAIN, change.getString("relativeFilePath"));
        assertEquals("main", change.getString("templateId"));
        assertTrue(change.getString("after").contains("Hi"));
        JSONObject plan = editor.savePlan(session);
        assertEquals(1, plan.getJSONArray("changedFiles").length());
        assertEquals("main", plan.getJSONArray("changedFiles").getJSONObject(0).getString("templateId"));
        // The save plan must not expose the absolute filePath that
        // TemplateEditSession.savePlanJson builds.
        assertFalse(plan.getJSONArray("changedFiles").getJSONObject(0).has("filePath"));
        assertTrue(plan.getBoolean("canSave"));

        // An empty type counts as blank, so the analyzer records OPERATION_TYPE_MISSING; that
        // single error blocks the save plan and the save itself.
        editor.command(session, "command-0002", set("/operations/1/type", ""));
        JSONObject validation = editor.validation(session);
        assertEquals(1, validation.getJSONObject("summary").getInt("blockingErrors"));
        assertEquals("OPERATION_TYPE_MISSING", validation.getJSONArray("issues").getJSONObject(0).getString("code"));
        assertFalse(validation.getBoolean("canSave"));
        assertFalse(editor.savePlan(session).getBoolean("canSave"));
        refused(400, "EDIT_SAVE_FAILED", () -> editor.save(session, "save-request-1", null, false));

        // A whole-document set with path "" accepts any text. The analyzer reads app.json before
        // the templates, so DOCUMENT_UNREADABLE is the first issue, and the main-template check is
        // skipped.
        editor.command(session, "command-0003", new JSONObject().put("op", "set").put("document", "app.json")
            .put("path", "").put("value", "not json"));
        assertEquals("DOCUMENT_UNREADABLE", editor.validation(session).getJSONArray("issues")
            .getJSONObject(0).getString("code"));
    }

    @Test
    void commandIsReplayedByIdAndABadPatchKeepsNothing() throws IOException {
        EditorSessionService.Session session = open();
        JSONObject applied = editor.command(session, "command-0001", set(MESSAGE, "Hi"));
        assertEquals("patch", applied.getString("type"));
        // Reusing an id replays the first result: the new value "Other" is ignored and the draft
        // keeps "Hi".
        JSONObject replayed = editor.command(session, "command-0001", set(MESSAGE, "Other"));
        assertTrue(replayed.getBoolean("replayed"));
        assertEquals("Hi", draftMessage(session.draftId));
        // The draft revision is kept so the test can prove that the refused commands below never
        // advance it.
        long revision = store.draft(session.draftId).getLong("draftRevision");

        // Operation 7 does not exist, so walking the pointer fails the array index check. The next
        // two commands fail on the unknown op "move" and the unknown document.
        refused(400, "EDIT_PATCH_FAILED", () -> editor.command(session, "command-0002",
            set("/operations/7/parameters/message", "x")));
        refused(400, "EDIT_PATCH_FAILED", () -> editor.command(session, "command-0003",
            new JSONObject().put("op", "move").put("document", MAIN).put("path", MESSAGE).put("value", 1)));
        refused(400, "EDIT_PATCH_FAILED", () -> editor.command(session, "command-0004",
            new JSONObject().put("op", "set").put("document", "templates/none.json").put("path", "/a").put("value", 1)));
        assertEquals(revision, store.draft(session.draftId).getLong("draftRevision"));
        assertEquals("Hi", message(editor.workingSnapshot(session)));
        // Only the first command was applied, so exactly one patch comes back.
        assertEquals(1, editor.undo(session, null).getJSONArray("undonePatches").length());
        // The id "bad" is refused as an invalid request, while ids shaped like "command-0001" are
        // accepted.
        refused(400, "INVALID_REQUEST", () -> editor.command(session, "bad", set(MESSAGE, "x")));
    }

    @Test
    void commandsApplyOneToTwoHundredPatchesAllOrNothing() throws IOException {
        EditorSessionService.Session session = open();
        JSONObject batch = editor.commands(session, "batch-0001", new JSONArray()
            .put(set(MESSAGE, "First"))
            .put(new JSONObject().put("op", "add").put("document", MAIN)
                .put("path", "/operations/-").put("value", new JSONObject().put("type", "log"))));
        assertEquals("batch", batch.getString("type"));
        assertEquals(2, batch.getJSONArray("patches").length());
        assertEquals(3, editor.workingSnapshot(session).getJSONObject("templateDocuments").getJSONObject("main")
            .getJSONArray("operations").length());

        // The second patch's index 9 fails, so the first patch in that batch is not kept either.
        refused(400, "EDIT_PATCH_FAILED", () -> editor.commands(session, "batch-0002",
            new JSONArray().put(set(MESSAGE, "Second")).put(set("/operations/9/type", "log"))));
        refused(400, "INVALID_REQUEST", () -> editor.commands(session, "batch-0003",
            new JSONArray().put(set(MESSAGE, "Second")).put("not a patch")));
        refused(400, "INVALID_REQUEST", () -> editor.commands(session, "batch-0004", new JSONArray()));
        JSONArray tooMany = new JSONArray();
        // 201 patches is one more than the batch limit of 200.
        for (int i = 0; i < 201; i++) tooMany.put(set(MESSAGE, "n" + i));
        refused(400, "INVALID_REQUEST", () -> editor.commands(session, "batch-0005", tooMany));
        assertEquals("First", draftMessage(session.draftId));
        assertEquals("First", message(editor.workingSnapshot(session)));
    }

    @Test
    void undoTakesBackOneCommandGroupAndUndoWithStateReportsIt() throws IOException {
        EditorSessionService.Session session = open();
        // The two patches form one command group, so they are undone together.
        editor.commands(session, "batch-0001", new JSONArray().put(set(MESSAGE, "One"))
            .put(set("/operations/1/type", "when")));
        editor.command(session, "command-0002", set(MESSAGE, "Two"));

        // The first undo takes back only command-0002. The batch stays applied, so the session is
        // still dirty and the draft holds "One".
        JSONObject undone = editor.undo(session, "undo-0001");
        assertEquals("Two", undone.getJSONArray("undonePatches").getJSONObject(0).getString("value"));
        assertTrue(undone.getBoolean("dirty"));
        assertEquals("One", draftMessage(session.draftId));

        // The second undo removes the two-patch batch, which leaves the session clean with only
        // redo available.
        JSONObject withState = editor.undoWithState(session, "undo-0002");
        assertEquals(2, withState.getJSONObject("applied").getJSONArray("undonePatches").length());
        JSONObject state = withState.getJSONObject("state");
        assertFalse(state.getBoolean("dirty"));
        assertFalse(state.getBoolean("canUndo"));
        assertTrue(state.getBoolean("canRedo"));
        assertEquals("${greeting}", message(state.getJSONObject("snapshot")));
        assertFalse(store.draft(session.draftId).getBoolean("changed"));
        refused(400, "EDIT_UNDO_FAILED", () -> editor.undo(session, "undo-0003"));
    }

    @Test
    void redoReappliesTheUndoneGroupUntilANewCommand() throws IOException {
        EditorSessionService.Session session = open();
        editor.command(session, "command-0001", set(MESSAGE, "One"));
        editor.undo(session, null);
        editor.redo(session, "redo-0001");
        assertEquals("One", draftMessage(session.draftId));
        assertTrue(editor.state(session, null).getBoolean("dirty"));
        // The single undone group has already been redone, so a second redo has nothing to apply.
        refused(400, "EDIT_REDO_FAILED", () -> editor.redo(session, "redo-0002"));

        editor.undo(session, null);
        // A new command discards the redo history, and the draft keeps the new value.
        editor.command(session, "command-0002", set(MESSAGE, "Two"));
        refused(400, "EDIT_REDO_FAILED", () -> editor.redo(session, "redo-0003"));
        assertEquals("Two", draftMessage(session.draftId));
    }

    @Test
    void acknowledgingAStaleDraftAllowsEditsUntilTheHeadMovesAgain() throws IOException {
        EditorSessionService.Session session = open();
        // Moving the head from outside makes the draft stale, and the session requires a choice
        // before edits resume.
        saveElsewhere("Saved elsewhere", APP_TEXT);
        JSONObject state = editor.state(session, null);
        assertTrue(state.getBoolean("staleBase"));
        assertTrue(state.getBoolean("choiceRequired"));
        editor.acknowledge(session);
        editor.command(session, "command-0001", set(MESSAGE, "Mine"));
        assertEquals("Mine", draftMessage(session.draftId));

        // Each new head move demands a fresh acknowledgement, so edits are refused again with 409.
        saveElsewhere("Saved again", APP_TEXT);
        refused(409, "EDITOR_DRAFT_CHOICE_REQUIRED", () -> editor.command(session, "command-0002", set(MESSAGE, "x")));
    }

    @Test
    void aWriterFencedOutByTheStoreLosesItsLock() throws IOException {
        EditorSessionService.Session session = open();
        // Reopening the default draft session with true fences this session's writer. Its command
        // fails, the state hides the snapshot, and the draft keeps its old value.
        store.openDraft(AUTOMATION, EditorSessionService.DEFAULT_DRAFT_SESSION, true);
        refused(409, "EDIT_LOCK_LOST", () -> editor.command(session, "command-0001", set(MESSAGE, "Hi")));
        JSONObject state = editor.state(session, null);
        assertTrue(state.getBoolean("lockLost"));
        assertFalse(state.has("snapshot"));
        assertEquals("${greeting}", draftMessage(session.draftId));
        refused(409, "EDIT_LOCK_LOST", () -> editor.validation(session));

        host.writable = false;
        // Even with the lock already lost, a read-only host answers 503 READ_ONLY rather than 409.
        refused(503, "READ_ONLY", () -> editor.command(session, "command-0002", set(MESSAGE, "Hi")));
    }
}
