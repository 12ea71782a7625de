/*
 * Static helpers for an Android app: storage totals in megabytes from StatFs, recursive directory
 * deletion and search by extension, an APK install intent, a connectivity check, removable-volume
 * detection by reflection on StorageManager, rate formatting, MD5 hex digests and a size-bounded
 * cache trim. No mutable state is shared; the only shared values are movieTypes and BLOCK_SIZE.
 * The cache helpers work as a pair: getLruListFiles orders a directory's files oldest first, and
 * trimSizeIfNeeded deletes from the front of that order until the total drops below the limit.
 */
package com.dormetix.skeleton;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Utils4Unity {

    /**
     * Extensions must stay lower case with the leading dot, because endWith lowers only the file
     * name before matching.
     */
    public static final String[] movieTypes = {
            ".mp4",
    };


    /**
     * Dividing by this twice turns bytes into MB, e.g. 4096-byte blocks times 2,621,440 blocks is
     * 10,737,418,240 bytes, which gives 10240.
     */
    public static final int BLOCK_SIZE = 1024;

    /**
     * 获取外部存储总空间
     * <p>
     * StatFs :
     * 此类提供对整体文件系统空间使用情况的检索
     *
     * @return long 存储空间的大小（MB），未挂载时返回-1
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getTotalSize() {
        // Any state other than MEDIA_MOUNTED, read-only included, gives -1, so callers must treat
        // a negative result as no storage.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return -1;
        }
        File file = Environment.getExternalStorageDirectory();
        // StatFs :此类提供对整体文件系统空间使用情况的检索
        StatFs sf = new StatFs(file.getPath());
        // 获取单个数据块的大小（Byte）
        long size = sf.getBlockSizeLong();
        // 数据块的总数量
        long countTotal = sf.getBlockCountLong();
        // 返回总空间大小
        return countTotal * size / BLOCK_SIZE / BLOCK_SIZE;
    }

    /**
     * 获取外部存储的剩余空间
     *
     * @return long 可用空间大小（MB），未挂载时返回-1
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getAvailableSize() {
        // Available blocks are those the app may use, so this can be smaller than the raw free
        // space; integer division truncates, so 1.9 MB reports as 1.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return -1;
        }
        File file = Environment.getExternalStorageDirectory();
        // 外部存储目录
        StatFs sf = new StatFs(file.getPath());
        // 单个数据块的大小（Byte）
        long size = sf.getBlockSizeLong();
        // 空闲的数据块的数量
        long countAvail = sf.getAvailableBlocksLong();
        // 返回可用空间大小
        return size * countAvail / BLOCK_SIZE / BLOCK_SIZE;
    }

    /**
     * 获取内部存储的空间
     *
     * @return long 存储大小（MB）
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getInternalMemorySize() {
        //存储空间信息
        StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
        // 获取单个数据块的大小（Byte）
        long size = sf.getBlockSizeLong();
        // 数据块的总数量
        long countTotal = sf.getBlockCountLong();
        // 返回总空间大小
        return size * countTotal / BLOCK_SIZE / BLOCK_SIZE;
    }

    /**
     * 获取内部存储的可用空间
     *
     * @return long 可用空间大小（MB）
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getAvailableInternalMemorySize() {
        // No mount check is made here, unlike the external-storage variants, since the data
        // directory is queried directly.
        StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
        // 获取单个数据块的大小（Byte）
        long size = sf.getBlockSizeLong();
        // 空闲的数据块的数量
        long countAvail = sf.getAvailableBlocksLong();
        // 返回可用空间大小
        return size * countAvail / BLOCK_SIZE / BLOCK_SIZE;
    }

    public static void deleteDir(String path) {
        deleteDirWihtFile(new File(path));
    }

    /**
     * Depth first: files are deleted, subdirectories are recursed into, then the directory itself
     * goes; every delete result is ignored.
     */
    public static void deleteDirWihtFile(File dir) {
        // A null, missing or non-directory argument does nothing, so passing a plain file never
        // deletes it.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        // A directory that can't be read lists as null; it is left as it is.
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            // Entries that are neither file nor directory are skipped.
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDirWihtFile(file); // 递归的方式删除文件夹
        }
        // File.delete fails on a non-empty directory, so the directory survives silently if any
        // child could not be removed.
        dir.delete();// 删除目录本身
    }

    /**
     * @param size 字节数 以B为单位
     * @return 返回带单位的速率字符串
     */
    public static String convertFileSize(long size) {
        String strSize;
        // Thresholds are binary, e.g. 1,572,864 gives "1.5 M/s", 157,286,400 gives "150 M/s"
        // because results above 100 drop the decimal, and 512 gives "512 B/s".
        if (size >= 1024 * 1024 * 1024) {
            strSize = String.format(Locale.getDefault(), "%.1f GB/s", size / 1073741824f);
        } else if (size >= 1024 * 1024) {
            float result = size / 1048576f;
            strSize = result > 100 ? String.format("%.0f M/s", result) : String.format("%.1f M/s", result);
        } else if (size >= 1024) {
            float result = size / 1024f;
            strSize = result > 100 ? String.format("%.0f K/s", result) : String.format("%.1f K/s", result);
        } else {
            strSize = String.format(Locale.getDefault(), "%d B/s", size);
        }
        return strSize;

    }


    public static void installApk(Context context, String filePath) {
        //检查参数
        if (null == context || filePath == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets startActivity work when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data;
        File file = new File(filePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //如果在Android7.0以上,Uri定制,使用FileProvider兼容方案
            data = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            Log.i("Unity/installApk", "installApk Android N: " + data);
            // Without this grant the installer could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(file);
            Log.i("Unity/installApk", "installApk : " + data);
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        // 启动安装页面
        context.startActivity(intent);
    }

    // 判断网络是否可用
    public static boolean isNetworkAvalible(Context context) {
        // Returns true as soon as any network reports CONNECTED; a null manager or a null info
        // array gives false.
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        } else {
            // 获取NetworkInfo对象
            NetworkInfo[] networkInfo = manager.getAllNetworkInfo();
            if (networkInfo != null) {
                // 判断是否有已连接的网络
                for (int i = 0; i < networkInfo.length; i++) {
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED)
                        return true;
                }
            }
        }
        return false;
    }


    /**
     * Walks the tree depth first and returns absolute paths of matching files; a missing path, a
     * plain file or an unreadable directory yields an empty list.
     */
    public static ArrayList<String> getAllFilePaths(String absolutePath, String[] types) {
        ArrayList<String> paths = new ArrayList<>();
        File file = new File(absolutePath);
        if (!file.exists()) {
            return paths;
        }
        File[] files = file.listFiles();
        if (files == null) {
            return paths;
        }
        for (File item : files) {
            if (item.isFile() && endWith(item.getName(), types)) {
                paths.add(item.getAbsolutePath());
            } else if (item.isDirectory()) {
                // Each subdirectory builds its own list, merged in listing order.
                paths.addAll(getAllFilePaths(item.getAbsolutePath(), types));
            }
        }
        return paths;
    }

    /**
     * 检测出来的外置存储列表的全路径
     */
    public static ArrayList<String> DetectUsbPaths(Context context) {
        // getVolumePaths and getVolumeState are looked up by name through reflection; any
        // exception returns whatever paths were gathered before it.
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        ArrayList<String> mountPathList = new ArrayList<>();
        try {
            //通过反射调用获取内置存储和外置sd卡的路径
            Method getVolumePathsMethod = StorageManager.class.getMethod("getVolumePaths");
            String[] paths = (String[]) getVolumePathsMethod.invoke(storageManager);
            for (String path : paths) {
                Method getVolumeStateMethod = StorageManager.class.getMethod("getVolumeState",
                        String.class);
                Object state = getVolumeStateMethod.invoke(storageManager, path);
                // Paths containing "emulated" or "internal_sd" and volumes whose state is not the
                // string "mounted" are skipped.
                if (path.contains("emulated") || !"mounted".equals(state)
                        || path.contains("internal_sd")) {
                    //如果不是已挂载的外置路径,则跳过
                    continue;
                }
                mountPathList.add(path);
            }
            return mountPathList;
        } catch (Exception e) {
            return mountPathList;
        }
    }

    /**
     * Matches suffixes case-insensitively on the name only, e.g. "CLIP.MP4" matches ".mp4", but a
     * type written ".MP4" never matches; an empty types array gives false.
     */
    private static boolean endWith(String fileName, String[] types) {
        boolean result = false;
        fileName = fileName.toLowerCase();
        for (String item : types) {
            if (fileName.endsWith(item)) {
                result = true;
                break;
            }

        }
        return result;
    }

    /**
     * The retriever is released in finally, whether or not setDataSource throws.
     */
    public static void getMediaMeta(String filePath) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
        } finally {
            retriever.release();
        }
    }

    /**
     * Takes the sync frame nearest 1,000,000 microseconds (1 s) from a retriever the caller owns
     * and writes it as JPEG at quality 80 to dirPath/name.jpg, where name is the text before the
     * first dot, e.g. "clip.v2.mp4" gives "clip.jpg". fileName must contain a dot or substring
     * throws; write errors are only printed and the path is returned regardless.
     */
    private static String getMediaThumb(MediaMetadataRetriever retriever, String dirPath, String fileName) {
        //获取1秒处最近的关键帧图像的bitmap对象
        Bitmap bitmap = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (bitmap == null) {
            return "";
        }
        String name = fileName.substring(0, fileName.indexOf("."));
        File file = new File(dirPath + "/" + name + ".jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing again here covers an exception thrown before the close in the try block.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Recycling frees the pixel memory; the bitmap must not be used afterwards.
        bitmap.recycle();
        return file.getAbsolutePath();

    }


    /**
     * Hashes str in the platform default charset, so non-ASCII input depends on it; the result is
     * 32 lowercase hex characters.
     */
    public static String EncoderByMd5(String str)
            throws Exception {
        // 确定计算方法
        MessageDigest md5 = MessageDigest.getInstance("md5");
        // 计算摘要
        byte[] digest = md5.digest(str.getBytes());
        return bytes2Hex(digest);

    }

    private static String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" and not "ffffffff";
            // values below 16 get a leading zero, e.g. 0x0A gives "0a".
            tmp = Integer.toHexString(bts[i] & 0xFF);
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des;
    }

    /**
     * Sorts ascending by modification time, oldest first; equal times compare as 0.
     */
    private static final class LastModifiedComparator implements Comparator<File> {

        @Override
        public int compare(File f1, File f2) {
            return compareLong(f1.lastModified(), f2.lastModified());
        }

        /**
         * An explicit three-way compare avoids casting a long difference to int, which could
         * overflow and flip the sign.
         */
        private int compareLong(long x, long y) {
            return (x < y) ? -1 : ((x == y) ? 0 : 1);
        }
    }

    /**
     * Returns the files in the given directory, sorted by last modified time, oldest first.
     *
     * @param directory A directory to be listed
     * @return The sorted files, or an empty list if the directory can't be listed
     */
    public static List<File> getLruListFiles(File directory) {
        List<File> resultList = new LinkedList<>();
        File[] filesArray = directory.listFiles();
        if (filesArray != null) {
            // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add
            // or remove from a non-empty result, while the empty LinkedList allows it.
            resultList = Arrays.asList(filesArray);
            // The sort is stable, so files with equal times keep their listing order.
            Collections.sort(resultList, new LastModifiedComparator());
        }
        return resultList;
    }

    /**
     * Expects files oldest first, as from getLruListFiles, and maxFileSize in bytes. Example:
     * sizes 40, 30 and 50 total 120 with a limit of 100; the first file is deleted, leaving 80,
     * and the rest are kept.
     */
    public static void trimSizeIfNeeded(List<File> files, int maxFileSize) {
        long size = countTotalSize(files);

        for (File file : files) {
            // size only falls, so once below the limit every later iteration does nothing.
            boolean removed = size < maxFileSize;
            if (!removed) {
                long fileSize = file.length();
                if (file.delete()) {
                    // A failed delete leaves size unchanged, so the next file is tried instead.
                    size -= fileSize;
                    Log.i("MyLog", "Cache file " + file + " is deleted because it exceeds cache limit");

                } else {
                    Log.i("MyLog", "Error deleting file " + file + " for trimming cache");

                }
            }
        }
    }

    /**
     * File.length gives 0 for a missing file, so such entries add nothing.
     */
    private static long countTotalSize(List<File> files) {
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        return size;
    }


}
