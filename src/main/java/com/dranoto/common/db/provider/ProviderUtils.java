/*
 * Finds a content provider's authority in the package's own manifest and builds row-id selections
 * for item URIs. Authorities that are found are kept in a static map keyed by class name; failed
 * lookups are not cached and return null. The row-id helpers act only on two-segment URIs whose
 * last segment is all digits.
 */
package com.dranoto.common.db.provider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.ObjectArrays;

import java.util.HashMap;
import java.util.Map;

public class ProviderUtils {
    private static final String TAG = ProviderUtils.class.getName();

    /**
     * Filled only when a match is found, so a missing provider is searched for again on every
     * call.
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
            // Any failure, such as the package not being found, is printed and the method returns
            // null.
            th.printStackTrace();
        }

        return null;
    }

    /**
     * For an item URI such as "media/5", restricts the selection to the row id that insert appended.
     */
    public static String withRowId(Uri uri, String selection) {
        if (!hasRowId(uri)) {
            return selection;
        }
        // With selection name = ? this returns rowid = ? AND (name = ?); the parentheses keep an
        // OR in the caller's selection inside the row filter.
        return TextUtils.isEmpty(selection) ? "rowid = ?" : "rowid = ? AND (" + selection + ")";
    }

    public static String[] withRowIdArgs(Uri uri, String[] selectionArgs) {
        // The row id goes first to match the leading rowid = ? placeholder; for media/5 and args
        // [x] this gives [5, x].
        return hasRowId(uri) ? ObjectArrays.concat(uri.getLastPathSegment(), selectionArgs == null ? new String[0] : selectionArgs) : selectionArgs;
    }

    private static boolean hasRowId(Uri uri) {
        return uri.getPathSegments().size() == 2 && TextUtils.isDigitsOnly(uri.getPathSegments().get(1));
    }
}
