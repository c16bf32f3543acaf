/*
 * Reviews and writes saves of automations whose source is "external", whose files also live in an
 * outside folder that a person may change. The baseline names the folder's present files by
 * digest. A preview lists exactly which files a save would write or remove, and its candidate
 * digest covers the draft revision, its files and the baseline, so a save is refused once either
 * moved. A write that stops part way is recorded with a transaction id that blocks further saves
 * of the automation until someone reviews the folder.
 */
package soltenix.automation.document;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reviewed saves into an external automation's folder. */
public class ExternalDraftApproval {

    private final RevisionStore store;

    public ExternalDraftApproval(RevisionStore store) {
        this.store = store;
    }

    /** Names the folder's present state: a digest of every file's path and content. */
    public String baselineState(String automationId) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, byte[]> file : RevisionStore.readTree(folder(automationId)).entrySet()) {
            text.append(file.getKey()).append('\n').append(RevisionStore.digest(file.getValue())).append('\n');
        }
        return "baseline-" + RevisionStore.digest(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Lists the files a save of this draft revision would write into or remove from the folder. */
    public JSONObject previewSave(String draftId, long draftRevision, String baseRevision) {
        JSONObject draft = store.draft(draftId);
        String automationId = draft.getString("automationId");
        if (!"external".equals(store.automation(automationId).optString("source"))) {
            throw new DocumentException("EXTERNAL_NOT_EXTERNAL", "The automation has no external folder.");
        }
        Map<String, byte[]> files = store.readDraft(draftId, draftRevision).files();
        Map<String, byte[]> present = RevisionStore.readTree(folder(automationId));
        JSONArray writes = new JSONArray();
        JSONArray removes = new JSONArray();
        StringBuilder candidate = new StringBuilder(draftId + '\n' + draftRevision + '\n' + baseRevision + '\n');
        for (String path : RevisionStore.union(files, present)) {
            if (!files.containsKey(path)) {
                removes.put(path);
            } else if (!Arrays.equals(files.get(path), present.get(path))) {
                writes.put(path);
            }
            candidate.append(path).append('\n').append(files.containsKey(path)
                ? RevisionStore.digest(files.get(path)) : "-").append('\n');
        }
        String baseline = baselineState(automationId);
        return new JSONObject().put("automationId", automationId).put("draftId", draftId)
            .put("draftRevision", draftRevision).put("baseRevision", baseRevision)
            .put("baselineId", baseline).put("writes", writes).put("removes", removes)
            .put("candidateDigest", RevisionStore.digest(candidate.append(baseline).toString()
                .getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Writes the reviewed draft into the folder and records it as the new head. Returns
     * `success: false` with a transaction id when the folder write stops part way.
     */
    public JSONObject saveReviewedExternalDraft(String draftId, long draftRevision, long writerEpoch,
            String baseRevision, String requestId, String candidateDigest) throws IOException {
        JSONObject replay = store.requestOutcome(requestId);
        if (replay != null) return replay;
        JSONObject draft = store.writable(draftId, draftRevision, writerEpoch);
        if (!baseRevision.equals(draft.getString("baseRevision"))) {
            throw new DocumentException("EXTERNAL_BASE_CHANGED", "The draft no longer has the reviewed base.");
        }
        JSONObject preview = previewSave(draftId, draftRevision, baseRevision);
        if (!preview.getString("candidateDigest").equals(candidateDigest)) {
            throw new DocumentException("EXTERNAL_REVIEW_STALE",
                "The folder or the draft changed since the review.");
        }
        JSONObject automation = store.automation(draft.getString("automationId"));
        Path folder = folder(automation.getString("id"));
        Map<String, byte[]> files = store.readDraft(draftId, draftRevision).files();
        try {
            for (Object path : preview.getJSONArray("writes")) {
                Path target = folder.resolve((String) path);
                Files.createDirectories(target.getParent());
                Files.write(target, files.get((String) path));
            }
            for (Object path : preview.getJSONArray("removes")) {
                Files.delete(folder.resolve((String) path));
            }
        } catch (IOException stopped) {
            String transactionId = "tx-" + UUID.randomUUID();
            store.writeAutomation(automation.put("pendingTransactionId", transactionId));
            return store.record(requestId, new JSONObject().put("automationId", automation.getString("id"))
                .put("draftId", draftId).put("success", false).put("transactionId", transactionId));
        }
        return store.saveDraft(draftId, draftRevision, writerEpoch, automation.getString("headRevision"),
            requestId);
    }

    private Path folder(String automationId) {
        JSONObject automation = store.automation(automationId);
        if (!automation.has("folder")) {
            throw new DocumentException("EXTERNAL_NOT_EXTERNAL", "The automation has no external folder.");
        }
        return Path.of(automation.getString("folder"));
    }
}
