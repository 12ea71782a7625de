/*
 * Image, install and media helpers backed by the native "utils" library. saveTexture pulls raw
 * RGBA pixels and their size from native code, repacks them into ARGB ints through bytes2Colors
 * and decodeBytes2ToBitmap, and writes a PNG to the external cache directory. The other methods
 * use platform intents to launch an APK installer, have the media scanner index a file and open a
 * gallery app.
 */
package com.dormetix.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class Utils {
    static {
        System.loadLibrary("utils");
    }

    /**
     * The buffer is expected to hold width * height * 4 bytes in R,G,B,A order, as bytes2Colors
     * reads them.
     */
    public native static ByteBuffer getPixels();
    public native static int getWidth();
    public native static int getHeight();

    public static void saveTexture(Context context) {
        ByteBuffer buffer = getPixels();
        // Copies the whole capacity, so the buffer must sit at position 0 with its limit at
        // capacity, or get throws BufferUnderflowException outside the try.
        byte[] pixels = new byte[buffer.capacity()];
        buffer.get(pixels);

        Bitmap bitmap = decodeBytes2ToBitmap(pixels,getWidth(), getHeight());
        try {
            // Names the file after the current time in milliseconds; PNG is lossless, so the
            // quality of 100 passed to compress has no effect.
            String pngPath = context.getExternalCacheDir() + "/" + System.currentTimeMillis()+ ".png";
            OutputStream os = new FileOutputStream(pngPath);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.flush();
            } finally {
                // close runs even when compress or flush throws; that exception then reaches the
                // outer catch and is only logged.
                os.close();
            }

            Log.i("MyLog", pngPath);

        } catch (Exception e) {
            Log.e("MyLog",e.toString());
        }
    }

    /**
     * Launches the system handler for the APK at path with the package-archive MIME type; the
     * new-task flag lets any Context call it. From API 24 the file goes through a FileProvider
     * whose authority is the package name plus ".fileProvider", which must match a provider the
     * app declares; earlier levels pass a plain file URI.
     */
    public static void install(Context context, String path){

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(path);
        Uri data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){//7.0及以上
            data = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
        }else{
            data = Uri.fromFile(file);
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Offset 0 and stride width read the colors row by row with no padding; bytes needs at least
     * width * height * 4 entries.
     */
    public static Bitmap decodeBytes2ToBitmap(byte[] bytes, int width, int height) {
        return Bitmap.createBitmap(bytes2Colors(bytes, width, height), 0, width, width, height, Bitmap.Config.ARGB_8888);
    }

    //将纹理的逐字节像素数据组合为位图的整型颜色
    public static int[] bytes2Colors(byte[] bytes, int width, int height) {
        // len is the pixel count: width 2 and height 3 give 6 pixels, so bytes must hold 24.
        final int len = width * height;

        int[] colors = new int[len];
        for (int i = 0; i < height; i++)
            for (int j = 0; j < width; j++) {
                // Row-major order: in a 2-wide image, pixel i = 1, j = 0 is index 2 and starts at
                // byte 8.
                int index = i * width + j;
                int offset0 = index * 4;
                int offset1 = offset0 + 1;
                int offset2 = offset0 + 2;
                int offset3 = offset0 + 3;
                // Bytes arrive as R,G,B,A and are packed into an ARGB int. For example,
                // 0x11,0x22,0x33,0x44 gives 0x44112233.
                int r = (bytes[offset0] & 0xff) << 16;
                int g = (bytes[offset1] & 0xff) << 8;
                int b = bytes[offset2] & 0xff;
                int a = (bytes[offset3] & 0xff) << 24;
                colors[index] = r | g | b | a;
            }
        return colors;
    }

    /**
     * Requests indexing twice: through a scanner connection started for path whether or not the
     * file exists, and, when it does exist, through the scan-file broadcast for its file URI.
     */
    public static void scanPhotoLibrary(Context context, String path) {
        new MyMediaScannerConnectionClient(context, path);

        File file = new File(path);
        if (file.exists()) {
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Connects to the media scanner when built, scans the stored path once connected with a null
     * MIME type, and disconnects after that scan completes.
     */
    static class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection scanner;
        private Context context;
        private String path;

        public MyMediaScannerConnectionClient(Context context, String path) {
            this.context = context;
            this.path = path;
            scanner = new MediaScannerConnection(context, this);
            scanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            scanner.scanFile(path, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            scanner.disconnect();
        }
    }

    /**
     * Tries two intents in turn, a view of the video directory type and then the gallery app
     * category; the first that starts without throwing ends the method, and if both throw their
     * messages are logged together.
     */
    public static void openPhotoLibrary(Context context) {
        String err1 = null, err2 = null, err3 = null;

        try {
            Intent intent = new Intent();

            intent.setType("vnd.android.cursor.dir/video");
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            err2 = e.toString();
        }

        if(err2 == null) {
            Log.i("MyLog", "open grallery mode 2 success");
            return;
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_GALLERY);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            err3 = e.toString();
        }

        if (err3 == null) {
            Log.i("MyLog", "open grallery mode 3 success");
            return;
        }

        Log.e("MyLog", "open grallery error : mode 1 : " + err1 + " mode 2 : " + err2 + " mode 3 : " +  err3);
    }
}
