package com.dranoto.common.db.provider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.HashMap;
import java.util.Map;

public class ProviderUtils {
    private static final String TAG = ProviderUtils.class.getName();

    /**
     * Holds entries for the life of the process. Only authorities that were found are stored.
     */
    private static final Map<String, String> AUTHORITY_MAP = new HashMap<>();

    public static String getAuthority(Context context, String className) {
        String authority = AUTHORITY_MAP.get(className);
        if (authority != null) {
            return authority;
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            // The package's own providers, as the manifest declares them.
            ProviderInfo[] cids = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo p : cids) {
                if (p.packageName.equals(context.getPackageName())) {
                    // Matches the simple class name, so "Foo" finds a.b.Foo but not a.b.BarFoo.
                    if (p.name.endsWith("." + className)) {
                        AUTHORITY_MAP.put(className, p.authority);
                        return p.authority;
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }

        // Returns null when no provider matches or the query throws.
        return null;
    }
}
