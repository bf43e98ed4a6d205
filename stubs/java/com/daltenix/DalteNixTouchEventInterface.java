// Stand-in for the AR SDK's touch callbacks.
package com.daltenix;

public interface DalteNixTouchEventInterface {

    interface OnContentClickListener {
        void onClick(DalteNixContent content);
    }
}
