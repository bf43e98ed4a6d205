// Stand-in for the AR SDK's on-device collection.
package com.daltenix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DalteNixOnDeviceCollection {

    private final String name;
    private final Map<String, DalteNixItem> items;

    DalteNixOnDeviceCollection(String name, Map<String, DalteNixItem> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    /** The uuids of the items. */
    public List<String> listItems() {
        return new ArrayList<>(items.keySet());
    }

    public DalteNixItem getItem(String uuid) {
        return items.get(uuid);
    }
}
