// Stand-in for Fast Android Networking (not served by the registry): only the members this app calls.
package com.androidnetworking.error;

public class ANError extends Exception {

    private final String errorBody;

    public ANError(String errorDetail, String errorBody) {
        super(errorDetail);
        this.errorBody = errorBody;
    }

    public String getErrorDetail() {
        return getMessage();
    }

    public String getErrorBody() {
        return errorBody;
    }
}
