/*
 * Edits an application folder in place by JSON patches. Each patch addresses one document by its
 * relative path and a place in it by a JSON pointer, and sets, adds or removes a value there. The
 * document text before each patch is kept, so patches can be undone from the newest back. A patch
 * that cannot be applied throws before anything is written. Views of the working files (snapshot,
 * validation, summary, changes, save plan) come from `WorkbenchApplicationAnalyzer`.
 */
package soltenix.workbench.core.edit;

import soltenix.workbench.core.WorkbenchApplicationAnalyzer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Patch-based edit session over one application folder.
 */
public final class TemplateEditSession {

    /** A working snapshot and the validation computed from the same analysis. */
    public static final class CheckedSnapshot {
        public final JSONObject snapshot;
        public final JSONObject validation;

        CheckedSnapshot(JSONObject snapshot, JSONObject validation) {
            this.snapshot = snapshot;
            this.validation = validation;
        }
    }

    /** One applied patch with the text its document held before it. */
    private static final class Applied {
        final JSONObject patch;
        final String document;
        final String before;

        Applied(JSONObject patch, String document, String before) {
            this.patch = patch;
            this.document = document;
            this.before = before;
        }
    }

    private static final Set<String> OPS = Set.of("set", "add", "remove");

    private final WorkbenchApplicationAnalyzer analyzer = new WorkbenchApplicationAnalyzer();
    private final Path application;
    private final String locale;
    private final JSONObject baseSnapshot;
    /** Relative path to text, as read when the session started. */
    private final Map<String, String> original;
    /** Relative path to text, as the folder holds it now. */
    private final Map<String, String> current;
    private final Deque<Applied> applied = new ArrayDeque<>();

    public TemplateEditSession(Path application, String locale) throws IOException {
        this.application = application.toAbsolutePath().normalize();
        this.locale = locale;
        if (!Files.isRegularFile(this.application.resolve("app.json"))) {
            throw new IllegalArgumentException("The application folder has no app.json.");
        }
        this.original = readFiles(this.application);
        this.current = new TreeMap<>(original);
        this.baseSnapshot = analyzer.analyze(this.application, locale);
    }

    private static Map<String, String> readFiles(Path root) throws IOException {
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                files.put(root.relativize(file).toString().replace('\\', '/'),
                        new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    public String getLocaleTag() {
        return locale;
    }

    public int patchCount() {
        return applied.size();
    }

    /**
     * Applies `{op: set|add|remove, document, path, value}`. The path `""` with `set` replaces the
     * whole document text with `value` as given, even when it is not JSON. Throws
     * `IllegalArgumentException`, `IllegalStateException` or `JSONException` before any write.
     */
    public JSONObject applyPatch(JSONObject patch) {
        String op = patch.getString("op");
        String document = patch.getString("document").replace('\\', '/');
        String path = patch.optString("path", "");
        if (!OPS.contains(op)) {
            throw new IllegalArgumentException("Unknown op: " + op);
        }
        String before = current.get(document);
        if (before == null) {
            throw new IllegalArgumentException("Unknown document: " + document);
        }
        if (!op.equals("remove") && !patch.has("value")) {
            throw new IllegalArgumentException("The patch has no value.");
        }
        String after;
        if (path.isEmpty()) {
            if (!op.equals("set")) {
                throw new IllegalArgumentException("Only set can replace a whole document.");
            }
            Object value = patch.get("value");
            if (!(value instanceof String) && !(value instanceof JSONObject)) {
                throw new IllegalArgumentException("A whole document is a text or an object.");
            }
            after = value instanceof String ? (String) value : ((JSONObject) value).toString(2);
        } else {
            JSONObject root = new JSONObject(before.startsWith("\uFEFF") ? before.substring(1) : before);
            change(root, path, op, patch.opt("value"));
            after = root.toString(2);
        }
        write(document, after);
        applied.push(new Applied(new JSONObject(patch.toString()), document, before));
        return new JSONObject()
                .put("type", "patch")
                .put("op", op)
                .put("document", document)
                .put("path", path)
                .put("patchCount", applied.size());
    }

    /** Walks the pointer to the parent of its last step and changes that step. */
    private static void change(JSONObject root, String path, String op, Object value) {
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException("A path must start with '/': " + path);
        }
        String[] steps = path.substring(1).split("/", -1);
        Object parent = root;
        for (int i = 0; i < steps.length - 1; i++) {
            parent = child(parent, unescape(steps[i]));
        }
        String last = unescape(steps[steps.length - 1]);
        if (parent instanceof JSONObject) {
            JSONObject object = (JSONObject) parent;
            if (op.equals("remove")) {
                if (!object.has(last)) throw new IllegalStateException("Nothing at " + path);
                object.remove(last);
            } else {
                object.put(last, value);
            }
            return;
        }
        JSONArray array = (JSONArray) parent;
        int size = array.length();
        if (op.equals("add")) {
            int index = last.equals("-") ? size : index(last, size + 1);
            List<Object> items = new ArrayList<>();
            for (Object item : array) items.add(item);
            items.add(index, value);
            array.clear();
            items.forEach(array::put);
        } else if (op.equals("set")) {
            array.put(index(last, size), value);
        } else {
            array.remove(index(last, size));
        }
    }

    private static Object child(Object parent, String step) {
        Object next = parent instanceof JSONObject ? ((JSONObject) parent).opt(step)
                : ((JSONArray) parent).opt(index(step, ((JSONArray) parent).length()));
        if (!(next instanceof JSONObject) && !(next instanceof JSONArray)) {
            throw new IllegalStateException("No object or array at step " + step);
        }
        return next;
    }

    /** An array index below `bound`; anything else is refused. */
    private static int index(String step, int bound) {
        if (!step.matches("0|[1-9][0-9]{0,8}") || Integer.parseInt(step) >= bound) {
            throw new IllegalArgumentException("Bad array index: " + step);
        }
        return Integer.parseInt(step);
    }

    /** RFC 6901: `~1` becomes `/` first, then `~0` becomes `~`. */
    private static String unescape(String step) {
        return step.replace("~1", "/").replace("~0", "~");
    }

    /**
     * Undoes the newest `count` patches and returns them in the order they were applied.
     */
    public JSONObject undoPatches(int count) {
        if (count < 1 || count > applied.size()) {
            throw new IllegalStateException("Cannot undo " + count + " of " + applied.size() + " patches.");
        }
        List<JSONObject> undone = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Applied last = applied.pop();
            write(last.document, last.before);
            undone.add(0, last.patch);
        }
        return new JSONObject()
                .put("undonePatches", new JSONArray(undone))
                .put("patchCount", applied.size());
    }

