/*
 * Lazily builds and caches a content provider's authority, content URIs and MIME types for one
 * table. The authority comes from the manifest lookup in ProviderUtils, and every other value is
 * built from it plus the table name. Each value is cached only once an authority was found, so a
 * failed lookup is tried again on the next call.
 */
package com.dranoto.common.db.provider;

import android.content.Context;
import android.net.Uri;

public class ProviderConfig {
    private Uri baseUri;
    private Uri contentUri;

    private String authority;

    private String tableName;
    private String className;

    private String itemCursorType;
    private String listCursorType;

    public ProviderConfig(String className, String tableName) {
        this.className = className;
        this.tableName = tableName;
    }

    public String getAuthority(Context context) {
        if (authority == null) {
            authority = ProviderUtils.getAuthority(context, className);
        }
        return authority;
    }

    public Uri getBaseUri(Context context) {
        if (baseUri == null) {
            Uri uri = Uri.parse("content://" + getAuthority(context));
            if (authority == null) {
                return uri;
            }
            baseUri = uri;
        }
        return baseUri;
    }

    public Uri getContentUri(Context context) {
        if (contentUri == null) {
            Uri uri = Uri.withAppendedPath(getBaseUri(context), tableName);
            if (authority == null) {
                return uri;
            }
            contentUri = uri;
        }
        return contentUri;
    }

    public String getItemCursorType(Context context) {
        if (itemCursorType == null) {
            String auth = getAuthority(context);
            if (auth == null) {
                return null;
            }
            // For authority a.b and table media this gives vnd.android.cursor.item/vnd.a.b.media;
            // the list type differs only in its dir prefix.
            itemCursorType = "vnd.android.cursor.item/vnd." + auth + "." + tableName;
        }
        return itemCursorType;
    }

    public String getListCursorType(Context context) {
        if (listCursorType == null) {
            String auth = getAuthority(context);
            if (auth == null) {
                return null;
            }
            listCursorType = "vnd.android.cursor.dir/vnd." + auth + "." + tableName;
        }
        return listCursorType;
    }
}
