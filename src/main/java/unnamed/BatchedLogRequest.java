/*
 * Immutable value wrapping a non-null list of log event payloads, encoded under the field name
 * "logRequest". Equality, hashing and toString all derive from that one list.
 */
package unnamed;

import com.google.firebase.encoders.annotations.Encodable;

import java.util.List;

public final class BatchedLogRequest extends LogRequestBatch {
    public final List<LogEventPayload> logRequests;

    public BatchedLogRequest(List<LogEventPayload> list) {
        if (list != null) {
            this.logRequests = list;
            return;
        }
        // A null list is rejected here, so every other method may dereference logRequests without
        // checks.
        throw new NullPointerException("Null logRequests");
    }

    @Override
    @Encodable.Field(name = "logRequest")
    public List<LogEventPayload> getLogRequests() {
        return this.logRequests;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Any LogRequestBatch with an equal list counts as equal, not only this class, so equality
        // holds across subtypes that expose the same payloads.
        if ((obj instanceof LogRequestBatch) && this.logRequests.equals(((LogRequestBatch) obj).getLogRequests())) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.logRequests.hashCode() ^ 1000003;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BatchedLogRequest{logRequests=");
        sb.append(this.logRequests);
        sb.append("}");
        return sb.toString();
    }
}
