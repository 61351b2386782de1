// Stand-in for Fast Android Networking's ANError: the failure of a request, handed to onError.
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
