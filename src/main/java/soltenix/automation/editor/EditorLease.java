/*
 * Declares a lease that decides which editor client may work on an automation, handing out tokens,
 * scopes and draft bindings. NONE is a no-op lease whose acquire always returns the same token.
 * Its enter methods return one empty scope, `valid` is always true, `boundDraft` is always false,
 * and bind, abort and release do nothing.
 */
package soltenix.automation.editor;

/**
 * Active-editor fence.
 */
public interface EditorLease {

    Token acquire(Object owner, String workspaceId, String automationId,
            String clientId, boolean takeover);

    /**
     * Unless overridden, any newly acquired token counts as continuing the previous one.
     */
    default boolean continues(Token previous, Token acquired) {
        return true;
    }

    Scope enter(Token token);

    Scope enterUnboundDraft(String automationId, String draftId);

    boolean valid(Token token);

    boolean boundDraft(String automationId, String draftId);

    void bind(Token token, String draftId);

    void abort(Token token);

    void release(Token token);

    interface Token {
    }

    /**
     * Redeclaring close without a throws clause lets try-with-resources use a scope with no catch
     * for checked exceptions.
     */
    interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    EditorLease NONE = new EditorLease() {
        private final Token token = new Token() {
        };
        private final Scope scope = () -> {
        };

        @Override
        public Token acquire(Object owner, String workspaceId, String automationId,
                String clientId, boolean takeover) {
            return token;
        }

        @Override
        public Scope enter(Token token) {
            return scope;
        }

        @Override
        public Scope enterUnboundDraft(String automationId, String draftId) {
            return scope;
        }

        @Override
        public boolean valid(Token token) {
            return true;
        }

        @Override
        public boolean boundDraft(String automationId, String draftId) {
            return false;
        }

        @Override
        public void bind(Token token, String draftId) {
        }

        @Override
        public void abort(Token token) {
        }

        @Override
        public void release(Token token) {
        }
    };
}
