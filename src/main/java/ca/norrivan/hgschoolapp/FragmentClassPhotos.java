/*
 * Lists a class's photo notes as scaled-down images and adds new ones through the camera app.
 * addPhoto creates an empty JPEG file with the class prefix in the app's external files directory
 * and hands its content URI to the camera. When the camera returns RESULT_OK, onActivityResult
 * calls renderPhotos, which rescans the directory and rebuilds the list. Tapping an image opens it
 * full size in ImageViewer. className must be set before onCreateView.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Photos page of the class popup: photo notes named "<schoolKey>_<className>_PHOTONOTE_..." in the
 * external files directory, and a button that takes a new one with the camera.
 */
public class FragmentClassPhotos extends FragmentModule {

    String className;
    /**
     * Null until onCreateView; renderPhotos returns early while it is null, so a refresh before
     * the view is created does nothing.
     */
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_class_photos, container, false);

        mView.findViewById(R.id.classPhotoAdd).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addPhoto(v);
            }
        });

        renderPhotos();
        return mView;
    }

    @Override
    public void refresh() {
        renderPhotos();
    }

    public void renderPhotos() {
        if (mView == null) {
            return;
        }
        LinearLayout photoList = (LinearLayout) mView.findViewById(R.id.classPhotoList);
        // The list is rebuilt from scratch on each call, so repeated refreshes never add duplicate
        // images.
        photoList.removeAllViews();

        File[] files = getActivity().getExternalFilesDir(null).listFiles();
        // File sorts by path. The yyyyMMdd_HHmmss stamp in each name makes that the order the
        // photos were taken, oldest first.
        Arrays.sort(files);
        // A quarter of the width and height is plenty for a list entry.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        for (final File f : files) {
            // The school key in the prefix keeps photos of other school profiles out. The trailing
            // "_PHOTONOTE_" keeps class "Math" from matching files of class "Math 2".
            if (f.getName().startsWith(MySchoolDay.app.currentSchoolProfile.schoolKey + "_" + className + "_PHOTONOTE_")) {
                ImageView iv = new ImageView(getActivity());
                iv.setAdjustViewBounds(true);
                iv.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath(), options));
                iv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), ImageViewer.class);
                        i.putExtra("imagepath", f.getAbsolutePath());
                        startActivity(i);
                    }
                });
                photoList.addView(iv);
            }
        }
    }

    /**
     * Started from this fragment, so the camera result comes back to onActivityResult here.
     */
    public void addPhoto(View v) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Nothing happens when camera permission is missing or no app handles
        // ACTION_IMAGE_CAPTURE.
        if (MySchoolDay.calendarModule.isCameraPermissionGranted() && takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            try {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = MySchoolDay.app.currentSchoolProfile.schoolKey + "_" + className + "_PHOTONOTE_" + timeStamp + "_";
                // createTempFile adds a random number and ".jpg" after the prefix, so two shots
                // taken in the same second still get distinct files.
                File photoFile = File.createTempFile(imageFileName, ".jpg", getActivity().getExternalFilesDir(null));

                // The authority must match a FileProvider declared for this package. The read and
                // write grants let the camera app write the full-size image into this file.
                Uri photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", photoFile);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, TabbedNotes.REQUEST_TAKE_PHOTO);
            } catch (IOException ex) {
                Log.e("addPhoto", "Error creating file " + ex.toString());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TabbedNotes.REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            renderPhotos();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
