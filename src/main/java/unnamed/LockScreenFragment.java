package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The camera of LockScreenActivity, which the band's camera touch action opens, also over the lock
 * screen: once its preview surface is up it shows the front or back camera, as set on the touch
 * screen, takes a picture, stores it in the pictures folder and shows where it went.
 */
public final class LockScreenFragment extends Fragment implements SurfaceHolder.Callback, Camera.PictureCallback {

    /** The open camera while this page is resumed and the camera permission is granted. */
    public Camera camera;
    public SurfaceView preview;
    public TextView statusText;
    /** Whether the preview surface exists. */
    public boolean surfaceReady;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_screen, container, false);
        preview = view.findViewById(R.id.lock_screen_preview);
        statusText = view.findViewById(R.id.lock_screen_status);
        preview.getHolder().addCallback(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity asks for the permission; it resumes this page again once answered.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            statusText.setText(R.string.lock_screen_camera_permission);
            return;
        }
        if (Camera.getNumberOfCameras() == 0) {
            statusText.setText(R.string.lock_screen_no_camera);
            return;
        }
        try {
            camera = Camera.open(findCamera(MiBandageApp.getSettings().getTouchCameraType()));
        } catch (RuntimeException e) {
            MiBandageApp.logError("LockScreenFragment.onResume()", e);
            statusText.setText(R.string.lock_screen_picture_failed);
            return;
        }
        if (surfaceReady) {
            takePicture();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** The first camera facing as set ("FRONT" or "BACK"), else the first camera. */
    public static int findCamera(String type) {
        int facing = "BACK".equals(type) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    /** Shows the preview on the surface and takes the picture. */
    public void takePicture() {
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
            camera.takePicture(null, null, this);
        } catch (IOException | RuntimeException e) {
            MiBandageApp.logError("LockScreenFragment.takePicture()", e);
            statusText.setText(R.string.lock_screen_picture_failed);
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera taken) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MiBandage");
        File file = new File(folder, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            statusText.setText(getString(R.string.lock_screen_picture_saved, file.getAbsolutePath()));
        } catch (IOException e) {
            MiBandageApp.logError("LockScreenFragment.onPictureTaken()", e);
            statusText.setText(R.string.lock_screen_picture_failed);
        }
        // The camera stops its preview for a picture; it goes on showing it afterwards.
        if (camera != null) {
            camera.startPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            takePicture();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }
}
