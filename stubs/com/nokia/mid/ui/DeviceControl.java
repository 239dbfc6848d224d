/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which Nokia phones
 * supply and no registry serves: only what the game calls. There is no vibra motor here.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
    }
}
