/*
 * Eagerly created singleton, reached through getInstance, that accepts E2eeException reports
 * through handleError.
 */
package app.listener;

import R.E2eeException;

public class ErrorHandler {
    private static final ErrorHandler instance = new ErrorHandler();

    private ErrorHandler() {
    }

    public static ErrorHandler getInstance() {
        return instance;
    }

    public void handleError(E2eeException e) {
    }
}
