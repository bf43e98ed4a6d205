// Stand-in for the AR SDK's search result.
package com.daltenix;

public class DalteNixResult {

    private final DalteNixItem item;

    DalteNixResult(DalteNixItem item) {
        this.item = item;
    }

    public DalteNixItem getItem() {
        return item;
    }
}
