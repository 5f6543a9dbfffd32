/*
 * Decides at launch whether the camera screen can open. If the camera permission is already held,
 * it starts MainActivity at once and finishes. Otherwise it shows the explanation layout, asks for
 * the permission, and moves on only when the answer grants it.
 */
package com.tormetec.telescopezoom;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

/**
 * The launcher: opens the camera screen once the camera permission is granted, and explains why
 * it is needed while it is not.
 */
public class PermissionsActivity extends AppCompatActivity {

    private static final int REQUEST_CAMERA = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On this path the content view is never set, because the activity goes straight on to the
        // camera screen.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
            return;
        }
        setContentView(R.layout.activity_permissions);
        // The answer arrives in onRequestPermissionsResult under REQUEST_CAMERA.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array, as from an interrupted request, is treated like a refusal.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Refused, the explanation stays on screen.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            openCamera();
    }

    private void openCamera() {
        startActivity(new Intent(this, MainActivity.class));
        // finish takes this screen off the back stack, so Back from the camera screen does not
        // return here.
        finish();
    }
}
