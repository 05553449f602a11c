/*
 * Picks the "owner" face cluster. It first reads the front camera's JPEG sizes into Selfie. Then,
 * for each cluster that FaceDBHelper reports, it counts the face images that Selfie.isSelfie
 * accepts and returns the cluster with the highest count. getOwner must run before any selfie test
 * here, because it is the call that fills Selfie.selfieResolution. The remaining methods read the
 * image paths of a cluster's faces, and getOwnerPicturesPaths feeds the result of getOwner into
 * getClusterPicturesPaths.
 */
package com.dranoto.mvfacerecognizer.ownerdetection;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;

import com.dranoto.mvfacerecognizer.facedb.Face;
import com.dranoto.mvfacerecognizer.facedb.FaceDBHelper;
import com.dranoto.mvfacerecognizer.ownerdetection.selfie.Selfie;

import java.util.LinkedList;
import java.util.List;

public class OwnerDetection {
    public static int getOwner(Context context){
        try {
            // Fills Selfie.selfieResolution; if the camera can't be read, -1 is returned and no
            // cluster is scanned.
            Selfie.SetSelfieResolution(context);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return -1;
        }
        // Stays the result when no counted cluster has a selfie, since the search below only moves
        // on a count above 0.
        int owner =1;
        int NbCluster;
        int NombreSelfies;
        FaceDBHelper mFaceDBHelper = FaceDBHelper.getInstance(context);
        NbCluster = mFaceDBHelper.getTotalNumClusters();
        int[] NbSelfies = new int[NbCluster];
        for (int i =1 ; i<NbCluster;i++){
            NombreSelfies=0;
            List<Face> ListePhotos= mFaceDBHelper.getFacesByCluster(i);
            for (Face f : ListePhotos){
                if (Selfie.isSelfie(f.getImagePath())){

                    NombreSelfies+=1;
                }
            }
            NbSelfies[i]= NombreSelfies;

        }

        int max =0;
        // Strict > means ties keep the lowest index: counts {0,3,5,5} give owner 2 with max 5.
        for (int i = 0 ; i<NbCluster; i++) {
            if (NbSelfies[i]>max){
                owner = i ;
                max=NbSelfies[i];
            }
        }
        return owner;
    }

    public static String getOnePath(Context context, int owner){
        FaceDBHelper mFaceDBHelper = FaceDBHelper.getInstance(context);
        List<Face> ListePhotos= mFaceDBHelper.getFacesByCluster(owner);
        // Returns the first face's path at once; an empty cluster falls through to the fixed text
        // below.
        for (Face f:ListePhotos
             ) {
            return f.getImagePath();
        }
        return "None sorry";
    }
    public static int nbCluster(Context context){
        FaceDBHelper mFaceDBHelper = FaceDBHelper.getInstance(context);
        return mFaceDBHelper.getTotalNumClusters();
    }
    List<String> getClusterPicturesPaths(Context context, int cluster){
        FaceDBHelper mFaceDBHelper = FaceDBHelper.getInstance(context);
        int NbCluster= mFaceDBHelper.getTotalNumClusters();
        List<String> PathPhotos= new LinkedList<>();
        // A cluster index at or past the total count gives an empty list without querying any
        // faces.
        if (cluster >=NbCluster){
            return PathPhotos;
        }
        List<Face> ListePhotos= mFaceDBHelper.getFacesByCluster(cluster);
        for(Face f:ListePhotos){
            PathPhotos.add(f.getImagePath());
        }
        return PathPhotos;
    }
    List<String>getOwnerPicturesPaths(final Context context){
        int owner = getOwner(context);
        return getClusterPicturesPaths(context, owner);
    }
}
