// Stand-in for the Baidu location SDK's LocationClientOption: the settings a LocationClient is started with.
package com.baidu.location;

public class LocationClientOption {

    private int scanSpan;

    /** GPS is the only source here. */
    public void setOpenGps(boolean openGps) {
    }

    /** Fixes are handed on unconverted. */
    public void setCoorType(String coorType) {
    }

    /** Milliseconds between location updates. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public int getScanSpan() {
        return scanSpan;
    }
}
