/*
 * Asks the user for one runtime permission, chosen by the integer "type" extra, and reports the
 * outcome through PermissionTool.OnRequestResult before finishing. onCreate stores the type and
 * calls one request method. That method finishes at once, with no report, below its minimum API
 * level or when its skip check passes. Otherwise it stores a label in name and calls
 * requestPermissions. The platform then calls onRequestPermissionsResult, which turns the first
 * grant result into a granted, denied or do-not-ask-again code, so type and name must be set
 * before that callback runs.
 */
package com.dormetix.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class PermissionActivity extends Activity {

    /**
     * Label set by the chosen request method just before requestPermissions and passed with every
     * result report.
     */
    String name;
    /**
     * Request kind read in onCreate; results are reported under this value rather than under
     * requestCode.
     */
    int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHwFullScreen(getWindow(), true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A missing extra gives 0, which matches no case, so the activity stays open and makes no
        // request.
        type = getIntent().getIntExtra("type", 0);

        switch (type) {
            case PermissionTool.PERMISSION_CAMERA:
                requestCamera();
                break;
            case PermissionTool.PERMISSION_MICROPHONE:
                requestMicrophone();
                break;
            case PermissionTool.PERMISSION_STORAGE:
                requestStorage();
                break;
            case PermissionTool.PERMISSION_INSTALL:
                requestInstall();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Below API 23 permissions are granted at install time, so any callback here reports
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PermissionTool.OnRequestResult(type, name, PermissionTool.PERMISSION_GRANTED);
            finish();
            return;
        }
        // Only the first entry is examined; for storage that is the write permission, the first of
        // the two requested.
        if (grantResults != null && grantResults.length >= 1) {
            final boolean isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (!isGranted) {
                // A denial with no rationale to show counts as permanent: grantResults[0] =
                // PERMISSION_DENIED with this false reports PERMISSION_DENIED_DONOTASKAGAIN (3),
                // with it true PERMISSION_DENIED (2).
                boolean isShouldShow = shouldShowRequestPermissionRationale(permissions[0]);
                if (!isShouldShow) {
                    PermissionTool.OnRequestResult(type, name,
                            PermissionTool.PERMISSION_DENIED_DONOTASKAGAIN);
                    finish();
                } else {
                    PermissionTool.OnRequestResult(type, name,
                            PermissionTool.PERMISSION_DENIED);
                    finish();
                }
            } else {
                PermissionTool.OnRequestResult(type, name, PermissionTool.PERMISSION_GRANTED);
                finish();
            }
        } else {
            // A null or empty result array is reported as do-not-ask-again.
            PermissionTool.OnRequestResult(type, name,
                    PermissionTool.PERMISSION_DENIED_DONOTASKAGAIN);
            finish();
        }
    }

    void requestCamera() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finish();
            return;
        }

        // Already granted: finish without a report; PermissionTool makes the same check before it
        // starts this activity.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }

        name = "相机";

        requestPermissions(new String[] {Manifest.permission.CAMERA},
                PermissionTool.PERMISSION_CAMERA);
    }

    void requestStorage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finish();
            return;
        }

        // Only the write permission decides whether to ask, though both are then requested
        // together.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }

        name = "存储";

        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                PermissionTool.PERMISSION_STORAGE);
    }

    void requestMicrophone() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finish();
            return;
        }

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }

        name = "麦克风";

        requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO},
                PermissionTool.PERMISSION_MICROPHONE);
    }

    void requestInstall() {
        // O is the first level with canRequestPackageInstalls.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            finish();
            return;
        }

        // Finishes unless installs can already be requested; only in that case is
        // REQUEST_INSTALL_PACKAGES asked for.
        if (!getPackageManager().canRequestPackageInstalls()) {
            finish();
            return;
        }

        name = "安装";

        requestPermissions(new String[] {Manifest.permission.REQUEST_INSTALL_PACKAGES},
                PermissionTool.PERMISSION_INSTALL);
    }

    final int FLAG_NOTCH_SUPPORT = 0x00010000;
    /**
     * Sets or clears FLAG_NOTCH_SUPPORT on the window's layout attributes through a vendor class
     * found by reflection: its constructor wraps the attributes, and enable picks addHwFlags or
     * clearHwFlags. Any reflection failure, such as the class being absent, is swallowed so the
     * activity still starts.
     */
    void setHwFullScreen(Window window, boolean enable) {
        if (window == null) {
            return;
        }

        WindowManager.LayoutParams lp = window.getAttributes();
        if (lp == null) {
            return;
        }

        try {
            Class<?> paramCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor<?> paramCstr =
                    paramCls.getConstructor(WindowManager.LayoutParams.class);
            Object paramEx = paramCstr.newInstance(lp);
            Method method;
            if (enable) {
                method = paramCls.getMethod("addHwFlags", int.class);
            } else {
                method = paramCls.getMethod("clearHwFlags", int.class);
            }
            method.invoke(paramEx, FLAG_NOTCH_SUPPORT);
        } catch (Exception e) {
            return;
        }
    }

}
