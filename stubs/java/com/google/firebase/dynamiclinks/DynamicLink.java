// Stand-in for Firebase Dynamic Links' link builder (firebase-dynamic-links is not served): the
// link is assembled locally in the documented long form.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * getShortLink answers the long link that longLink builds, and the task is already complete on
 * return, whereas Firebase Dynamic Links sends the request to its shortening service and answers a
 * short link on the domain prefix.
 */
public final class DynamicLink {
    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            this.iosParameters = iosParameters;
            return this;
        }

        private Uri longLink() {
            if (domainUriPrefix == null || link == null) {
                throw new IllegalArgumentException("link and domain prefix are required");
            }
            Uri.Builder b = Uri.parse(domainUriPrefix).buildUpon().appendQueryParameter("link", link.toString());
            if (androidParameters != null) {
                b.appendQueryParameter("apn", androidParameters.packageName);
                if (androidParameters.minimumVersion > 0) {
                    b.appendQueryParameter("amv", String.valueOf(androidParameters.minimumVersion));
                }
            }
            if (iosParameters != null) {
                b.appendQueryParameter("ibi", iosParameters.bundleId);
                if (iosParameters.appStoreId != null) {
                    b.appendQueryParameter("isi", iosParameters.appStoreId);
                }
            }
            return b.build();
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            final Uri uri;
            try {
                uri = longLink();
            } catch (IllegalArgumentException e) {
                return Tasks.forException(e);
            }
            return Tasks.forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return uri;
                }
            });
        }
    }

    public static final class AndroidParameters {
        final String packageName;
        final int minimumVersion;

        private AndroidParameters(String packageName, int minimumVersion) {
            this.packageName = packageName;
            this.minimumVersion = minimumVersion;
        }

        public static final class Builder {
            private final String packageName;
            private int minimumVersion;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName, minimumVersion);
            }
        }
    }

    public static final class IosParameters {
        final String bundleId;
        final String appStoreId;

        private IosParameters(String bundleId, String appStoreId) {
            this.bundleId = bundleId;
            this.appStoreId = appStoreId;
        }

        public static final class Builder {
            private final String bundleId;
            private String appStoreId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public Builder setAppStoreId(String appStoreId) {
                this.appStoreId = appStoreId;
                return this;
            }

            public IosParameters build() {
                return new IosParameters(bundleId, appStoreId);
            }
        }
    }
}
