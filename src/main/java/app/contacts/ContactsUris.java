package app.contacts;

/**
 * Outcomes of a file download from the file service's storage.
 */
public abstract class ContactsUris {

    public enum ResultCode {
        OK,
        Error,
        Cancel,
        NetTimeout,
        NeedRequest,
        DataCorrupted,
        SpaceOver,
        ServerDenyReadOnly
    }
}
