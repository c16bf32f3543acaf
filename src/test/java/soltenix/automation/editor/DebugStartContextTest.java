/*
 * Exercises DebugStartContext.build against the analyzed head snapshot of the shared automation. A
 * template id and an operation path select one operation, and the payload lists its required
 * variables, parameter overrides, parameters, variables and warnings. The first test proves that a
 * secret value held in the head never reaches the payload. The second covers an extra set of
 * names, a path the tree cannot resolve and an unknown template.
 */
package soltenix.automation.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Run From Here payloads built from the analyzed head of an automation. */
class DebugStartContextTest extends EditorTestBase {

    /**
     * Collects each row's "name" in row order, so the assertions check order as well as content; a
     * row without a name makes JSONObject.get throw.
     */
    private static List<Object> names(JSONArray rows) {
        List<Object> names = new ArrayList<>();
        for (Object row : rows) names.add(((JSONObject) row).get("name"));
        return names;
    }

    @Test
    void nestedOperationOfTheMainTemplateWithItsVariablesAndHiddenSecrets() throws IOException {
        JSONObject head = editor.headSnapshot(store.automation(AUTOMATION), "en");
        // A blank template id still resolves to the main template, as the next assertion shows.
        JSONObject payload = DebugStartContext.build(head, " ", "operations[1].parameters.then[0]");
        assertEquals("main", payload.getString("templateId"));
        assertEquals("log", payload.getJSONObject("selectedOperation").getString("type"));
        assertEquals(List.of("count", "customer"), names(payload.getJSONArray("requiredVariables")));
        assertEquals(List.of("message"), names(payload.getJSONArray("operationParameterOverrides")));
        assertEquals(2, payload.getJSONArray("warnings").length());
        JSONArray parameters = payload.getJSONArray("parameters");
        assertEquals("ACME", parameters.getJSONObject(0).getString("defaultValue"));
        assertFalse(parameters.getJSONObject(1).has("defaultValue"));
        assertEquals(0, payload.getJSONArray("variables").getJSONObject(0).getInt("initialValue"));
        // The secret value is present in the head but must be absent from the whole payload text.
        assertFalse(payload.toString().contains("k-123"));
        assertTrue(head.toString().contains("k-123"));
    }

    @Test
    void passwordInputsUnknownPathsAndUnknownTemplates() throws IOException {
        JSONObject head = editor.headSnapshot(store.automation(AUTOMATION), "en");
        // With "customer" in the extra set, the first parameter loses the "ACME" default it
        // carries in the other test.
        JSONObject top = DebugStartContext.build(head, "main", "operations[0]", Set.of("customer"));
        assertFalse(top.getJSONArray("parameters").getJSONObject(0).has("defaultValue"));
        assertEquals(List.of("greeting"), names(top.getJSONArray("requiredVariables")));
        assertEquals(1, top.getJSONArray("warnings").length());

        // The analyzer builds operation paths only through "parameters", so "guards.probe" matches
        // no node: the selected operation is null, nothing is required, and the warning starts
        // with the unresolved part.
        JSONObject probe = DebugStartContext.build(head, null, "operations[0].guards.probe[0]");
        assertTrue(probe.isNull("selectedOperation"));
        assertEquals(0, probe.getJSONArray("requiredVariables").length());
        assertTrue(probe.getJSONArray("warnings").getString(0).startsWith("guards.probe"));
        refused(404, "TEMPLATE_NOT_FOUND", () -> DebugStartContext.build(head, "other", "operations[0]"));
    }
}
