/*
 * Class loader that looks in the SDK dex first and in the parent second, except for names listed
 * as client classes or in client packages, which always come from the parent. The two sets are
 * shared with the BuilderConfig that built this loader.
 */
package com.dranoto.sdkbase;

import dalvik.system.DexClassLoader;

import java.util.HashSet;
import java.util.Set;

public class SdkClassLoader extends DexClassLoader {

    private static final String TAG = SdkClassLoader.class.getName();

    private Set<String> clientPackageList = new HashSet<>();

    private Set<String> clientClassList;

    public SdkClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent, Set<String> clientPackageList, Set<String> clientClassList) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
        this.clientPackageList = clientPackageList;
        this.clientClassList = clientClassList;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {

        // client classes and packages come from the parent; everything else is looked up in the SDK first
        if ((clientClassList.contains(name))) {
            return getParent().loadClass(name);
        }

        String packgeName = getPackageName(name);
        if (clientPackageList.contains(packgeName)) {
            return getParent().loadClass(name);
        }

        try {
            return findClass(name);
        } catch (ClassNotFoundException exception) {
            Class<?> clz = getParent().loadClass(name);
            return clz;
        }

    }

    /**
     * Cuts at the last dot, so "a.b.C" gives "a.b". For a name with no dot, lastIndexOf returns -1
     * and substring throws.
     */
    private String getPackageName(String name) {
        int i = name.lastIndexOf(".");
        return name.substring(0, i);
    }
}
