// Stand-in for the AR SDK's search response callbacks.
package com.daltenix;

import java.util.ArrayList;

public interface DalteNixSearchResponseHandler {
    void searchResults(ArrayList<DalteNixResult> results, long searchTimeMillis, int searchType);

    void searchFailed(DalteNixError error, int searchType);
}
