/*
 * Looks up a transfer by file name and returns its response, or throws TransferException.
 */
package app.transfer;

import exception.TransferException;

public interface TransferLookup {
    TransferResponse lookup(String fileName) throws TransferException;
}
