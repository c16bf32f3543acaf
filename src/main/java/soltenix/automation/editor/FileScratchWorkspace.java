/*
 * Writes an application's documents, plus the sibling applications supplied by a callback, into a
 * per-token directory under a work root. It then either returns an edit session over that copy or
 * analyzes the copy and deletes it. Before writing, the total byte size is checked against the
 * callback's limit and reserved. The release action is stored per directory and runs only once
 * that directory is actually gone. Text and JSON can be scrubbed of the work root and staged
 * temporary editor paths, whose patterns are built once in the constructor.
 */
package soltenix.automation.editor;

import soltenix.automation.document.DocumentException;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.workbench.core.WorkbenchApplicationAnalyzer;
import soltenix.workbench.core.edit.TemplateEditSession;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scratch materialization and deletion that keeps deployment paths out of
 * editing results.
 */
public final class FileScratchWorkspace implements ScratchWorkspace {

    /**
     * Supplies the other applications to write beside the selected one, as application id to
     * document path to bytes, and takes part in byte accounting for the expanded workspace.
     */
    @FunctionalInterface
    public interface SiblingApplications {
        Map<String, Map<String, byte[]>> snapshot(String selectedAutomationId)
                throws IOException;

        default Map<String, Map<String, byte[]>> snapshot(String selectedAutomationId,
                Map<String, byte[]> selectedFiles) throws IOException {
            return snapshot(selectedAutomationId);
        }

        /** Byte limit of the expanded workspace. */
        default long expandedByteLimit() {
            // The default limit never rejects a workspace.
            return Long.MAX_VALUE;
        }

        /** Observes the selected and retained bytes before materialization. */
        default void expanding(long expandedBytes) {
        }

        /** Reserves the expanded bytes and returns the action that releases them. */
        default Runnable retain(long expandedBytes) {
            return () -> {
            };
        }
    }

    private final Path workRoot;
    private final SiblingApplications siblings;
    /**
     * One release action per prepared directory. `putIfAbsent` refuses a second reservation for a
     * directory that still holds one.
     */
    private final Map<Path, Runnable> reservations = new ConcurrentHashMap<>();
    private final List<Pattern> privatePaths = new ArrayList<>();
    private final WorkbenchApplicationAnalyzer analyzer =
            new WorkbenchApplicationAnalyzer();

    public FileScratchWorkspace(Path workRoot) throws IOException {
        // The default supplier returns no siblings, so only the selected documents are written.
        this(workRoot, ignored -> Map.of());
    }

    public FileScratchWorkspace(Path workRoot, SiblingApplications siblings)
            throws IOException {
        this.siblings = siblings;
        this.workRoot = workRoot.toAbsolutePath().normalize();
        // Remove residue left in the scratch root before reusing it.
        deleteTree(this.workRoot);
        Files.createDirectories(this.workRoot);
        // After the root, up to two path segments and an optional trailing separator are removed.
        // For root `/work`, `/work/abc/application/main.json` scrubs to `main.json`.
        addPrivatePath(this.workRoot.toString(),
                "(?:[\\\\/][A-Za-z0-9._-]+){0,2}[\\\\/]?");
        // Also scrub editor directories staged under the temporary directory.
        String temporaryDirectory = System.getProperty("java.io.tmpdir", "");
        if (!temporaryDirectory.isBlank()) {
            // Trailing separators are trimmed so `/tmp/` and `/tmp` produce the same pattern,
            // which then removes a single `soltenix-edit-<letters>-<digits>` directory.
            addPrivatePath(temporaryDirectory.replaceAll("[\\\\/]+$", ""),
                    "[\\\\/]aivane-edit-[a-z]+-[0-9]+[\\\\/]?");
        }
    }

    /**
     * Handle identified only by its path, so two handles for the same directory are equal.
     */
    private static final class Directory implements ScratchWorkspace.Handle {
        final Path path;
        Directory(Path path) {
            this.path = path;
        }

        @Override
        public boolean equals(Object value) {
            return value instanceof Directory && path.equals(((Directory) value).path);
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }
    }

    /** A token whose directory is still prepared; the refused call must not clean that directory up. */
    private static final class AlreadyPrepared extends IOException {
        AlreadyPrepared() {
            super("Scratch workspace is already prepared.");
        }
    }

    @Override
    public Prepared prepare(String token, Map<String, byte[]> base,
            String automationId, String locale) throws IOException {
        Path directory = workRoot.resolve(token);
        try {
            Path application = materializeWorkspace(base, directory, automationId);
            return new Prepared(new Directory(directory),
                    new TreeMap<>(base),
                    new TemplateEditSession(application, locale));
        } catch (AlreadyPrepared clash) {
            throw clash;
        } catch (IOException | RuntimeException failure) {
            deleteDirectory(directory);
            throw failure;
        }
    }

    @Override
    public JSONObject analyze(String token, Map<String, byte[]> base,
            String automationId, String locale) throws IOException {
        Path directory = workRoot.resolve(token);
        boolean clash = false;
        try {
            Path application = materializeWorkspace(base, directory, automationId);
            // The finally block removes the copy whether analysis succeeds or throws, unless the
            // token's directory belongs to a session that is still prepared.
            return analyzer.analyze(application, locale);
        } catch (AlreadyPrepared taken) {
            clash = true;
            throw taken;
        } finally {
            if (!clash) deleteDirectory(directory);
        }
    }

    @Override
    public void delete(Handle directory) {
        // Null is ignored. Any other handle must be one created by this class, or the cast fails.
        if (directory != null) deleteDirectory(((Directory) directory).path);
    }

