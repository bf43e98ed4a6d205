// Stand-in for the AR SDK's error.
package com.daltenix;

public class DalteNixError {

    private final String message;

    public DalteNixError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
