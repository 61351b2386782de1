// Stand-in for Fast Android Networking's ANError: the failure of a request, handed to onError, with
// its kind as the error detail ("requestCancelledError" for a cancelled request).
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(String errorDetail, Throwable cause) {
        super(errorDetail, cause);
    }

    public String getErrorDetail() {
        return getMessage();
    }
}
