/*
 * Builds the JSON payload for starting a "Run From Here" debug run from a project snapshot. It
 * resolves the template, falling back to the main template when none is named. It then finds the
 * selected operation by its path in the template's operation tree. Parameter and variable
 * declarations are copied with hidden default or initial values removed. The payload also lists
 * the variables named inside `${...}` expressions of the selected operation, that operation's own
 * parameters as overrides, and warnings about the chosen path. Only the three constant patterns
 * are shared, and they are never modified.
 */
package soltenix.automation.editor;

import soltenix.core.model.RunInputSchema;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only context for starting a debug run from a template operation.
 * Password and secret values are removed before anything reaches JSON.
 */
public final class DebugStartContext {

    /**
     * Captures the text between `${` and the first following `}`, so `${a}${b}` yields two
     * separate expressions.
     */
    private static final Pattern TEMPLATE_EXPRESSION = Pattern.compile(
            "\\$\\{([^}]+)}");
    /**
     * Pulls identifier-shaped words out of an expression. Numbers are skipped because an
     * identifier must start with a letter or underscore.
     */
    private static final Pattern IDENTIFIER = Pattern.compile(
            "[A-Za-z_][A-Za-z0-9_]*");
    /**
     * Operator and literal words that look like identifiers but are not variable names.
     */
    private static final Set<String> EXPRESSION_KEYWORDS = Set.of("true", "false",
            "null", "nil", "and", "or", "not", "len", "size", "empty");

    private DebugStartContext() {
    }

    public static JSONObject build(JSONObject snapshot, String requestedTemplateId,
            String requestedOperationPath) {
        // Hides no password inputs by name; secret declarations are still hidden.
        return build(snapshot, requestedTemplateId, requestedOperationPath, Set.of());
    }

    public static JSONObject build(JSONObject snapshot, String requestedTemplateId,
            String requestedOperationPath, Set<String> mainPasswordInputs) {
        JSONObject application = snapshot.optJSONObject("application");
        String mainTemplate = application == null ? "" : application.optString(
                "mainTemplateId", "");
        // A missing or blank template id selects the main template.
        String templateId = requestedTemplateId == null ? "" : requestedTemplateId;
        if (templateId.trim().isEmpty()) {
            templateId = mainTemplate;
        }
        JSONObject documentsByTemplate = snapshot.optJSONObject("templateDocuments");
        JSONObject template = documentsByTemplate == null ? null
                : documentsByTemplate.optJSONObject(templateId);
        if (template == null) {
            // A template id that is absent from `templateDocuments`, including a blank main id,
            // ends here with a 404.
            throw new EditorSessionService.EditorException(404, "TEMPLATE_NOT_FOUND",
                    "Template is not loaded.");
        }
        String operationPath = requestedOperationPath == null ? "" : requestedOperationPath;
        // A blank path finds nothing, so `selectedOperation` becomes JSON null and both the
        // required variables and the overrides come back empty.
        JSONObject selected = findOperation(template.optJSONArray("operations"),
                operationPath);
        // Only the main template's password inputs have their default values hidden
        // by name; secret declarations are hidden in every template.
        JSONArray parameters = visibleValues(
                template.optJSONArray("parameters"), "defaultValue",
                templateId.equals(mainTemplate) ? mainPasswordInputs : Set.of());
        JSONArray variables = visibleValues(
                template.optJSONArray("variables"), "initialValue", Set.of());
        // Empty when no operation was selected, which also suppresses the third warning.
        JSONArray referenced = referencedVariables(selected);
        JSONArray overrides = parameterOverrides(selected);
        JSONArray warnings = new JSONArray();
        if (operationPath.contains(".guards.probe[")) {
            warnings.put("guards.probe is generated at runtime and cannot be "
                    + "used as a Run From Here entry.");
        }
        if (operationPath.contains(".parameters.")) {
            warnings.put("Nested Run From Here executes the selected branch "
                    + "slice without replaying skipped parent conditions.");
        }
        if (referenced.length() > 0) {
            warnings.put("Run From Here may require referenced variables that "
                    + "are normally produced by skipped earlier steps.");
        }
        // `parameters`/`templateParameters` and `variables`/`templateVariables` each hold the same
        // array instance under two keys.
        return new JSONObject()
                .put("templateId", templateId)
                .put("operationPath", operationPath)
                .put("templateParameters", parameters)
                .put("templateVariables", variables)
                .put("requiredVariables", referenced)
                .put("optionalVariables", new JSONArray())
                .put("operationParameterOverrides", overrides)
                .put("parameters", parameters)
                .put("variables", variables)
                .put("selectedOperation", selected != null ? selected : JSONObject.NULL)
                .put("warnings", warnings);
    }

