// Stand-in for the ad SDK's privacy hooks (an ad service, not rebuilt): each answers true unless
// overridden.
package com.tapsdk.tapad;

public class TapAdCustomController {
    public boolean isCanUsePhoneState() { return true; }
    public boolean isCanUseWriteExternal() { return true; }
    public boolean isCanUseAndroidId() { return true; }
    public boolean isCanUseLocation() { return true; }
    public boolean isCanUseOaid() { return true; }
    public boolean isCanUseSensor() { return true; }
    public boolean isCanUsePhoneMacAddress() { return true; }
    public boolean isCanUseBssid() { return true; }
    public boolean isCanUseSsid() { return true; }
    public boolean isCanUseWifiState() { return true; }
    public boolean alist() { return true; }
}
