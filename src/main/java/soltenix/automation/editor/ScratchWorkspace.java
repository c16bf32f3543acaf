/*
 * Declares a temporary workspace for editing and analyzing application documents. `prepare`
 * returns a handle, the base documents and an edit session, and the handle is later passed to
 * `delete`. `analyze` removes its own copy. The scrub methods strip private paths from outgoing
 * text and JSON.
 */
package soltenix.automation.editor;

import soltenix.workbench.core.edit.TemplateEditSession;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Temporary workspace for editing and analyzing application documents.
 */
public interface ScratchWorkspace extends AutoCloseable {

    interface Handle { }

    final class Prepared {
        /**
         * Opaque handle to pass to `delete` when the prepared copy is no longer needed.
         */
        public final Handle directory;
        public final Map<String, byte[]> base;
        public final TemplateEditSession engine;
        public Prepared(Handle directory, Map<String, byte[]> base,
                TemplateEditSession engine) {
            this.directory = directory;
            this.base = base;
            this.engine = engine;
        }
    }

    Prepared prepare(String token, Map<String, byte[]> base,
            String automationId, String locale) throws IOException;

    /** Analyzes a complete workspace and removes its scratch copy. */
    JSONObject analyze(String token, Map<String, byte[]> base,
            String automationId, String locale) throws IOException;

    void delete(Handle directory);

    String scrub(String text);

    Object scrubJson(Object value);

    /**
     * Redeclared without a throws clause, so closing needs no checked-exception handling.
     */
    @Override
    void close();
}
