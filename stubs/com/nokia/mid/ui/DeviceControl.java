/*
 * Stand-in for the Nokia-only class com.nokia.mid.ui.DeviceControl, which exists only on Nokia
 * devices and is served by no package registry. It has the members the game calls and does
 * nothing on this host.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    // Backlight: light number and level 0-100; here nothing to switch.
    public static void setLights(int num, int level) {
    }
}
