/*
 * Groups the faces stored in the face database into clusters and writes each face's cluster id
 * back to its row. init must run before process, because process uses the native FaceDetJNI object
 * that init creates after making sure both model files exist in the internal cache folder. process
 * parses every stored embedding string into a float array and passes these to the native object in
 * database order. It then runs applyDBSCANCluster and, if nMergeCluster is above zero, calls
 * mergeClusters to join clusters whose representative faces lie close together. Cluster ids are
 * 1-based during merging, while ClusterPair holds 0-based indexes.
 */
package com.dranoto.mvfacerecognizer;

import android.content.Context;
import android.util.Log;

import com.dranoto.dlib.Constants;
import com.dranoto.dlib.FaceDetJNI;
import com.dranoto.dlib.FaceObject;
import com.dranoto.mvfacerecognizer.facedb.Face;
import com.dranoto.mvfacerecognizer.facedb.FaceDBHelper;
import com.dranoto.mvfacerecognizer.ownerdetection.OwnerDetection;
import com.dranoto.mvfacerecognizer.util.FileUtils;
import com.dranoto.mvfacerecognizer.util.JobLogger;
import com.dranoto.mvfacerecognizer.util.ResourceExtractor;
import com.dranoto.common.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FaceClusterEngine {
    private static final String TAG = "FaceClusterEngine";
    /**
     * Created lazily by getInstance. The method is synchronized on the class, so concurrent first
     * calls still create one engine, and that engine always uses the default parameters below.
     */
    private static FaceClusterEngine INSTANCE;
    private static final String SHAPE_PREDICTOR_5_FACE_LANDMARKS_FILE = "file:///android_asset/shape_predictor_5_face_landmarks.dat";
    private static final String OPTIMIZED_FACENET_FILE = "file:///android_asset/optimized_facenet.pb";

    private static final int INPUT_SIZE = 160;
    private String TF_MODEL_FILE = "";
    private String DLIB_MODEL_FILE = "";
    private FaceDetJNI mFaceDet;
    /**
     * These defaults apply to engines built with the no-argument constructor. fClusterThreshold,
     * nMinSamples and nSplitCluster go to applyDBSCANCluster, and nMergeCluster above zero enables
     * mergeClusters.
     */
    private float fClusterThreshold = 0.55f;
    private int nSplitCluster = 0;
    private int nMinSamples = 5;
    private int nMergeCluster = 1;

    /**
     * Keeps the default clustering parameters. The native detector is created later, in init.
     */
    public FaceClusterEngine() {
        mFaceDet = mFaceDet;
    }

    /**
     * Engines built here are separate from the shared INSTANCE, so getInstance never returns them.
     */
    public FaceClusterEngine(float fClusterThreshold, int nSplitCluster, int nMinSamples, int nMergeCluster) {
        this.fClusterThreshold = fClusterThreshold;
        this.nSplitCluster = nSplitCluster;
        this.nMinSamples = nMinSamples;
        this.nMergeCluster = nMergeCluster;
    }

    public synchronized static FaceClusterEngine getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FaceClusterEngine();
        }

        return INSTANCE;
    }

    public void init(Context context) {
        // Both model paths resolve under the internal cache folder and must be set before the
        // native detector is built from DLIB_MODEL_FILE.
        DLIB_MODEL_FILE = StorageUtils.getInternalCacheFolder(context) + File.separator + Constants.getFaceLandmarkModelPath();
        TF_MODEL_FILE = StorageUtils.getInternalCacheFolder(context) + File.separator + Constants.getFacenetModelPath();
        Log.i(TAG, "init: DLIB_MODEL_FILE: " + DLIB_MODEL_FILE + ", TF_MODEL_FILE: " + TF_MODEL_FILE);

        File shapePredictor5FaceLandmarksFile = new File(DLIB_MODEL_FILE);
        File optimizedFaceNetFile = new File(TF_MODEL_FILE);
        // If either file is missing, both are copied synchronously before FaceDetJNI is
        // constructed, so the native side reads a file that is already present.
        if (!shapePredictor5FaceLandmarksFile.exists() || !optimizedFaceNetFile.exists()) {
            ResourceExtractor.copyModelsResourcesSync(context, null, null);
        }

        // The detector is built once and reused across repeated init calls. Its init method still
        // runs on every call.
        if (mFaceDet == null) {
            mFaceDet = new FaceDetJNI(DLIB_MODEL_FILE, INPUT_SIZE);
        }

        mFaceDet.init();
    }

    public void process(Context context) {
        ArrayList<FaceObject> facesResults = new ArrayList<>();
        // start time
        long startTime = System.currentTimeMillis();
        List<float[]> embeddingsList;
        // facesFromDB, embeddingsList and facesResults are filled in the same order, so index i in
        // each refers to the same face. The clustering result and the update loop at the end
        // depend on this alignment.
        List<Face> facesFromDB = FaceDBHelper.getInstance(context).getAllFaces();
        Log.i(TAG, "FaceClusterEngine: process: facesFromDB:" + facesFromDB.size());
        embeddingsList = new ArrayList<float[]>();
        float[] embedding;
        for (Face face : facesFromDB) {
            String embeddingsString = face.getEmbeddings();
            String[] embeddings = FileUtils.convertStringToArray(embeddingsString);
            embedding = new float[embeddings.length];

            for (int i = 0; i < embeddings.length; i++) {
                // A malformed token makes parseFloat throw NumberFormatException, which ends the
                // run before any row is updated.
                embedding[i] = Float.parseFloat(embeddings[i]);
            }
            embeddingsList.add(embedding);

            // FaceObject
            FaceObject faceObject = new FaceObject();
            // The raw embedding string is kept so that mergeClusters can parse it again and the
            // update loop can match results back to database rows.
            faceObject.setEmbeddings(face.getEmbeddings());
            faceObject.setImagePath(face.getImagePath());
            faceObject.setLeft(face.getLeft());
            faceObject.setTop(face.getTop());
            faceObject.setRight(face.getRight());
            faceObject.setBottom(face.getBottom());
            facesResults.add(faceObject);
        }

        // The descriptor list is initialized before any descriptor is added, and descriptors are
        // then added in facesFromDB order.
        mFaceDet.initFaceDescriptorList();
        for (int i = 0; i < embeddingsList.size(); i++) {
            mFaceDet.addFaceDescriptor(embeddingsList.get(i));
        }

        // The returned list is read by position, so entry i must belong to descriptor i. When it
        // is null, no cluster is copied, yet the update loop below still writes each FaceObject's
        // cluster value to the database.
        List<FaceObject> clusteredFaces = mFaceDet.applyDBSCANCluster(fClusterThreshold, nMinSamples, nSplitCluster);
        // The native cluster ids are always copied into facesResults; merging needs more than one
        // result.
        if (clusteredFaces != null) {
            for (int i = 0; i < embeddingsList.size(); i++) {
                facesResults.get(i).setCluster(clusteredFaces.get(i).getCluster());
            }
            // Merging runs only when it is enabled and there are at least two results.
            if (nMergeCluster > 0 && clusteredFaces.size() > 1) {
                facesResults = mergeClusters(facesResults);
            }
        }

        // end time
        long endTime = System.currentTimeMillis();
        // total time
        long timeElapsed = endTime - startTime;
        String result = "Clustering Time: " + timeElapsed + "\n";
        JobLogger.logText(result);

        // update the db records
        Face faceDetail;
        FaceObject faceResult;
        // mergeClusters changes and returns the same list object, so facesResults keeps the size
        // and order of facesFromDB. The embedding and path comparison makes sure a row is updated
        // only from its own result.
        for (int i = 0; i < facesResults.size(); i++) {
            faceDetail = facesFromDB.get(i);
            faceResult = facesResults.get(i);

            // update only the corresponding facesRaw records
            if (faceDetail.getEmbeddings().equals(faceResult.getEmbeddings()) && faceDetail.getImagePath().equals(faceResult.getImagePath())) {
                faceDetail.setCluster(faceResult.getCluster());

                // update cluster in the corresponding db
                FaceDBHelper.getInstance(context).updateFace(faceDetail);
            }
        }
        JobLogger.logText(result);

        Log.d(TAG, "TensorFlow Cluster ProcessImage Time: " + timeElapsed);
        Log.d(TAG, "TensorFlow end: cluster");
    }

    /**
     * Owner detection is delegated entirely to OwnerDetection and does not use this engine's
     * state.
     */
    public int getOwner(Context context) {
        return OwnerDetection.getOwner(context);
    }

    /**
     * Holds two 0-based indexes into bestFaceList, which equal cluster id minus one.
     * updateClusterIndex rewrites these indexes after each merge.
     */
    public class ClusterPair {
        public ClusterPair(int cluster1, int cluster2) {
            this.cluster1 = cluster1;
            this.cluster2 = cluster2;
        }

        int cluster1;
        int cluster2;
    }

    /**
     * Works in four passes. It picks one representative face per cluster, pairs representatives
     * that lie within 0.7 of each other, relabels the smaller cluster of each pair into the larger
     * one, and finally renumbers the remaining ids to run consecutively from 1. The passes assume
     * ids run from 1 to getClustersCount(); faces with any other id are never grouped or
     * relabeled.
     */
    private ArrayList<FaceObject> mergeClusters(ArrayList<FaceObject> facesResults) {
        FaceObject faceResult;
        /*
         * Find best face for each cluster
         */
        int clusterCount = mFaceDet.getClustersCount();
        JobLogger.logText("Merge clusters: No of clusters before merge: " + clusterCount + "\n");
        Log.d(TAG, "mergeClusters: No of clusters: " + clusterCount);

        ArrayList<FaceObject> bestFaceList = new ArrayList<FaceObject>();
        FaceObject faceRecordMinDistBySum = null;
        double minDistanceBySum;
        // Loop index cluster stands for cluster id cluster + 1.
        for (int cluster = 0; cluster < clusterCount; cluster++) {
            ArrayList<FaceObject> facesResultsByCluster = new ArrayList<FaceObject>();

            for (int i = 0; i < facesResults.size(); i++) {
                faceResult = facesResults.get(i);

                if (faceResult.getCluster() == (cluster + 1)) {
                    facesResultsByCluster.add(faceResult);
                }
            }
            JobLogger.logText("Merge clusters: Cluster: " + (cluster + 1) + " Count: " + facesResultsByCluster.size() + "\n");
            ArrayList<float[]> flatEmbeddingsList = getFaceEmbeddingsList(facesResultsByCluster);

            // getBestFace for each cluster, and find the nearest from others
            int faceRecordMinDistBySumIndex = 0;
            // Because the minimum starts at 1, only pairs at distance 1 or less can move the
            // index. Otherwise the first face of the cluster is chosen. Every id must have at
            // least one face, or the get(0) call below throws.
            minDistanceBySum = 1;
            for (int srcIndex = 0; srcIndex < facesResultsByCluster.size(); srcIndex++) {
                for (int targetIndex = 0; targetIndex < facesResultsByCluster.size(); targetIndex++) {
                    if (srcIndex != targetIndex) {
                        double tempDistanceSum = computeDistance(flatEmbeddingsList, srcIndex, targetIndex);

                        // With >=, a tie goes to the later pair. Example: for d(0,1)=0.4,
                        // d(0,2)=0.6 and d(1,2)=0.3, the last update is src 2 with target 1 at
                        // 0.3, so face 1 is chosen.
                        if (minDistanceBySum >= tempDistanceSum) {
                            minDistanceBySum = tempDistanceSum;
                            faceRecordMinDistBySumIndex = targetIndex;
                        }

                    }
                }
            }

            // One face is added per cluster in id order, so position k of bestFaceList belongs to
            // cluster id k+1.
            faceRecordMinDistBySum = facesResultsByCluster.get(faceRecordMinDistBySumIndex);
            bestFaceList.add(faceRecordMinDistBySum);
        }
        Log.d(TAG, "mergeClusters: bestFaceList count: " + bestFaceList.size());

        // Find best clusterPairList
        ArrayList<ClusterPair> bestClusterPairList = new ArrayList<ClusterPair>();
        boolean isAdded;
        ClusterPair clusterPair;
        double tempDistanceSum;
        ArrayList<float[]> flatEmbeddingsList = getFaceEmbeddingsList(bestFaceList);

        // A target is skipped if it already appears in any pair, but a source is never checked.
        // Example: with d(0,1)=0.5, d(0,2)=0.6 and d(1,2)=0.4, only the pairs (0,1) and (0,2) are
        // added.
        for (int srcIndex = 0; srcIndex < bestFaceList.size(); srcIndex++) {
            for (int targetIndex = 0; targetIndex < bestFaceList.size(); targetIndex++) {
                if (srcIndex != targetIndex) {
                    // check if it's in already.
                    isAdded = false;
                    for (int i = 0; i < bestClusterPairList.size(); i++) {
                        clusterPair = bestClusterPairList.get(i);
                        if (clusterPair.cluster1 == targetIndex || clusterPair.cluster2 == targetIndex) {
                            isAdded = true;
                            break;
                        }
                    }
                    if (!isAdded) {
                        tempDistanceSum = computeDistance(flatEmbeddingsList, srcIndex, targetIndex);
                        // The float constant 0.7f is widened to double for this comparison.
                        if (tempDistanceSum <= 0.7f) {
                            clusterPair = new ClusterPair(srcIndex, targetIndex);
                            bestClusterPairList.add(clusterPair);
                            Log.d(TAG, "mergeClusters: bestClusterPairsList add: " + srcIndex + " - " + targetIndex);
                        }
                    }
                }
            }
        }
        Log.d(TAG, "mergeClusters: bestClusterPairsList count: " + bestClusterPairList.size());
        JobLogger.logText("Merge clusters: No of Cluster pairs found: " + bestClusterPairList.size() + "\n");

        // update the pair
        if (bestClusterPairList.size() > 0) {

            int clusterIndex1 = 0, clusterIndex2 = 0;
            // Pairs are applied in insertion order. Earlier merges already changed both the labels
            // and the later pairs, so the counts below reflect the current state.
            for (int i = 0; i < bestClusterPairList.size(); i++) {
                clusterIndex1 = bestClusterPairList.get(i).cluster1 + 1;
                clusterIndex2 = bestClusterPairList.get(i).cluster2 + 1;
                Log.d(TAG, "mergeClusters: pair: " + clusterIndex1 + " " + clusterIndex2);

                int cluster1Count = 0, cluster2Count = 0;
                int cluster = 0;
                for (int j = 0; j < facesResults.size(); j++) {
                    faceResult = facesResults.get(j);
                    cluster = faceResult.getCluster();
                    if (cluster == clusterIndex1) {
                        cluster1Count++;
                    } else if (cluster == clusterIndex2) {
                        cluster2Count++;
                    }
                }

                /*
                 * Replace the cluster with larger count
                 */
                if (cluster1Count > cluster2Count) {
                    // The faces of the smaller cluster take the id of the larger one.
                    updateClusterIndex(facesResults, bestClusterPairList, i, clusterIndex2, clusterIndex1);
                } else {
                    // On a tie, cluster1's faces move into cluster2.
                    updateClusterIndex(facesResults, bestClusterPairList, i, clusterIndex1, clusterIndex2);
                }
            }

            /*
             * After merge, we need re-order the cluster
             */
            int finalClusterIndex = 0;
            int cluster;
            boolean isUsed = false;
            // Walks the ids in ascending order, skips ids that no longer have faces, and gives the
            // remaining ones consecutive numbers. Example: if id 2 was merged into id 3, ids 1, 3
            // and 4 become 1, 2 and 3. The new id is never above the old one and always points to
            // a slot that is already empty.
            for (int clusterIndex = 0; clusterIndex < clusterCount; clusterIndex++) {

                isUsed = false;
                for (int i = 0; i < facesResults.size(); i++) {
                    cluster = facesResults.get(i).getCluster();
                    if (cluster == clusterIndex + 1) {
                        isUsed = true;
                        break;
                    }
                }

                if (isUsed) {
                    finalClusterIndex++;

                    if (finalClusterIndex != clusterIndex + 1) {
                        for (int i = 0; i < facesResults.size(); i++) {
                            faceResult = facesResults.get(i);
                            cluster = faceResult.getCluster();
                            if (cluster == clusterIndex + 1) {
                                faceResult.setCluster(finalClusterIndex);
                            }
                        }
                    }
                }
            }
            Log.d(TAG, "mergeClusters: clusters after merge: " + finalClusterIndex);
            // clusterCount changes only when at least one pair was merged, so the per-cluster log
            // below uses the final numbering.
            clusterCount = finalClusterIndex;
        }

        JobLogger.logText("Merge clusters: No of clusters after merge: " + clusterCount + "\n");
        int itemCount = 0;
        int clusterID;
        for (int i = 0; i < clusterCount; i++) {
            itemCount = 0;
            for (int j = 0; j < facesResults.size(); j++) {
                FaceObject item = facesResults.get(j);
                clusterID = item.getCluster();
                if (clusterID == (i + 1)) {
                    itemCount++;
                }
            }

            JobLogger.logText("Merge clusters: Cluster: " + (i + 1) + " Count: " + itemCount + "\n");
        }

        Log.d(TAG, "mergeClusters: No of clusters after merge: " + clusterCount);
        return facesResults;
    }

    /**
     * Parses each face's embedding string the same way process does, keeping the order of the
     * input list so indexes match.
     */
    private ArrayList<float[]> getFaceEmbeddingsList(ArrayList<FaceObject> facesResultsByCluster) {
        float[] embedding;
        ArrayList<float[]> flatEmbeddingsList = new ArrayList<float[]>();
        for (FaceObject itemResult : facesResultsByCluster) {
            String embeddingsString = itemResult.getEmbeddings();
            String[] embeddings = FileUtils.convertStringToArray(embeddingsString);
            embedding = new float[embeddings.length];

            for (int i = 0; i < embeddings.length; i++) {
                embedding[i] = Float.parseFloat(embeddings[i]);
            }
            flatEmbeddingsList.add(embedding);
        }
        return flatEmbeddingsList;
    }

    // Euclidean distance between two embeddings
    private double computeDistance(ArrayList<float[]> flatEmbeddingsList, int srcIndex, int targetIndex) {
        // The loop runs over the source array's length, so the target array must be at least as
        // long. For (0,0) and (3,4), the sum is 25 and the result is 5.
        double sumsquare = 0;
        for (int j = 0; j < flatEmbeddingsList.get(srcIndex).length; j++) {
            double diff = flatEmbeddingsList.get(srcIndex)[j] - flatEmbeddingsList.get(targetIndex)[j];
            sumsquare += diff * diff;
        }
        double tempDistance = Math.sqrt(sumsquare);
        return tempDistance;
    }

    /**
     * Takes 1-based ids. It first relabels the faces and then redirects every pair that refers to
     * the absorbed cluster. Example: with pairs (0,1) and (0,2), merging id 2 into id 1 turns the
     * first pair into (0,0), leaving (0,2) to merge next.
     */
    private void updateClusterIndex(ArrayList<FaceObject> facesResults, ArrayList<ClusterPair> bestClusterPairList, int currentClusterPairIndex, int replacedFromClusterIndex, int replacedToClusterIndex) {
        int cluster;
        Log.d(TAG, "mergeClusters: updateClusterIndex : " + replacedFromClusterIndex + " as " + replacedToClusterIndex);
        FaceObject faceResult;
        for (int j = 0; j < facesResults.size(); j++) {
            faceResult = facesResults.get(j);
            cluster = faceResult.getCluster();
            if (cluster == replacedFromClusterIndex) {
                faceResult.setCluster(replacedToClusterIndex);
            }
        }

        ClusterPair currPair;
        // The pair entries are 0-based, unlike the face labels changed above.
        replacedFromClusterIndex--;
        replacedToClusterIndex--;
        for (int i = 0; i < bestClusterPairList.size(); i++) {
            currPair = bestClusterPairList.get(i);
            // Because of else-if, at most one side of each pair is rewritten.
            if (currPair.cluster1 == replacedFromClusterIndex) {
                currPair.cluster1 = replacedToClusterIndex;
                bestClusterPairList.set(currentClusterPairIndex, currPair);
            } else if (currPair.cluster2 == replacedFromClusterIndex) {
                currPair.cluster2 = replacedToClusterIndex;
                bestClusterPairList.set(currentClusterPairIndex, currPair);
            }
        }
    }
}
