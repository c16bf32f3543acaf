/*
 * Tests FileScratchWorkspace when the selected application is expanded together with a sibling
 * application. A callback object supplies one sibling with the same files, a byte limit and
 * accounting hooks, and it logs each expanding, retain and release call in order. The checks cover
 * where files land and how a reused token is refused. They also check that a sibling named like
 * the selected id in another letter case is refused, and that the limit is applied before anything
 * is written.
 */
package soltenix.automation.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import soltenix.automation.document.DocumentException;
import soltenix.automation.document.ExternalDraftApproval;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Scratch copies with sibling applications, byte accounting and the expansion limit. */
class FileScratchWorkspaceTest extends EditorTestBase {

    /**
     * Accounting calls as strings, in the order they were made.
     */
    private final List<String> accounting = new ArrayList<>();

    private FileScratchWorkspace workspace(String sibling, long limit) throws IOException {
        return new FileScratchWorkspace(temp.resolve("siblings"), new FileScratchWorkspace.SiblingApplications() {
            @Override
            public Map<String, Map<String, byte[]>> snapshot(String selectedAutomationId) {
                return Map.of(sibling, application());
            }

            @Override
            public long expandedByteLimit() {
                return limit;
            }

            @Override
            public void expanding(long expandedBytes) {
                accounting.add("expanding " + expandedBytes);
            }

            @Override
            public Runnable retain(long expandedBytes) {
                accounting.add("retain " + expandedBytes);
                return () -> accounting.add("release " + expandedBytes);
            }
        });
    }

    /**
     * Bytes in one application; the selected application plus its sibling expand to twice this.
     */
    private static long size() {
        return application().values().stream().mapToLong(content -> content.length).sum();
    }

    @Test
    void siblingsAreWrittenBesideTheSelectedApplicationAndReleasedWithIt() throws IOException {
        // The limit equals the two applications' total, which is still allowed.
        FileScratchWorkspace workspace = workspace("billing", 2 * size());
        ScratchWorkspace.Prepared prepared = workspace.prepare("token-1", application(), AUTOMATION, "en");
        Path directory = temp.resolve("siblings").resolve("token-1");
        assertTrue(Files.isRegularFile(directory.resolve(AUTOMATION).resolve(MAIN)));
        assertTrue(Files.isRegularFile(directory.resolve("billing").resolve("app.json")));
        assertEquals(0, prepared.engine.patchCount());
        // A second prepare or analysis under the same token is refused and leaves the prepared copy
        // and its reservation alone; only the refused call's own reservation is released.
        assertThrows(IOException.class, () -> workspace.prepare("token-1", application(), AUTOMATION, "en"));
        assertThrows(IOException.class, () -> workspace.analyze("token-1", application(), AUTOMATION, "en"));
        assertTrue(Files.isRegularFile(directory.resolve(AUTOMATION).resolve(MAIN)));
        // First prepare: expanding then retain, kept. The refused prepare and the refused analysis
        // each log expanding and retain, then release their own reservation.
        String expanding = "expanding " + 2 * size(), retain = "retain " + 2 * size(), release = "release " + 2 * size();
        assertEquals(List.of(expanding, retain, expanding, retain, release, expanding, retain, release), accounting);
        workspace.delete(prepared.directory);
        assertFalse(Files.exists(directory));
        // Deleting the prepared directory releases the first reservation as the ninth entry.
        assertEquals(List.of(release), accounting.subList(8, accounting.size()));

        // A sibling named Orders differs from the selected orders only by case and is refused.
        assertThrows(IOException.class,
            () -> workspace("Orders", 2 * size()).prepare("token-2", application(), AUTOMATION, "en"));
    }

    @Test
    void expansionPastTheLimitIsRefusedBeforeAnythingIsWritten() throws IOException {
        // One byte under the 2 * size() bytes the expansion needs.
        FileScratchWorkspace workspace = workspace("billing", 2 * size() - 1);
        DocumentException limit = assertThrows(DocumentException.class,
            () -> workspace.prepare("token-1", application(), AUTOMATION, "en"));
        assertEquals("CLOUD_EXPANSION_LIMIT", limit.code());
        // Only the expanding notice is logged: no reservation is taken and no token folder is
        // created.
        assertEquals(List.of("expanding " + 2 * size()), accounting);
        assertFalse(Files.exists(temp.resolve("siblings").resolve("token-1")));

        // An editor service on this workspace reports the limit as a failed session start.
        try (EditorSessionService limited = new EditorSessionService(store, new ExternalDraftApproval(store),
                workspace, host)) {
            refused(400, "EDIT_SESSION_START_FAILED",
                () -> limited.open(alice, WINDOW, WORKSPACE, AUTOMATION, "en", null));
        }
    }
}
