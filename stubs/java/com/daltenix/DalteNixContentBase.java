// Stand-in for the AR SDK's base of AR contents.
package com.daltenix;

public abstract class DalteNixContentBase {

    protected void trackingStarted() {
    }

    protected void trackingLost() {
    }
}
