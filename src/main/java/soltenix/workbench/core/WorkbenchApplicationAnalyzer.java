/*
 * Reads an application folder (`app.json` plus `templates/<templateId>.json`) and builds the
 * snapshot that the editor reads: the application settings, one entry per readable template with
 * its operation tree, and the blocking issues found on the way. Bad content never throws; it
 * becomes an issue. Only an IOException from reading the folder reaches the caller. The only
 * absolute path in the result is `application.rootPath`.
 */
package soltenix.workbench.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless analyzer of an application folder into a JSON snapshot.
 */
public final class WorkbenchApplicationAnalyzer {

    private static final String APP_DOCUMENT = "app.json";
    private static final String TEMPLATE_FOLDER = "templates";
    private static final String TEMPLATE_SUFFIX = ".json";

    public WorkbenchApplicationAnalyzer() {
    }

    /**
     * Returns `{application, templateDocuments, issues, locale}`. A null locale is reported as
     * JSON null.
     */
    public JSONObject analyze(Path application, String locale) throws IOException {
        Path root = application.toAbsolutePath().normalize();
        JSONArray issues = new JSONArray();
        JSONObject app = readDocument(root, APP_DOCUMENT, issues);
        JSONObject templateDocuments = new JSONObject();
        for (Path file : templateFiles(root)) {
            String fileName = file.getFileName().toString();
            String templateId = fileName.substring(0, fileName.length() - TEMPLATE_SUFFIX.length());
            String relativeFilePath = TEMPLATE_FOLDER + "/" + fileName;
            JSONObject document = readDocument(root, relativeFilePath, issues);
            // An unreadable template has already been reported and is left out of the snapshot.
            if (document != null) {
                templateDocuments.put(templateId,
                        template(templateId, relativeFilePath, document, issues));
            }
        }
        String mainTemplateId = app == null ? "" : app.optString("mainTemplateId", "");
        // The main template is only checked when `app.json` itself was readable, so a missing
        // `app.json` is reported once.
        if (app != null && !templateDocuments.has(mainTemplateId)) {
            issues.put(issue("MAIN_TEMPLATE_MISSING",
                    "The main template \"" + mainTemplateId + "\" is not loaded.",
                    APP_DOCUMENT, null));
        }
        JSONObject settings = new JSONObject()
                .put("rootPath", root.toString())
                .put("mainTemplateId", mainTemplateId)
                .put("variables", array(app, "variables"))
                .put("connectionSlots", array(app, "connectionSlots"));
        return new JSONObject()
                .put("application", settings)
                .put("templateDocuments", templateDocuments)
                .put("issues", issues)
                .put("locale", locale == null ? JSONObject.NULL : locale);
    }

