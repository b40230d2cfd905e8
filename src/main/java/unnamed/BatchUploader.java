/*
 * Uploads one batch of pending events for a named backend. It looks up the backend, then reads the
 * batch's records inside a task run by the transaction runner. If the backend exists, it sends the
 * records; the response is then handed to a second task run the same way. When no backend is
 * registered, nothing is sent and a fatal-error response is passed on instead.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class BatchUploader {
    public final ValueLookup backendRegistry;
    public final ConfigStore eventStore;
    public final Clock uploadAction;
    public final Context context;
    public final Executor executor;
    public final TaskRunner transactionRunner;
    public final ClockSource sideEffectRunner;

    public BatchUploader(Context context, ValueLookup backendRegistry, ConfigStore eventStore, Clock workScheduler, Executor executor, TaskRunner synchronizationGuard, ClockSource workInitiationGuard) {
        this.context = context;
        this.backendRegistry = backendRegistry;
        this.eventStore = eventStore;
        this.uploadAction = workScheduler;
        this.executor = executor;
        this.transactionRunner = synchronizationGuard;
        this.sideEffectRunner = workInitiationGuard;
    }

    /**
     * An empty batch returns before any send and before the result task. attempts is passed
     * unchanged to the result task.
     */
    public void uploadBatch(final BatchSource batchSource, final int attempts) {
        BackendResponse backendResponse;
        TransportBackend backend =
                backendRegistry.lookup(batchSource.getBackendName());

        Iterable<SyncRecord> batch = (Iterable<SyncRecord>) transactionRunner.runTask(new PendingEventsQuery(this, batchSource));
        if (!batch.iterator().hasNext()) {
            return;
        }

        // A missing backend still produces a response, with FATAL_ERROR status and a wait of -1,
        // so the result task runs for this batch as well.
        if (backend == null) {
            UiUtils.log("Uploader", "Unknown backend for %s, deleting event batch for it...", batchSource);

            backendResponse = BackendResponse.createFatalError();
        } else {
            ArrayList syncRecords = new ArrayList<>();

            // The request carries only each record's account() value, in iteration order.
            for (SyncRecord syncRecord : batch) {
                syncRecords.add(syncRecord.account());
            }

            byte[] extras = batchSource.getExtras();

            // Never true; remains of an inlined required-property check
            if (1 == 0) {
                throw new IllegalStateException(Strings.concat("Missing required properties:", ""));
            }

            backendResponse = backend.send(new BackendRequest(syncRecords, extras, null));
        }

        // Runs for both the sent and the fatal outcome, with the same batch and source.
        transactionRunner.runTask(new UploadResultTask(this, backendResponse, batch, batchSource, attempts));
    }
}
