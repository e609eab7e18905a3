/*
 * Launches the system camera for a still picture or a video and has it write into a file handed
 * over as a FileProvider content URI. The result is reported to the page as a message from this
 * object through MessageManager. Each launch goes through the activity's result helper, whose
 * listener receives the result code. RESULT_OK sends the finished event with true and the file
 * path, and any other code sends it with false. Failures before launch either return silently or,
 * when caught as exceptions, send CameraError with the exception message.
 */
package com.prisavo.wae.jsobject.Media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Camera extends WaeAbstractJsObject {

    @Override
    protected void init() {

    }

    private static final String EventTakePictureFinished = "TakePictureFinished";
    private static final String EventCameraError = "CameraError";
    private static final String EventTakeVideoFinished = "TakeVideoFinished";

    public void takePicture2() {
        // The prefix holds month, day, hour, minute and second. createTempFile then inserts a
        // random number before .jpg, so two calls within the same second still get distinct files
        // named P_, ten digits, an underscore, digits, then .jpg.
        String current_time_str = (new SimpleDateFormat("MMddHHmmss")).format(new Date());

        String imageFileName = "P_" + current_time_str + "_";
        File storageDir = view.activity.getFilesDir();
        File imageFile = null;
        try {
            // The file lives in the app's internal files directory, and the path reported on
            // success is this file's absolute path.
            imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
            Log.d("wae", "takePicture2  temp file path: " + imageFile.getAbsolutePath());
        } catch (IOException e) {
            // If no file can be created, or if no camera activity resolves below, takePicture2
            // only logs and the page receives no event.
            Log.d("wae", "takePicture2  error IOException: " + e.getLocalizedMessage());
            return;
        }

        // Copied into a final local so the result listener can report the same file that was
        // handed to the camera.
        final File photoFile = imageFile;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(view.activity.getPackageManager()) == null) {
            Log.d("wae", "takePicture2  error resolveActivity ");
            return;
        }

        // getUriForFile throws IllegalArgumentException when the provider with this authority does
        // not cover the files directory.
        Uri photoURI = FileProvider.getUriForFile(view.activity, "app.video.ktv.m2.fileprovider", imageFile);

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        view.activity.getActivityResult().start(takePictureIntent, new WaeActivity.ActivityResult.ActivityResultListener() {
            @Override
            public void run(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    MessageManager.sendMessage(view, objectId, EventTakePictureFinished, true, photoFile.getAbsolutePath());
                } else {
                    MessageManager.sendMessage(view, objectId, EventTakePictureFinished,false);
                }
            }
        });
    }


    public void takePicture(final String imgPath) {
        final File photoFile = new File(imgPath);
        // An existing file at imgPath is reused as is. If a missing one cannot be created, the
        // method returns without sending any event.
        if (!photoFile.exists()) {
            try {
                photoFile.createNewFile();
            } catch (IOException e) {
                return;
            }
        }

        Intent takePictureIntent = null;
        // Any exception from building the URI or starting the activity, such as a path outside the
        // provider's roots, becomes a CameraError event carrying the exception message.
        try {
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(view.activity, "app.video.ktv.m2.fileprovider", photoFile));
            view.activity.getActivityResult().start(takePictureIntent, new WaeActivity.ActivityResult.ActivityResultListener() {
                @Override
                public void run(int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK) {
                        // Success reports imgPath exactly as the page passed it, not a resolved
                        // absolute path.
                        MessageManager.sendMessage(view, objectId, EventTakePictureFinished, true, imgPath);
                    } else {
                        MessageManager.sendMessage(view, objectId, EventTakePictureFinished,false);
                    }
                }
            });
        } catch (Exception e) {
            MessageManager.sendMessage(view, objectId, EventCameraError, e.getMessage());
        }
    }

    /**
     * Same flow as takePicture, but with ACTION_VIDEO_CAPTURE and the TakeVideoFinished event. The
     * URI is built before the Intent, so a path the provider cannot map goes straight to
     * CameraError.
     */
    public void takeVideo(final String videoPath) {
        final File videoFile = new File(videoPath);
        if (!videoFile.exists()) {
            try {
                videoFile.createNewFile();
            } catch (IOException e) {
                return;
            }
        }
        Intent takeVideoIntent = null;
        try {
            Uri fileUri = FileProvider.getUriForFile(view.activity, "app.video.ktv.m2.fileprovider", videoFile);
            takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            view.activity.getActivityResult().start(takeVideoIntent, new WaeActivity.ActivityResult.ActivityResultListener() {
                @Override
                public void run(int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK) {
                        MessageManager.sendMessage(view, objectId, EventTakeVideoFinished, true, videoPath);
                    } else {
                        MessageManager.sendMessage(view, objectId, EventTakeVideoFinished,false);
                    }
                }
            });
        } catch (Exception e) {
            MessageManager.sendMessage(view, objectId, EventCameraError, e.getMessage());
        }
    }


}