    /**
     * Lists the regular `*.json` files directly inside `templates/`, sorted by name so the
     * snapshot is the same on every file system. No folder means no templates.
     */
    private static List<Path> templateFiles(Path root) throws IOException {
        Path folder = root.resolve(TEMPLATE_FOLDER);
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(Files::isRegularFile)
                    .filter(file -> file.getFileName().toString().endsWith(TEMPLATE_SUFFIX))
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

    /**
     * Reads one document as UTF-8 (malformed bytes are replaced, not thrown) and drops one leading
     * byte-order mark. A missing file, malformed JSON or a top-level non-object records
     * `DOCUMENT_UNREADABLE` and returns null.
     */
    private static JSONObject readDocument(Path root, String relativeFilePath, JSONArray issues)
            throws IOException {
        Path file = root.resolve(relativeFilePath);
        if (!Files.isRegularFile(file)) {
            issues.put(issue("DOCUMENT_UNREADABLE", "The document is missing.",
                    relativeFilePath, null));
            return null;
        }
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        try {
            return new JSONObject(text);
        } catch (JSONException unreadable) {
            issues.put(issue("DOCUMENT_UNREADABLE", "The document is not a JSON object.",
                    relativeFilePath, null));
            return null;
        }
    }

    private static JSONObject template(String templateId, String relativeFilePath,
            JSONObject document, JSONArray issues) {
        JSONObject sourceBase = new JSONObject()
                .put("templateId", templateId)
                .put("relativeFilePath", relativeFilePath);
        // A non-array `operations` is treated as no operations.
        JSONArray operations = document.opt("operations") instanceof JSONArray
                ? document.getJSONArray("operations") : new JSONArray();
        return new JSONObject()
                .put("templateId", templateId)
                .put("relativeFilePath", relativeFilePath)
                .put("parameters", array(document, "parameters"))
                .put("variables", array(document, "variables"))
                .put("operations", operations(operations, "operations", "/operations",
                        sourceBase, issues));
    }

    /**
     * Builds one node per operation in a list. `operationPath` and `pointer` share the same
     * steps: `operations[0].parameters.then[1]` is `/operations/0/parameters/then/1`.
     */
    private static JSONArray operations(JSONArray list, String operationPath, String pointer,
            JSONObject sourceBase, JSONArray issues) {
        JSONArray nodes = new JSONArray();
        for (int index = 0; index < list.length(); index++) {
            String path = operationPath + "[" + index + "]";
            String itemPointer = pointer + "/" + index;
            Object item = list.opt(index);
            JSONObject operation = item instanceof JSONObject ? (JSONObject) item : null;
            Object type = operation == null ? null : operation.opt("type");
            if (!(type instanceof String) || ((String) type).isBlank()) {
                issues.put(issue("OPERATION_TYPE_MISSING",
                        "The operation has no type.",
                        sourceBase.getString("relativeFilePath"), path));
                // A non-object has nothing to show. An object without a type stays in the tree
                // with an empty type, so its nested operations are still reachable.
                if (operation == null) continue;
                type = "";
            }
            JSONObject parameters = operation.opt("parameters") instanceof JSONObject
                    ? operation.getJSONObject("parameters") : new JSONObject();
            JSONArray children = new JSONArray();
            // Keys are walked in sorted order so children come out in the same order each time.
            for (String key : new TreeSet<>(parameters.keySet())) {
                Object value = parameters.opt(key);
                if (isOperationList(value)) {
                    JSONArray nested = operations((JSONArray) value,
                            path + ".parameters." + key,
                            itemPointer + "/parameters/" + escape(key), sourceBase, issues);
                    for (int child = 0; child < nested.length(); child++) {
                        children.put(nested.get(child));
                    }
                }
            }
            nodes.put(new JSONObject()
                    .put("operationPath", path)
                    .put("type", type)
                    .put("parameters", parameters)
                    .put("sourceRef", new JSONObject(sourceBase.toString())
                            .put("pointer", itemPointer))
                    .put("children", children));
        }
        return nodes;
    }

    /**
     * A parameter value is a nested operation list when it is a non-empty array whose items are
     * all objects with a `type` key. A list of plain values or plain objects is just data.
     */
    private static boolean isOperationList(Object value) {
        if (!(value instanceof JSONArray) || ((JSONArray) value).isEmpty()) return false;
        for (Object item : (JSONArray) value) {
            if (!(item instanceof JSONObject) || !((JSONObject) item).has("type")) return false;
        }
        return true;
    }

    /** RFC 6901 escaping: `~` becomes `~0` first, then `/` becomes `~1`. */
    private static String escape(String token) {
        return token.replace("~", "~0").replace("/", "~1");
    }

    /** Returns the array under `key`, or a new empty array when it is absent or not an array. */
    private static JSONArray array(JSONObject document, String key) {
        return document != null && document.opt(key) instanceof JSONArray
                ? document.getJSONArray(key) : new JSONArray();
    }

    /** Every issue found here blocks saving, so all carry severity `error`. */
    private static JSONObject issue(String code, String message, String relativeFilePath,
            String operationPath) {
        JSONObject issue = new JSONObject()
                .put("severity", "error")
                .put("code", code)
                .put("message", message)
                .put("relativeFilePath", relativeFilePath);
        if (operationPath != null) issue.put("operationPath", operationPath);
        return issue;
    }
}
