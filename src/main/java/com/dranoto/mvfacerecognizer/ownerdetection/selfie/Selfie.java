/*
 * Decides whether a photo looks like a selfie from this phone. Its EXIF model must equal
 * Build.MODEL, and its pixel size must match, in either orientation, one of the front camera's
 * JPEG output sizes. SetSelfieResolution must run first to fill selfieResolution from the camera
 * service; until then isSelfie returns false for each image. listOfSelfies and selfiesFromFolder
 * apply that test to a list of paths or to the image files of one folder, and
 * getFilePathListEndsWith lists files by suffix.
 */
package com.dranoto.mvfacerecognizer.ownerdetection.selfie;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Size;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Selfie {
    /**
     * Null until SetSelfieResolution runs, and after it on a device with no front camera; isSelfie
     * then finds no selfie.
     */
    public static Resolution[] selfieResolution ;


    public static void SetSelfieResolution( final Context context) throws CameraAccessException {
        selfieResolution = getSelfiesResolutionWithCamera(context);
    }

    public static Resolution[] getSelfiesResolutionWithCamera(final Context context) throws CameraAccessException {
        //Variables
        CameraManager mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        String[] mCameraList = null;
        Resolution[] ResolutionSelfie = null;
        //Récupération de la liste des appareils photos
        mCameraList = mCameraManager.getCameraIdList();


        // If several cameras face front, each one overwrites the array, so the last one listed
        // wins; with none, the result stays null.
        for (final String camId : mCameraList) {
            //Récupération de la camera avant
            //+ récupération des résolutions.
            CameraCharacteristics mCamera = mCameraManager.getCameraCharacteristics(camId);

            if (mCamera.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT) {
                Size[] sizes = mCamera.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG);
                // One Resolution per JPEG output size, in the order the stream configuration map
                // reports them.
                ResolutionSelfie = new Resolution[sizes.length];
                int p = 0;
                for (Size x : sizes) {
                    int height = x.getHeight(), width = x.getWidth();
                    ResolutionSelfie[p++] = new Resolution(width,height);
                    System.out.println(x);
                }
            }
        }
        return ResolutionSelfie;
    }

    public static List<String> getFilePathListEndsWith(String fileDirPath, final String ...Strings) {
        List<String> filePathList = new ArrayList<String>();
        File fileDir = new File(fileDirPath);

        // Suffixes are matched case-sensitively against the bare file name; a name passes if it
        // ends with any of them.
        File[] filesList = fileDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                for (String EndsWith : Strings) {
                    if (name.endsWith(EndsWith)) {
                        return true;
                    }
                }
                return false;
            }
        });
        // listFiles gives null when the path isn't a readable directory; the result is then an
        // empty list.
        if (filesList != null) {
            // Get the absolute path of each matching file.
            for (File file : filesList) {
                filePathList.add(file.getAbsolutePath());
            }
        }
        return filePathList;
    }

    public static boolean isSelfie(String imagePath) {
        ExifInterface exifInterface;
        // An unreadable file counts as not a selfie rather than failing the caller.
        try {
            exifInterface = new ExifInterface(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // En prenant ce sont les paramètres EXIF il s'agit au mieux d'une photo prise sur ce téléphone...
        String cameraName = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
        String devicePhoneName = Build.MODEL;
        // Images with no EXIF model, or taken by another model, are rejected before any decoding.
        if (cameraName == null) {
            return false;
        } else if (!cameraName.equals(devicePhoneName)) {
            return false;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Only read the image bounds
        options.inJustDecodeBounds = true;
        // No bitmap comes back here; the call only fills outWidth and outHeight.
        BitmapFactory.decodeFile(imagePath, options);
        // Width and height land in each other's names, but the loop below tries each camera size
        // both ways, so a 3000×4000 file matches a 4000×3000 size either way.
        int imageHeight = options.outWidth, imageWidth = options.outHeight;
        Resolution imageResolution = new Resolution(imageHeight,imageWidth);
        boolean isSelfie = false;
        if (selfieResolution == null) {
            return false;
        }
        for (Resolution x : selfieResolution) {
            if (x.equals(imageResolution) || x.reverse().equals(imageResolution)){
                isSelfie = true;
                break;
            }
        }
        return isSelfie;

    }
    /**
     * Keeps input order; each path goes through the full EXIF and size check.
     */
    public static List<String> listOfSelfies(List<String> images) {
        List<String> selfies = new LinkedList<>();
        for(String path : images){
            if(isSelfie(path)){
                selfies.add(path);
            }
        }
        return selfies;
    }


    public static List<String> selfiesFromFolder(String folderPath) {
        List<String> listImages = new LinkedList<String>();
        File folder = new File(folderPath);

        if (folder.isDirectory()) {

            File[] listFile = folder.listFiles();
            // listFiles can still return null on an I/O error, which yields an empty list, while a
            // path that isn't a directory yields null.
            if (listFile == null) {
                return listImages;
            }

            for (File file : listFile) {
                final String imagePath = file.getPath();

                // The cheap extension check runs first, so isSelfie only opens files with an image
                // extension.
                if (accept(file) && isSelfie(imagePath)) {
                    listImages.add(imagePath);
                }
            }
        }
        else{
            try {
                throw new Exception("Not a directory.");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return listImages;

    }




    // Look for an image by extension
    public static boolean accept(File file) {
        // Matching is case-insensitive and has no dot, so any name ending in these letters, such
        // as PHOTO.JPG, passes.
        String[] extensions = {"jpg", "png", "gif","jpeg"};
        String extension;
        for ( int i = 0 ; i < 4 ; i++ ) {
            extension = extensions[i];
            if (file.getName().toLowerCase().endsWith(extension)) {
                return true;
            }
        }

        return false;
    }
}
