/*
 * Immutable value object for one logged event. It holds wall-clock and uptime timestamps, an
 * optional event code, a source extension as bytes and as JSON text, the timezone offset and
 * optional network info. equals and hashCode cover all seven fields, and this object equals any
 * LogEventBase whose getters return the same values. Builder holds the same fields in boxed form.
 */
package unnamed;

import java.util.Arrays;

public final class LogEvent extends LogEventBase {

    public final long eventTimeMs;
    /**
     * eventCode, sourceExtensionJsonProto3 and networkConnectionInfo may be null. equals treats
     * two nulls as a match, and hashCode maps a null to 0.
     */
    public final Integer eventCode;
    public final long eventUptimeMs;
    /**
     * The array is stored and returned by reference with no copy here. Changing its contents after
     * construction therefore changes the results of equals, hashCode and toString.
     */
    public final byte[] sourceExtension;
    public final String sourceExtensionJsonProto3;
    public final long timezoneOffsetSeconds;
    public final NetworkConnectionInfo networkConnectionInfo;

    public LogEvent(final long eventTimeMs, final Integer eventCode, final long eventUptimeMs, final byte[] sourceExtension,
            final String sourceExtensionJsonProto3, final long timezoneOffsetSeconds,
            final NetworkConnectionInfo networkConnectionInfo) {
        this.eventTimeMs = eventTimeMs;
        this.eventCode = eventCode;
        this.eventUptimeMs = eventUptimeMs;
        this.sourceExtension = sourceExtension;
        this.sourceExtensionJsonProto3 = sourceExtensionJsonProto3;
        this.timezoneOffsetSeconds = timezoneOffsetSeconds;
        this.networkConnectionInfo = networkConnectionInfo;
    }

    @Override
    public Integer getEventCode() {
        return this.eventCode;
    }

    @Override
    public long getEventTimeMs() {
        return this.eventTimeMs;
    }

    @Override
    public long getEventUptimeMs() {
        return this.eventUptimeMs;
    }

    @Override
    public NetworkConnectionInfo getNetworkConnectionInfo() {
        return this.networkConnectionInfo;
    }

    @Override
    public byte[] getSourceExtension() {
        return this.sourceExtension;
    }

    @Override
    public String getSourceExtensionJsonProto3() {
        return this.sourceExtensionJsonProto3;
    }

    @Override
    public long getTimezoneOffsetSeconds() {
        return this.timezoneOffsetSeconds;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof LogEventBase) {
            final LogEventBase logEventBase = (LogEventBase) o;
            if (this.eventTimeMs == logEventBase.getEventTimeMs()) {
                // Each labelled block is a null-safe comparison: break means the field matches and
                // checking goes on, while falling out of the block returns false.
                Label_0225:
                {
                    if (this.eventCode == null) {
                        if (logEventBase.getEventCode() == null) {
                            break Label_0225;
                        }
                    } else if (this.eventCode.equals(logEventBase.getEventCode())) {
                        break Label_0225;
                    }
                    return false;
                }
                if (this.eventUptimeMs == logEventBase.getEventUptimeMs()) {
                    // Byte arrays are compared by content. When the other object is a LogEvent its
                    // field is read directly, which is the same array its getter returns.
                    if (Arrays.equals(this.sourceExtension, (o instanceof LogEvent) ? ((LogEvent) o).sourceExtension : logEventBase.getSourceExtension())) {
                        Label_0357:
                        {
                            if (this.sourceExtensionJsonProto3 == null) {
                                if (logEventBase.getSourceExtensionJsonProto3() == null) {
                                    break Label_0357;
                                }
                            } else if (this.sourceExtensionJsonProto3.equals(logEventBase.getSourceExtensionJsonProto3())) {
                                break Label_0357;
                            }
                            return false;
                        }
                        if (this.timezoneOffsetSeconds == logEventBase.getTimezoneOffsetSeconds()) {
                            Label_0423:
                            {
                                if (this.networkConnectionInfo == null) {
                                    if (logEventBase.getNetworkConnectionInfo() == null) {
                                        break Label_0423;
                                    }
                                } else if (this.networkConnectionInfo.equals(logEventBase.getNetworkConnectionInfo())) {
                                    break Label_0423;
                                }
                                return false;
                            }
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Uses the 1000003 multiply-then-XOR scheme over the fields in equals order, starting from h =
     * 1. 0xF4243 is 1000003, so the first term is h*1000003 ^ timeHash. Each long folds to an int
     * as (int)(v ^ v >>> 32), and null fields give 0. For example, eventTimeMs = 5 yields 5 ^
     * 1000003 = 1000006 before the next multiply.
     */
    @Override
    public int hashCode() {
        final long eventTimeMs = this.eventTimeMs;
        final Integer eventCode = this.eventCode;
        int hashCode = 0;
        final int hashCode2 = 1000003 * (((int) (eventTimeMs ^ eventTimeMs >>> 32) ^ 0xF4243) * 1000003 ^ ((eventCode == null) ? 0 : eventCode.hashCode()));
        final long eventUptimeMs = this.eventUptimeMs;
        // Arrays.hashCode is content-based, matching the Arrays.equals comparison in equals.
        final int hashCode3 = 1000003 * (1000003 * (hashCode2 ^ (int) (eventUptimeMs ^ eventUptimeMs >>> 32)) ^ Arrays.hashCode(this.sourceExtension));
        final String sourceExtensionJsonProto3 = this.sourceExtensionJsonProto3;
        int hashCode4;
        if (sourceExtensionJsonProto3 == null) {
            hashCode4 = 0;
        }
        else {
            hashCode4 = sourceExtensionJsonProto3.hashCode();
        }
        final long timezoneOffsetSeconds = this.timezoneOffsetSeconds;
        final int n = 1000003 * ((int) (timezoneOffsetSeconds ^ timezoneOffsetSeconds >>> 32) ^ 1000003 * (hashCode3 ^ hashCode4));
        final NetworkConnectionInfo networkConnectionInfo = this.networkConnectionInfo;
        if (networkConnectionInfo != null) {
            hashCode = networkConnectionInfo.hashCode();
        }
        return n ^ hashCode;
    }

    @Override
    public String toString() {
        // The bytes print element by element through Arrays.toString, rather than as an array
        // identity.
        return new StringBuilder("LogEvent{eventTimeMs=").append(this.eventTimeMs).append(", eventCode=").append(this.eventCode).append(", eventUptimeMs=").append(this.eventUptimeMs).append(", sourceExtension=").append(Arrays.toString(this.sourceExtension)).append(", sourceExtensionJsonProto3=").append(this.sourceExtensionJsonProto3).append(", timezoneOffsetSeconds=").append(this.timezoneOffsetSeconds).append(", networkConnectionInfo=").append(this.networkConnectionInfo).append("}").toString();
    }

    /**
     * The boxed fields stay null until set, so an unset time or offset can be told apart from 0.
     */
    public static final class Builder extends LogEventBase.Builder
    {
        public Integer eventCode;
        public Long eventTimeMs;
        public String sourceExtensionJsonProto3;
        public NetworkConnectionInfo networkConnectionInfo;
        public byte[] sourceExtension;
        public Long eventUptimeMs;
        public Long timezoneOffsetSeconds;
    }
}
