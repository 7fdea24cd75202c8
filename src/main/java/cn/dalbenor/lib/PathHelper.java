/*
 * Builds paths under the external files folder of DalbenorLib's context, and creates a folder,
 * with any missing parents, when it does not already exist.
 */
package cn.dalbenor.lib;

import java.io.File;

/**
 * Folders under the app's own external files folder.
 */
public class PathHelper {
    public static String getSubFolderFullPath(String subFolder) {
        return new File(DalbenorLib.getContext().getExternalFilesDir(null), subFolder).getPath();
    }

    public static String getSubFolderFullPath_Logs() {
        return getSubFolderFullPath("logs");
    }

    public static void ensureFolderExist(String folder) {
        File file = new File(folder);
        if (!file.exists()) {
            file.mkdirs();
        }
    }
}
