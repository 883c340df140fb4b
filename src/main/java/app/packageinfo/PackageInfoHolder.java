/*
 * Keeps one shared holder of package metadata; the first getInstance call fixes its info, and
 * later calls return that holder and ignore their argument.
 */
package app.packageinfo;

import android.content.pm.PackageItemInfo;

public class PackageInfoHolder {

    public static PackageInfoHolder instance;
    public PackageItemInfo info;

    public static PackageInfoHolder getInstance(PackageItemInfo info) {
        if (instance == null) {
            instance = new PackageInfoHolder(info);
        }
        return instance;
    }

    public PackageInfoHolder(PackageItemInfo info) {
        this.info = info;
    }

}