    private void write(String document, String text) {
        try {
            Files.write(application.resolve(document), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        current.put(document, text);
    }

    /** Returns a new map of relative path to text for each document that differs from the start. */
    public Map<String, String> changedFileContents() {
        Map<String, String> changed = new TreeMap<>();
        current.forEach((path, text) -> {
            if (!text.equals(original.get(path))) changed.put(path, text);
        });
        return changed;
    }

    public JSONObject workingSnapshotJson() {
        try {
            return analyzer.analyze(application, locale);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    public CheckedSnapshot checkedWorkingSnapshot() {
        JSONObject snapshot = workingSnapshotJson();
        return new CheckedSnapshot(snapshot, validation(snapshot));
    }

    public JSONObject validate() {
        return validation(workingSnapshotJson());
    }

    /** Every analyzer issue is an error, so each one blocks saving. */
    private static JSONObject validation(JSONObject snapshot) {
        JSONArray issues = snapshot.getJSONArray("issues");
        int blocking = 0;
        for (Object issue : issues) {
            if ("error".equals(((JSONObject) issue).optString("severity"))) blocking++;
        }
        return new JSONObject()
                .put("issues", issues)
                .put("summary", new JSONObject()
                        .put("blockingErrors", blocking)
                        .put("issues", issues.length()));
    }

    public JSONObject summaryJson() {
        CheckedSnapshot checked = checkedWorkingSnapshot();
        JSONObject application = checked.snapshot.getJSONObject("application");
        return new JSONObject()
                .put("applicationRoot", this.application.toString())
                .put("locale", locale == null ? JSONObject.NULL : locale)
                .put("mainTemplateId", application.getString("mainTemplateId"))
                .put("templateIds", new JSONArray(
                        new TreeSet<>(checked.snapshot.getJSONObject("templateDocuments").keySet())))
                .put("changedFiles", new JSONArray(changedFileContents().keySet()))
                .put("patchCount", applied.size())
                .put("validation", checked.validation.getJSONObject("summary"))
                .put("baseSnapshot", new JSONObject(baseSnapshot.toString()));
    }

    public JSONObject changesJson() {
        JSONArray changes = new JSONArray();
        changedFileContents().forEach((path, text) -> changes.put(new JSONObject()
                .put("relativeFilePath", path)
                .put("templateId", templateId(path))
                .put("before", original.get(path))
                .put("after", text)));
        return new JSONObject().put("changes", changes).put("validation", validate());
    }

    public JSONObject savePlanJson() {
        JSONArray changedFiles = new JSONArray();
        for (String path : changedFileContents().keySet()) {
            changedFiles.put(new JSONObject()
                    .put("templateId", templateId(path))
                    .put("relativeFilePath", path)
                    .put("filePath", application.resolve(path).toString()));
        }
        return new JSONObject().put("changedFiles", changedFiles).put("validation", validate());
    }

    /** `templates/<id>.json` names template `<id>`; other documents have no template id. */
    private static Object templateId(String path) {
        return path.matches("templates/[^/]+\\.json")
                ? path.substring("templates/".length(), path.length() - ".json".length())
                : JSONObject.NULL;
    }
}
