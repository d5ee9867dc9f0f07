package com.albelio.backgrounds.hd.pixign;

/**
 * Screen density classes, from Util.getDeviceDpi.
 */
public enum ScreenDensity {
    /**
     * Declared from the lowest to the highest density class.
     */
    LDPI, MDPI, HDPI, XHDPI, XXHDPI, XXXHDPI, XXXXHDPI
}
