/*
 * Store failure with a stable machine code, such as DRAFT_NOT_FOUND, a *CONFLICT* code for a stale
 * writer, or an EXTERNAL_* code from an external save. Callers branch on `code()`.
 */
package soltenix.automation.document;

/** Document store failure carrying a machine code. */
public class DocumentException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String code;

    public DocumentException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
