/*
 * Drives a TemplateEditSession over a temporary application folder holding app.json and
 * templates/main.json, then checks the files on disk after each patch. Add, remove and set patches
 * are addressed by document and slash path. Refused patches throw and leave the file as it was.
 * Undo walks back from the newest patch.
 */
package soltenix.workbench.core.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Patch rules of the edit session: insert, remove, escaped keys, refusals and undo order. */
class TemplateEditSessionTest {

    @TempDir
    Path application;

    /**
     * The value key is left out when null, as the remove patches pass.
     */
    private static JSONObject patch(String op, String document, String path, Object value) {
        JSONObject patch = new JSONObject().put("op", op).put("document", document).put("path", path);
        return value == null ? patch : patch.put("value", value);
    }

    /**
     * toList turns each operation into a map, so an entry prints as {type=x}.
     */
    private String operations() throws IOException {
        return new JSONObject(Files.readString(application.resolve("templates/main.json")))
            .getJSONArray("operations").toList().toString();
    }

    @Test
    void patchesInsertRemoveAndUndoInOrder() throws IOException {
        Files.writeString(application.resolve("app.json"), "{\"mainTemplateId\": \"main\"}");
        Files.createDirectories(application.resolve("templates"));
        Files.writeString(application.resolve("templates/main.json"), "{\"operations\": [{\"type\": \"a\"}, {\"type\": \"b\"}]}");
        TemplateEditSession session = new TemplateEditSession(application, "en");

        // Inserting at index 1 of [a, b] gives [a, x, b]; removing index 0 then leaves [x, b].
        session.applyPatch(patch("add", "templates/main.json", "/operations/1", new JSONObject().put("type", "x")));
        session.applyPatch(patch("remove", "templates/main.json", "/operations/0", null));
        // ~1 in the path stands for a slash, so the key written is "a/b".
        session.applyPatch(patch("set", "app.json", "/a~1b", 1));
        assertEquals("[{type=x}, {type=b}]", operations());
        assertEquals(1, new JSONObject(Files.readString(application.resolve("app.json"))).getInt("a/b"));
        // The expected key order is app.json first, although main.json was patched first.
        assertEquals(List.of("app.json", "templates/main.json"), List.copyOf(session.changedFileContents().keySet()));

        String before = Files.readString(application.resolve("templates/main.json"));
        // Index 3 lies past the end of a two-element list.
        assertThrows(IllegalArgumentException.class,
            () -> session.applyPatch(patch("add", "templates/main.json", "/operations/3", 1)));
        assertThrows(IllegalStateException.class,
            () -> session.applyPatch(patch("remove", "templates/main.json", "/missing", null)));
        assertThrows(IllegalArgumentException.class,
            () -> session.applyPatch(patch("set", "templates/main.json", "", 5)));
        session.applyPatch(patch("set", "templates/main.json", "", "not json"));
        assertThrows(JSONException.class,
            () -> session.applyPatch(patch("set", "templates/main.json", "/operations", 1)));
        assertEquals(2, session.validate().getJSONObject("summary").getInt("blockingErrors"));
        // One undo restores the snapshot, so the refused patches left nothing to undo.
        session.undoPatches(1);
        assertEquals(before, Files.readString(application.resolve("templates/main.json")));

        // undonePatches lists the remove before the app.json set, in the order they were applied.
        JSONObject undone = session.undoPatches(2);
        assertEquals("remove", undone.getJSONArray("undonePatches").getJSONObject(0).getString("op"));
        assertEquals("app.json", undone.getJSONArray("undonePatches").getJSONObject(1).getString("document"));
        assertEquals("[{type=a}, {type=x}, {type=b}]", operations());
        // Only the first add is left to undo.
        assertThrows(IllegalStateException.class, () -> session.undoPatches(2));
    }
}
