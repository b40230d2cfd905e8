/*
 * Checked exception carrying an ErrorType whose constant name also becomes the message, so callers
 * can branch on getExceptionType instead of parsing text.
 */
package hu.selronia.mibandage;

/**
 * Mi Band exception class.
 */
public final class MiBandException extends Exception {

    private final ErrorType miBandExceptionEnum;

    public MiBandException(final ErrorType miBandExceptionEnum) {
        // A null type fails here with NullPointerException from name().
        super(miBandExceptionEnum.name());
        this.miBandExceptionEnum = miBandExceptionEnum;
    }

    public static MiBandException otherException() {
        return new MiBandException(ErrorType.OTHER);
    }

    public ErrorType getExceptionType() {
        return miBandExceptionEnum;
    }

    public enum ErrorType {
        BLUETOOTH_DISABLED,
        NOT_MIBAND,
        STATE_DISCONNECTED,
        INTERRUPTED,
        MAC_ADDRESS_NULL,
        OTHER
    }
}
