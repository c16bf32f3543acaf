/*
 * Failure helpers for logging: `describe` renders a throwable and its causes on one line, and
 * `caused` attaches a cause to a freshly built failure so it can be thrown in one expression.
 */
package soltenix.interfaces.util;

/** One-line failure descriptions and cause chaining. */
public final class FailureDiagnostics {

    private FailureDiagnostics() {
    }

    /** Describes a failure as "Class: message" for it and each cause, joined by " <- ". */
    public static String describe(Throwable failure) {
        StringBuilder text = new StringBuilder();
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (text.length() > 0) text.append(" <- ");
            text.append(current.getClass().getName());
            if (current.getMessage() != null) text.append(": ").append(current.getMessage());
        }
        return text.toString();
    }

    /** Sets `cause` as the cause of `failure` and returns `failure`. */
    public static <T extends Throwable> T caused(T failure, Throwable cause) {
        failure.initCause(cause);
        return failure;
    }
}
