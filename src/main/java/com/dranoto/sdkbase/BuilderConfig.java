/*
 * Configures how objects are created, either from an external dex or apk file or from classes
 * bundled with the app. BuilderConfig collects the dex path, the optimized directory, the native
 * library path, the parent loader and the client packages and classes. Builder.create checks
 * isSupportExternalLoading, then asks getSdkClassLoader for a shared loader and instantiates the
 * implementation through it, falling back to the bundled class on any failure. The setters return
 * this for chaining.
 */
package com.dranoto.sdkbase;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Set;

public class BuilderConfig {

    /**
     * The default dex location is externalSdk/app.apk under the external storage root.
     */
    private static final File FILE_PLUGIN_SDK_FOLDER = new File(Environment.getExternalStorageDirectory(), "externalSdk");

    public static final String EXTERNAL_SDK = "externalSdk";

    public static final String DEMO_APP_APK = "app.apk";

    public static final String DEX = "dex";

    private static final File FILE_DEX_FILE = new File(FILE_PLUGIN_SDK_FOLDER, DEMO_APP_APK);

    private boolean supportExternalLoading = false;

    private String dexPath = FILE_DEX_FILE.getAbsolutePath();

    private String optimizedDirectory;

    private String librarySearchPath;

    private ClassLoader parent;

    private Set<String> clientPackageList = new HashSet<>();

    private Set<String> clientClassList = new HashSet<>();

    private SdkClassLoader sdkClassLoader;

    public BuilderConfig setDexPath(String dexPath) {
        this.dexPath = dexPath;
        return this;
    }

    public BuilderConfig setOptimizedDirectory(String optimizedDirectory) {
        this.optimizedDirectory = optimizedDirectory;
        return this;
    }

    public BuilderConfig setLibrarySearchPath(String librarySearchPath) {
        this.librarySearchPath = librarySearchPath;
        return this;
    }

    public BuilderConfig setParent(ClassLoader parent) {
        this.parent = parent;
        return this;
    }

    public boolean isSupportExternalLoading() {
        // The file check runs on every call, so external loading turns on or off as the file
        // appears or disappears.
        return supportExternalLoading && new File(dexPath).exists();
    }

    public BuilderConfig setSupportExternalLoading(boolean supportExternalLoading) {
        this.supportExternalLoading = supportExternalLoading;
        return this;
    }

    /**
     * Built once and cached, so later changes to the paths or the parent don't reach the existing
     * loader; configure before the first create. The client sets are passed by reference, so the
     * loader still sees entries added later.
     */
    public SdkClassLoader getSdkClassLoader(Context context) {
        if (sdkClassLoader == null) {
            // Without an explicit directory, a dex folder under the app's cache dir is created and
            // used.
            if (optimizedDirectory == null) {
                File cacheDir = context.getCacheDir();
                File dexDir = new File(cacheDir, DEX);
                dexDir.mkdirs();
                optimizedDirectory = dexDir.getAbsolutePath();
            }
            sdkClassLoader = new SdkClassLoader(dexPath, optimizedDirectory, librarySearchPath, parent != null ? parent : getClass().getClassLoader(), clientPackageList, clientClassList);
        }
        return sdkClassLoader;
    }


    public static class Builder<Interface> {

        private BuilderConfig builderConfig;

        private Class<? extends Interface> implementation;

        private Class<?>[] parameterTypes;

        public Builder(BuilderConfig builderConfig, Class<? extends Interface> implementation, Class<?>... parameterTypes) {
            this.builderConfig = builderConfig;
            this.implementation = implementation;
            this.parameterTypes = parameterTypes;
        }

        public Interface create(Context context, Object... initArgs) {
            if (builderConfig.isSupportExternalLoading()) {
                SdkClassLoader sdkClassLoader = builderConfig.getSdkClassLoader(context);
                try {
                    // The lookup uses the bundled class's name and parameter types, so the SDK
                    // copy must declare a matching constructor.
                    Class<?> classInSdk = sdkClassLoader.loadClass(implementation.getCanonicalName());
                    Constructor<?> constructor = classInSdk.getDeclaredConstructor(parameterTypes);
                    constructor.setAccessible(true);
                    // Because of erasure this cast is not checked here. The object fits the
                    // caller's Interface type only if that interface resolves to one class in both
                    // loaders, which listing it as a client class or package arranges by sending
                    // it to the parent.
                    return (Interface) constructor.newInstance(initArgs);
                } catch (Exception e) {
                    // fall back to the bundled implementation
                    return create(initArgs);
                }
            } else {
                return create(initArgs);
            }
        }

        /**
         * setAccessible allows private or package-private constructors. Any reflection failure,
         * including an exception thrown inside the constructor, comes back as a RuntimeException.
         */
        protected Interface create(Object... initArgs) {
            try {
                Constructor<? extends Interface> constructor =
                        implementation.getDeclaredConstructor(parameterTypes);
                constructor.setAccessible(true);
                return constructor.newInstance(initArgs);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public String getDexPath() {
        return dexPath;
    }

    public String getOptimizedDirectory() {
        return optimizedDirectory;
    }

    public String getLibrarySearchPath() {
        return librarySearchPath;
    }

    public ClassLoader getParent() {
        return parent;
    }

    public BuilderConfig addClientPackage(String packageName) {
        clientPackageList.add(packageName);
        return this;
    }

    public BuilderConfig addClientPackage(Package packageName) {
        return addClientPackage(packageName.getName());
    }

    public BuilderConfig addClientPackage(Class<?> classInPackage) {
        return addClientPackage(classInPackage.getPackage());
    }

    public BuilderConfig addClientClass(String className) {
        clientClassList.add(className);
        return this;
    }

    public BuilderConfig addClientClass(Class<?> clazz) {
        return addClientClass(clazz.getCanonicalName());
    }

}
