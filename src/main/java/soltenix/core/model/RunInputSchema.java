/*
 * Rules shared by run inputs: parameter and variable declarations of a template.
 */
package soltenix.core.model;

import org.json.JSONObject;

/** Reads run input declarations. */
public final class RunInputSchema {

    private RunInputSchema() {
    }

    /** A declaration is secret when it says `"secret": true`. */
    public static boolean isSecret(JSONObject declaration) {
        return declaration != null && declaration.optBoolean("secret", false);
    }
}
