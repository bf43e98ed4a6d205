// Stand-in for the AR SDK's exception.
package com.daltenix;

public class CraftARSDKException extends Exception {

    public CraftARSDKException(String message) {
        super(message);
    }
}
