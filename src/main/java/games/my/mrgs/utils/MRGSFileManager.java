/*
 * Filesystem helpers for the app's private storage and for plain files: checking existence,
 * creating and deleting directories, copying trees, listing entries by name prefix and extension,
 * and reading or writing whole files as bytes. getWritableAppPath derives a Documents folder under
 * the application's data directory. getAuthPath and getPastboardPath append a subfolder to it and
 * create that subfolder on demand. Failures are logged and reported as false or null rather than
 * thrown, so callers must check return values.
 */
package games.my.mrgs.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class MRGSFileManager {
    private static final String _documents = "Documents";

    public static boolean availableSDCard() {
        // True only when the state is exactly MEDIA_MOUNTED. A read-only mount reports a different
        // state and gives false.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies recursively and creates each missing target directory on the way. The first failure
     * at any depth stops the walk and returns false, and whatever was already copied stays in
     * place.
     */
    public static boolean copyFileOrDirectory(File src, File dst) {
        if (src.isDirectory()) {
            // если директория назначения не существует то создаем ее
            if (!dst.exists() && !dst.mkdir()) {
                String msg = String.format("Fail to create target directory while copying '%s' to '%s'",
                        src.getAbsolutePath(),
                        dst.getAbsolutePath()
                );
                MRGSLog.error(msg);
                return false;
            }

            for (String child : src.list()) {
                File srcChild = new File(src, child);
                File dstChild = new File(dst, child);
                if (!MRGSFileManager.copyFileOrDirectory(srcChild, dstChild)) {
                    return false;
                }
            }

            return true;
        } else {
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dst)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop. The 1024-byte buffer only
                // bounds each chunk, not the file size.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                return true;
            } catch (IOException e) {
                String msg = String.format("Fail to copy '%s' to '%s'",
                        src.getAbsolutePath(),
                        dst.getAbsolutePath()
                );
                MRGSLog.error(msg);
                return false;
            }
        }
    }

    /**
     * A separator is prepended, so the path is resolved from the filesystem root. An existing
     * directory counts as success; otherwise mkdirs creates every missing parent.
     */
    public static boolean createDirs(String filePath) {
        final File dir = new File(File.separator + filePath);
        if (dir.exists()) {
            return true;
        }
        return dir.mkdirs();
    }

    public static boolean deleteFile(String path) {
        // A missing path counts as already deleted and returns true. Otherwise the File.delete
        // result is returned, which is false for a non-empty directory.
        if (!existFile(path)) return true;
        return new File(path).delete();
    }

    public static boolean existFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    public static String getAuthPath() {
        // Returns "<writable path>mrgsauth/" whether or not createDirs succeeds.
        String path = getWritableAppPath() + "mrgsauth/";
        if (!existFile(path)) {
            MRGSFileManager.createDirs(path);
        }
        return path;
    }

    public static MRGSList getListFilesOfDirectory(String path) {
        return getListFilesOfDirectory(path, null, null);
    }

    /**
     * A null nameFilter or extFilter disables that check. extFilter is matched with a leading dot,
     * so "png" accepts "icon.png" but not "iconpng". The list holds full paths, not bare names.
     */
    public static MRGSList getListFilesOfDirectory(String path, final String nameFilter, final String extFilter) {
        File root = new File(path);

        File[] files = root.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return (nameFilter == null || filename.startsWith(nameFilter))
                        && (extFilter == null || filename.endsWith("." + extFilter));
            }
        });

        MRGSList filesList = new MRGSList();
        // listFiles gives null when the path is not a readable directory; that case yields an
        // empty list.
        if (files == null) {
            return filesList;
        }

        for (File file : files) {
            filesList.add(file.getPath());
        }

        return filesList;
    }

    public static String getPastboardPath() {
        String path = getWritableAppPath() + "mrgservice/";
        if (!existFile(path)) {
            MRGSFileManager.createDirs(path);
        }
        return path;
    }

    public static String getWritableAppPath() {
        return getWritableAppPath(MRGService.getAppContext());
    }

    /**
     * Returns "<dataDir>/Documents/" when that folder exists or can be created, and "<dataDir>/"
     * when it cannot. Returns "" when the context or its ApplicationInfo is null. Each non-empty
     * result ends with a separator, so callers such as getAuthPath can append a folder name
     * directly.
     */
    public static String getWritableAppPath(final Context context) {
        if (context == null) {
            MRGSLog.printStackTrace("MRGSFileManager.getWritableAppPath");
            return "";
        }

        ApplicationInfo appInfo = context.getApplicationInfo();

        if (appInfo == null) {
            return "";
        }

        String appDir = appInfo.dataDir + File.separator;

        String docsFolderPathName = appDir + _documents + File.separator;

        if (!createDirs(docsFolderPathName)) {
            return appDir;
        }

        return docsFolderPathName;
    }

    /**
     * Returns null for a null or missing file or on an I/O error. Otherwise the array is sized
     * from the file length, cast to int.
     */
    public static byte[] readFile(File file) {
        if (file == null) return null;

        if (!file.exists()) {
            return null;
        }
        try (RandomAccessFile rf = new RandomAccessFile(file, "r")) {
            byte[] result = new byte[(int) rf.length()];
            rf.read(result);
            return result;
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
        }
        return null;
    }

    public static byte[] readFile(String path) {
        return readFile(new File(path));
    }

    /**
     * Deletes files and subdirectories depth-first and then dir itself, so a true result means dir
     * is gone.
     */
    public static boolean removeContentOfDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    removeContentOfDirectory(child);
                } else {
                    boolean result = child.delete();
                    // return false to prevent deleting of parent directory
                    if (!result) {
                        String msg = String.format("Fail to delete file '%s'",
                                child.getAbsolutePath()
                        );
                        MRGSLog.error(msg);
                        // The walk stops at the first file that cannot be deleted; files removed
                        // before it stay removed.
                        return false;
                    }
                }
            }
        }

        return dir.delete();
    }

    public static boolean removeContentOfDirectory(String path) {
        return removeContentOfDirectory(new File(path));
    }

    /**
     * Creates or truncates the file. Returns false if it cannot be opened, for example when its
     * parent directory is missing, or if the write fails.
     */
    public static boolean writeFile(byte[] data, File file) {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            MRGSLog.error("MRGService", e);
            return false;
        }

        // The stream that is already open goes into try-with-resources, so it is closed after a
        // successful or a failed write.
        try (FileOutputStream out = stream) {
            out.write(data);
            return true;
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
        }

        return false;
    }

    public static boolean writeFile(byte[] data, String path) {
        return writeFile(data, new File(path));
    }
}
