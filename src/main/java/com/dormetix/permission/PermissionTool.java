/*
 * Starts runtime permission requests for camera, microphone and storage and routes each outcome to
 * a caller-supplied callback, with helpers for the app and notification settings pages. Each
 * Request method stores its context and callback in static fields. It returns early below API 23
 * or when the permission is already held, and otherwise launches PermissionActivity with the kind
 * in the "type" extra. That activity later calls OnRequestResult, which picks the stored callback
 * by kind, so a later request of the same kind replaces the earlier callback. The notification
 * helpers take a separate path below API 26.
 */
package com.dormetix.permission;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PermissionTool {
    /**
     * Result codes handed to callbacks; they share the values 1 to 3 with the request kinds below,
     * so a value's meaning depends on which parameter carries it.
     */
    public static final int PERMISSION_GRANTED = 1;
    public static final int PERMISSION_DENIED = 2;
    public static final int PERMISSION_DENIED_DONOTASKAGAIN = 3;
    /**
     * PermissionActivity uses this as a request kind and request code, not as a result.
     */
    public static final int PERMISSION_INSTALL = 4;
    public static final int PERMISSION_NOTIFICATION = 5;

    /**
     * Request kinds: sent as the "type" extra, used as requestPermissions request codes and
     * switched on in OnRequestResult.
     */
    public static final int PERMISSION_CAMERA = 1;
    public static final int PERMISSION_MICROPHONE = 2;
    public static final int PERMISSION_STORAGE = 3;

    /**
     * Context of the most recent request; each Request call overwrites it.
     */
    static Context m_context;


    public interface OnCameraCallback {
        void OnResult(int result);
    }

    public interface OnMicrophoneCallback {
        void OnResult(int result);
    }

    public interface OnStorageCallback {
        void OnResult(int result);
    }

    /**
     * One callback slot per kind; a slot stays set after its result is delivered.
     */
    static OnCameraCallback m_cameraCallback;
    static OnMicrophoneCallback m_microphoneCallback;
    static OnStorageCallback m_storageCallback;

    /**
     * On either early return no activity starts and cb is not called; it stays stored until
     * replaced.
     */
    public static void RequestCamera(Context context, OnCameraCallback cb) {
        m_context = context;
        m_cameraCallback = cb;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (m_context.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Intent intent = new Intent(m_context, PermissionActivity.class);
        intent.putExtra("type", PERMISSION_CAMERA);
        m_context.startActivity(intent);
    }

    public static void RequestMicrophone(Context context, OnMicrophoneCallback cb) {
        m_context = context;
        m_microphoneCallback = cb;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (m_context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Intent intent = new Intent(m_context, PermissionActivity.class);
        intent.putExtra("type", PERMISSION_MICROPHONE);
        m_context.startActivity(intent);
    }

    public static void RequestStorage(Context context, OnStorageCallback cb) {
        m_context = context;
        m_storageCallback = cb;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Only the write permission decides whether to ask; PermissionActivity then requests both
        // read and write.
        if (m_context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Intent intent = new Intent(m_context, PermissionActivity.class);
        intent.putExtra("type", PERMISSION_STORAGE);
        m_context.startActivity(intent);
    }

    public static void OpenSetting(Context context) {
        // Opens this app's system details page through a package: URI built from its package name;
        // the new-task flag lets a non-Activity context start it.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Called by PermissionActivity with the kind it was started for; a kind with no case here or a
     * null callback is dropped.
     */
    public static void OnRequestResult(int type, String name, int result) {
        switch (type) {
            case PERMISSION_CAMERA:
                if (m_cameraCallback != null) {
                    m_cameraCallback.OnResult(result);
                }
                break;
            case PERMISSION_MICROPHONE:
                if (m_microphoneCallback != null) {
                    m_microphoneCallback.OnResult(result);
                }
                break;
            case PERMISSION_STORAGE:
                if (m_storageCallback != null) {
                    m_storageCallback.OnResult(result);
                }
                break;
        }
    }

    /**
     * From API 26 the NotificationManager answers directly. Below that, app ops are checked by
     * reflection: the OP_POST_NOTIFICATION constant is read and passed with the app's uid and
     * package to checkOpNoThrow, and only MODE_ALLOWED counts as enabled.
     */
    public boolean IsNotificationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.areNotificationsEnabled();
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        Class<?> appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE,
                    String.class);
            Field opPostNotification = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // The field is static, so the object given to get is ignored.
            int value = (int) opPostNotification.get(Integer.class);
            return ((int) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();

        }
        // When any reflective lookup or call fails, notifications are reported as enabled.
        return true;
    }

    /**
     * Both branches use the app notification settings action; from API 26 the package goes in the
     * platform extra, before that in the "app_package" and "app_uid" extras.
     */
    public void OpenNotificationSetting(Context context) {
        Intent intent = new Intent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


}
