/*
 * Resolves the app id from the services config key "client/app_id", falling back to the manifest
 * meta-data, and checkAppId logs an error and throws RuntimeRemoteException when neither source
 * yields one.
 */
package com.huawei.hms.maps.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import common.config.app.services.ServicesConfig;

import com.huawei.hms.maps.model.RuntimeRemoteException;
import com.huawei.hms.maps.util.LogM;

public final class AppInfoUtil {
    public static void checkAppId(Context context) {
        String appId = getAppId(context);
        // getAppId never returns null here, because the manifest lookup answers "" when it finds
        // nothing, so comparing with "" catches every missing id.
        if ("".equals(appId)) {
            LogM.e("ConfigCheckUtil", "AppId is null. Please check if agconnect-services.json file is is added in app project.");
            throw new RuntimeRemoteException("AppId is null. Please check if agconnect-services.json file is is added in app project.");
        }
    }

    private static String getAppId(Context context) {
        String id = ServicesConfig.fromContext(context).getString("client/app_id");
        return !TextUtils.isEmpty(id) ? id : getAppIdFromManifest(context);
    }

    private static String getAppIdFromManifest(Context context) {
        try {
            // 128 is PackageManager.GET_META_DATA, needed so that metaData is filled in on the
            // returned ApplicationInfo.
            Object value = context.getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), 128).metaData.get("com.huawei.hms.client.appid");
            if (value != null) {
                // String.valueOf also turns non-string meta-data values, such as numbers, into
                // text; with the prefix stripped, "appid=123" becomes "123".
                String appId = String.valueOf(value);
                // the meta-data value may carry an "appid=" prefix
                return appId.startsWith("appid=") ? appId.substring(6) : appId;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package and a missing key both come back as "", so checkAppId treats them
            // the same way.
            return "";
        }

        return "";
    }
}