    /**
     * Copies each declaration into a new array. A row loses `field` when the field is present and
     * non-null and either its name is in `passwords` or `RunInputSchema.isSecret` flags it. That
     * row is reparsed into a new object before removal, so the snapshot's own row keeps its value.
     * Non-object entries are passed through unchanged.
     */
    private static JSONArray visibleValues(JSONArray declarations, String field,
            Set<String> passwords) {
        JSONArray result = new JSONArray();
        if (declarations == null) return result;
        for (Object declaration : declarations) {
            if (declaration instanceof JSONObject) {
                JSONObject row = (JSONObject) declaration;
                if (!row.isNull(field)
                        && (passwords == null || passwords.contains(row.optString("name")) || RunInputSchema.isSecret(row))) {
                    row = new JSONObject(row.toString());
                    row.remove(field);
                    declaration = row;
                }
            }
            result.put(declaration);
        }
        return result;
    }

    /**
     * Searches the top-level operations in order and returns the first match found anywhere in
     * their subtrees.
     */
    private static JSONObject findOperation(JSONArray operations, String operationPath) {
        if (operations == null || operationPath == null || operationPath.trim().isEmpty()) return null;
        for (int index = 0; index < operations.length(); index++) {
            JSONObject found = findOperation(operations.optJSONObject(index), operationPath);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Depth-first, pre-order: a node's own `operationPath` is checked before its `children`. The
     * match is returned as a reparsed copy, so later edits to the payload leave the snapshot
     * alone.
     */
    private static JSONObject findOperation(JSONObject operation, String operationPath) {
        if (operation == null) return null;
        if (operationPath.equals(operation.optString("operationPath", ""))) {
            return new JSONObject(operation.toString());
        }
        JSONArray children = operation.optJSONArray("children");
        if (children != null) {
            for (int index = 0; index < children.length(); index++) {
                JSONObject found = findOperation(children.optJSONObject(index), operationPath);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static JSONArray parameterOverrides(JSONObject operation) {
        JSONArray result = new JSONArray();
        JSONObject parameters = operation == null ? null
                : operation.optJSONObject("parameters");
        if (parameters == null) return result;
        // Every key of the selected operation's `parameters` object becomes one override marked
        // required, carrying its current value.
        for (String key : parameters.keySet()) {
            result.put(new JSONObject().put("name", key)
                    .put("currentValue", parameters.opt(key))
                    .put("required", true)
                    .put("source", "selectedOperation.parameters"));
        }
        return result;
    }

    private static JSONArray referencedVariables(JSONObject operation) {
        // Insertion order keeps first-seen order and drops duplicates, so a name used in several
        // expressions is listed once.
        Set<String> names = new LinkedHashSet<>();
        collectVariables(operation, names);
        JSONArray result = new JSONArray();
        for (String name : names) {
            result.put(new JSONObject().put("name", name)
                    .put("source", "selectedOperationSlice")
                    .put("required", true));
        }
        return result;
    }

    /**
     * Walks every field except `sourceRef`. `children` is skipped in the key loop and visited
     * afterwards, so names from the operation's own fields come before names from its descendants.
     * For example, `"${count > 0 and item.name}"` yields count, item and name: `and` is a keyword,
     * and `0` cannot start an identifier.
     */
    private static void collectVariables(Object value, Set<String> names) {
        if (value == null || value == JSONObject.NULL) return;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (String key : object.keySet()) {
                if (!"sourceRef".equals(key) && !"children".equals(key)) {
                    collectVariables(object.opt(key), names);
                }
            }
            JSONArray children = object.optJSONArray("children");
            if (children != null) collectVariables(children, names);
            return;
        }
        if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) collectVariables(item, names);
            return;
        }
        if (!(value instanceof String)) return;
        Matcher expression = TEMPLATE_EXPRESSION.matcher((String) value);
        while (expression.find()) {
            Matcher identifier = IDENTIFIER.matcher(expression.group(1));
            while (identifier.find()) {
                if (!EXPRESSION_KEYWORDS.contains(identifier.group())) {
                    names.add(identifier.group());
                }
            }
        }
    }
}
