/*
 * Translates a ContactsUris.ResultCode into this package's Status enum, pairing each code with the
 * constant of the same name.
 */
package app.net;

public abstract class StatusMapper {

    public enum Status {
        OK,
        Error,
        Cancel,
        NetTimeout,
        NeedRequest,
        DataCorrupted,
        SpaceOver,
        ServerDenyReadOnly,
        Unsupported
    }
    
    public static Status toStatus(app.contacts.ContactsUris.ResultCode r) {
        // A null code throws NullPointerException at the switch. Any constant without a case maps
        // to Error, and Unsupported is never returned here.
        switch (r) {
        case OK:
            return Status.OK;
        case Error:
            return Status.Error;
        case Cancel:
            return Status.Cancel;
        case NetTimeout:
            return Status.NetTimeout;
        case NeedRequest:
            return Status.NeedRequest;
        case DataCorrupted:
            return Status.DataCorrupted;
        case SpaceOver:
            return Status.SpaceOver;
        case ServerDenyReadOnly:
            return Status.ServerDenyReadOnly;
        default:
            return Status.Error;
        }
    }
}
