// Stand-in for the CM5 device SDK (a device): the base of its device classes.
package com.ralbevio.sdk.cm5.deviceLibrary;

import android.content.Context;

public abstract class IDevice {
    public IDevice(Context mContext) {
    }
}
