/*
 * Walks a fixed chain of permission requests on creation: package installs, then camera,
 * microphone and storage, then finishes. Each check method either asks for its permission, leaving
 * the next step to onRequestPermissionsResult, or goes straight to the next check when the API
 * level is too old or the permission is held. A denial only shows a toast and the chain goes on,
 * so one launch asks once for each missing permission.
 */
package com.dormetix.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class PermissionActivity extends Activity {

    /**
     * Request codes that tell onRequestPermissionsResult which step just answered.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_MICROPHONE = 2;
    private static final int REQUEST_STORAGE = 3;
    private static final int REQUEST_INSTALL_PACKAGES = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        checkInstallApkPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // With a null or empty result array no step follows and the activity stays open.
        if (grantResults != null && grantResults.length >= 1) {
            // This test stands apart from the else-if chain below; after it starts the camera
            // step, requestCode 4 matches none of those branches.
            if (requestCode == REQUEST_INSTALL_PACKAGES) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkCameraPermission();
                } else {
                    Toast.makeText(PermissionActivity.this,
                            "安装权限被拒绝", Toast.LENGTH_SHORT).show();
                    checkCameraPermission();
                }
            }
            if (requestCode == REQUEST_CAMERA) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkMicrophonePermission();
                } else {
                    Toast.makeText(PermissionActivity.this,
                            "相机权限被拒绝", Toast.LENGTH_SHORT).show();
                    checkMicrophonePermission();
                }
            } else if (requestCode == REQUEST_MICROPHONE) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkStoragePermission();
                } else {
                    Toast.makeText(PermissionActivity.this,
                            "麦克风权限被拒绝", Toast.LENGTH_SHORT).show();
                    checkStoragePermission();
                }
            } else if (requestCode == REQUEST_STORAGE) {
                // Storage is the last step, so both outcomes finish the activity.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                } else {
                    Toast.makeText(PermissionActivity.this,
                            "存储卡读写权限被拒绝", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
            } else {
                checkMicrophonePermission();
            }
        } else {
            checkMicrophonePermission();
        }
    }

    /**
     * Requests write and read storage together, but only the write permission decides whether to
     * ask; when it is held, or below API 23, the chain ends here.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_STORAGE);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void checkMicrophonePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO},
                        REQUEST_MICROPHONE);
            } else {
                checkStoragePermission();
            }
        } else {
            checkStoragePermission();
        }
    }

    private void checkInstallApkPermission() {
        // The install request is made only while canRequestPackageInstalls() is still false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final boolean installAllowed = getPackageManager().canRequestPackageInstalls();

            if (!installAllowed) {
                requestPermissions(new String[] {Manifest.permission.REQUEST_INSTALL_PACKAGES},
                        REQUEST_INSTALL_PACKAGES);
            } else {
                checkCameraPermission();
            }
        } else {
            // Below API 26 there is no install check, so the chain starts at the camera.
            checkCameraPermission();
        }
    }
}
