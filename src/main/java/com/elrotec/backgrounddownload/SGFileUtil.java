/*
 * Static helpers over java.io.File for size, existence, deletion, rename with overwrite, and
 * joining a base path with a relative one.
 */
package com.elrotec.backgrounddownload;

import java.io.File;

public class SGFileUtil {
    public static long GetFileSize(String filePath)
    {
        return new File(filePath).length();
    }

    public static boolean IsExists(String filePath)
    {
        return new File(filePath).exists();
    }

    public static boolean Delete(String filePath)
    {
        return new File(filePath).delete();
    }

    // 重命名文件，目标已存在时先删除
    public static boolean Move(String srcFilePath, String dstFilePath)
    {
        File srcFile = new File(srcFilePath);
        if(!srcFile.exists())
        {
            Logger.e("[SGFileUtil](Move) Failed: filePath not exists " + srcFilePath);
            return false;
        }

        File dstFile = new File(dstFilePath);
        // An existing target is deleted first so the rename replaces it.
        if(dstFile.exists())
            dstFile.delete();

        return srcFile.renameTo(dstFile);
    }

    public static String AppendPath(String basePath, String appendPath)
    {
        // Adds a slash only when neither side supplies a separator: "a" and "b" give "a/b", and
        // "a/" and "b" also give "a/b". If both sides supply one, both are kept, as in "a//b".
        if(basePath.endsWith("/") || basePath.endsWith("\\") || appendPath.startsWith("/") || appendPath.startsWith("\\"))
            return basePath + appendPath;
        else
            return basePath + "/" + appendPath;
    }
}
