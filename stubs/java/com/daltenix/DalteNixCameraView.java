// Stand-in for the AR SDK's camera preview view (only used as a field type).
package com.daltenix;

public class DalteNixCameraView {
}
