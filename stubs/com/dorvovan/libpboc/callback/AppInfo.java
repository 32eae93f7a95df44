// Stand-in for a callback data class of the EMV kernel com.dorvovan.libpboc (a native library on the device).
package com.dorvovan.libpboc.callback;

import java.util.List;

// The applications offered for selection
public class AppInfo {
    private final List<CandidateAppInfo> appInfoList;
    private final List<String> appNameList;
    private final boolean firstSelect;

    public AppInfo(List<CandidateAppInfo> appInfoList, List<String> appNameList, boolean firstSelect) {
        this.appInfoList = appInfoList;
        this.appNameList = appNameList;
        this.firstSelect = firstSelect;
    }

    public List<CandidateAppInfo> getAppInfoList() {
        return appInfoList;
    }

    public List<String> getAppNameList() {
        return appNameList;
    }

    public boolean isFirstSelect() {
        return firstSelect;
    }
}
