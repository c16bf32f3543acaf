/*
 * Plays the web host of the editor library: it creates a revision store in a temporary folder,
 * registers a workspace, creates an automation from an application folder and runs one editor
 * session over it: open, one edit patch, state, save, the save outcome, a Run From Here payload
 * for a nested operation of the saved head, and close. Arguments: the application folder and,
 * optionally, the patch as JSON.
 */
package soltenix.automation.editor.example;

import soltenix.automation.document.ExternalDraftApproval;
import soltenix.automation.document.RevisionStore;
import soltenix.automation.editor.DebugStartContext;
import soltenix.automation.editor.EditorSessionService;
import soltenix.automation.editor.FileScratchWorkspace;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.json.JSONObject;

public final class EditorExample {

    private static final String DEFAULT_PATCH = "{\"op\": \"set\", \"document\": \"templates/main.json\","
        + " \"path\": \"/operations/0/parameters/message\", \"value\": \"${greeting}, ${customer}!\"}";

    public static void main(String[] args) throws Exception {
        Path application = Path.of(args.length > 0 ? args[0] : "example/sample");
        JSONObject patch = new JSONObject(args.length > 1 && !args[1].isBlank() ? args[1] : DEFAULT_PATCH);
        Map<String, byte[]> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(application)) {
            for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                files.put(application.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
        Path work = Files.createTempDirectory("editor-example");
        RevisionStore store = new RevisionStore(work.resolve("store"));
        store.registerWorkspace("workspace-1");
        store.createAutomation("workspace-1", "orders", files);
        // The host accepts writes and offers no handoffs; one object stands for the signed-in user.
        Object user = new Object();
        EditorSessionService.Host host = new EditorSessionService.Host() {
            @Override
            public void writable() {
            }

            @Override
            public JSONObject acquireHandoff(Object owner, String draftId, String editorHandoffRef) {
                throw new EditorSessionService.EditorException(404, "HANDOFF_NOT_FOUND", "No handoff is offered.");
            }
        };
        try (EditorSessionService editor = new EditorSessionService(store, new ExternalDraftApproval(store),
                new FileScratchWorkspace(work.resolve("scratch")), host)) {
            EditorSessionService.Session session = editor.open(user, "example-window", "workspace-1",
                "orders", "en", null);
            System.out.println("command: " + editor.command(session, "example-command-1", patch));
            JSONObject state = editor.state(session, null);
            for (String flag : new String[] {"dirty", "canUndo", "choiceRequired", "lockLost", "headRevision"}) {
                System.out.println(flag + ": " + state.get(flag));
            }
            System.out.println("validation: " + state.getJSONObject("validation").toString(2));
            System.out.println("save: " + editor.save(session, "example-save-1", null, false).toString(2));
            System.out.println("saveOutcome: " + editor.saveOutcome("orders", "example-save-1").toString(2));
            JSONObject head = editor.headSnapshot(store.automation("orders"), "en");
            System.out.println("runFromHere: " + DebugStartContext.build(head, null,
                "operations[1].parameters.then[0]").toString(2));
            System.out.println("close: " + editor.close(session));
        } finally {
            try (Stream<Path> paths = Files.walk(work)) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }
}
