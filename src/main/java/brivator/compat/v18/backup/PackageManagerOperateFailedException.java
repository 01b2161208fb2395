package brivator.compat.v18.backup;

/**
 * The package manager refused the operation; errCode is its result code.
 */
public class PackageManagerOperateFailedException extends Exception {
    public final int errCode;

    public PackageManagerOperateFailedException(int errCode, String message) {
        super(message + ", errCode " + errCode);
        this.errCode = errCode;
    }
}
