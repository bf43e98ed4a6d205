// Stand-in for the AR SDK's image recognition callbacks.
package com.daltenix;

public interface ImageRecognition {

    interface SetCollectionListener {
        void collectionReady();

        void setCollectionFailed(DalteNixError error);
    }
}
