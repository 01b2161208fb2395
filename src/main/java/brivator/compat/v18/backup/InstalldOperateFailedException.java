package brivator.compat.v18.backup;

/**
 * Installd ran the operation and it failed; errCode says how.
 */
public class InstalldOperateFailedException extends Exception {
    public final int errCode;

    public InstalldOperateFailedException(int errCode, Throwable cause) {
        super("errCode " + errCode, cause);
        this.errCode = errCode;
    }
}
