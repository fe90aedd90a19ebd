// Stand-in for the Baidu location SDK's LocationClientOption: GPS or network provider, and the
// interval between fixes in milliseconds (the SDK is not served).
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