    private Path materializeWorkspace(Map<String, byte[]> selected,
            Path directory, String automationId) throws IOException {
        Map<String, Map<String, byte[]>> retained = siblings.snapshot(automationId,
                selected);
        // Sums as long across selected and sibling documents. For example, selected files of 100
        // and 50 bytes plus one sibling file of 30 bytes request 180.
        long requestedExpansion = 0L;
        for (byte[] content : selected.values()) requestedExpansion += content.length;
        for (Map<String, byte[]> retainedApplication : retained.values()) {
            for (byte[] content : retainedApplication.values()) {
                requestedExpansion += content.length;
            }
        }
        // The observer sees the requested size even when the limit check below rejects it.
        siblings.expanding(requestedExpansion);
        if (requestedExpansion > siblings.expandedByteLimit()) {
            throw new DocumentException("CLOUD_EXPANSION_LIMIT",
                    "Expanded editor workspace exceeds its limit.");
        }
        // Reserve the expanded bytes before the first file is written.
        Runnable releaseReservation = siblings.retain(requestedExpansion);
        // On a clash, the reservation just taken is released at once, so its bytes are not counted
        // twice, and then the call fails without touching the prepared directory.
        if (reservations.putIfAbsent(directory, releaseReservation) != null) {
            releaseReservation.run();
            throw new AlreadyPrepared();
        }
        // The selected application is written first. Its folder name, lower-cased, seeds the
        // identity set so siblings cannot reuse it.
        Path application = materialize(selected, directory, automationId);
        Set<String> directoryIdentities = new HashSet<>();
        directoryIdentities.add(application.getFileName().toString()
                .toLowerCase(Locale.ROOT));
        for (Map.Entry<String, Map<String, byte[]>> applicationRevision :
                retained.entrySet()) {
            String applicationId = applicationRevision.getKey();
            // Sibling ids must be usable as they are, since `materialize` would otherwise silently
            // rename them to `application`.
            if (!applicationId.matches("[A-Za-z0-9._-]{1,100}") ||
                    applicationId.equals(".") || applicationId.equals("..")) {
                throw new IOException("Sibling application identity is not a portable directory name.");
            }
            Path candidate = directory.resolve(applicationId).normalize();
            // Identities are compared case-insensitively, so `Orders` followed by `orders` fails
            // even on a case-sensitive file system.
            if (candidate.equals(application) || !directoryIdentities.add(
                    applicationId.toLowerCase(Locale.ROOT))) {
                throw new IOException("Sibling application directory identities collide.");
            }
            materialize(applicationRevision.getValue(), directory, applicationId);
        }
        return application;
    }

    private static Path materialize(Map<String, byte[]> documents, Path directory,
            String applicationId) throws IOException {
        // An id outside 1–100 characters of letters, digits, `.`, `_` and `-`, such as one
        // containing a space, is written to a folder named `application`.
        Path application = directory.resolve(applicationId.matches("[A-Za-z0-9._-]{1,100}")
                        ? applicationId : "application").normalize();
        Files.createDirectories(application);
        for (Map.Entry<String, byte[]> document : documents.entrySet()) {
            Path file = application.resolve(document.getKey()).normalize();
            // Keys like `../x` normalize outside the application folder and stop materialization.
            // Files already written stay until the directory is deleted.
            if (!file.startsWith(application)) {
                throw new IOException("Document path escapes the application");
            }
            Files.createDirectories(file.getParent());
            Files.write(file, document.getValue());
        }
        return application;
    }

    private void addPrivatePath(String path, String suffix) {
        // Scrub the path in its own spelling and in both slash families.
        for (String candidate : new LinkedHashSet<>(List.of(path,
                path.replace('\\', '/'), path.replace('/', '\\')))) {
            privatePaths.add(Pattern.compile(Pattern.quote(candidate) + suffix,
                    Pattern.CASE_INSENSITIVE));
        }
    }

    @Override
    public String scrub(String text) {
        if (text == null) return null;
        String result = text;
        for (Pattern privatePath : privatePaths) {
            // Patterns run in the order added, each replacing its matches with nothing.
            result = privatePath.matcher(result).replaceAll("");
        }
        return result;
    }

    @Override
    public Object scrubJson(Object value) {
        if (value instanceof JSONObject) {
            // Builds new containers throughout, so the input is left unmodified. Only string
            // leaves change.
            JSONObject source = (JSONObject) value, result = new JSONObject();
            for (String name : source.keySet())
                result.put(name, scrubJson(source.get(name)));
            return result;
        }
        if (value instanceof JSONArray) {
            JSONArray result = new JSONArray();
            for (Object item : (JSONArray) value) result.put(scrubJson(item));
            return result;
        }
        return value instanceof String ? scrub((String) value) : value;
    }

    private static void deleteTree(Path directory) {
        if (directory == null || !Files.exists(directory)) return;
        try (Stream<Path> paths = Files.walk(directory)) {
            // Reverse order visits children before their parents so each directory is empty when
            // deleted. Per-file failures are logged at FINE and the walk continues.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException failure) {
                    Logger.getLogger("FileScratchWorkspace")
                            .log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(failure));
                }
            });
        } catch (IOException failure) {
            Logger.getLogger("FileScratchWorkspace")
                    .log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(failure));
        }
    }

    private void deleteDirectory(Path directory) {
        deleteTree(directory);
        // Cleanup is best effort; the reservation is released only once the
        // directory is gone.
        if (!Files.exists(directory)) {
            Runnable release = reservations.remove(directory);
            if (release != null) release.run();
        }
    }

    @Override
    public void close() {
        // Removing the whole root first lets each later `deleteDirectory` find its directory gone
        // and release its reservation.
        deleteTree(workRoot);
        for (Path directory : new ArrayList<>(reservations.keySet())) {
            deleteDirectory(directory);
        }
    }
}
