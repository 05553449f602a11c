/*
 * Detects faces in image files, computes an embedding for each face, and stores the results for
 * each image in a face database. init must run first: it makes sure the landmark and embedding
 * model files exist in the internal cache, creates the native landmark helper and a shared Play
 * Services face detector, allocates a large pixel buffer, and seeds a pool with one
 * TensorFlowModel. processImage returns stored faces when the image is already in the database.
 * Otherwise it decodes a downsampled, rotated bitmap and runs performFaceDetection, which passes
 * detector rectangles to the native helper and then calls addFacesToDB, where each face crop goes
 * through the model in an InferenceJob. close empties the model pool.
 */
package com.dranoto.mvfacerecognizer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.dranoto.dlib.Constants;
import com.dranoto.dlib.FaceDetJNI;
import com.dranoto.dlib.FaceObject;
import com.dranoto.dlib.FaceParam;
import com.dranoto.mvfacerecognizer.facedb.FaceDBHelper;
import com.dranoto.mvfacerecognizer.facescore.FaceScoreEngine;
import com.dranoto.mvfacerecognizer.tensorflow.TensorFlowModel;
import com.dranoto.mvfacerecognizer.util.FileUtils;
import com.dranoto.mvfacerecognizer.util.JobLogger;
import com.dranoto.mvfacerecognizer.util.MediaUtils;
import com.dranoto.mvfacerecognizer.util.ResourceExtractor;
import com.dranoto.common.utils.StorageUtils;
import com.dranoto.os.ThreadFactory;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class FaceRecognizerEngine {
    private static final String TAG = "FaceRecognizerEngine";

    private static final boolean PROCESS_DEBUG = false;
    private static final boolean PROFILE_LOG = true;
    /**
     * Side length of the square face input; it is passed to both FaceDetJNI and
     * TensorFlowModel.create.
     */
    private static final int INPUT_SIZE = 160;
    private static final int NO_OF_BUFFERS = 10;
    /**
     * 240 * 320 = 76800 bytes, which matches the 160 * 160 * 3 bytes an InferenceJob reads from a
     * face buffer.
     */
    private static final int FACE_BUFFER_SIZE = 240 * 320;
    /**
     * Together with ALLOWED_HEIGHT, the limit handed to MediaUtils.getSampleSize when choosing the
     * decode downsampling factor.
     */
    private static final int ALLOWED_WIDTH = 2560;
    private static final int ALLOWED_HEIGHT = 1440;
    /**
     * mBitmapBuffer gets 4000 * 4000 * 4 = 64,000,000 bytes, enough for a 4-byte-per-pixel bitmap
     * up to 4000 x 4000, because copyPixelsToBuffer needs room for every pixel.
     */
    private static final int ALLOWED_BUFFER_WIDTH = 4000;
    /**
     * Jobs are posted under the thread name suffix i % MAX_THREAD; with 1, every job of a call
     * shares the suffix 0, which is the name quit afterwards.
     */
    private static final int MAX_THREAD = 1;

    private static ArrayList<String> mImageList = new ArrayList<>();
    /**
     * Static, so it is built once with the first engine's context and reused by every later
     * engine.
     */
    private static FaceDetector mFaceDetector = null;
    private FaceDetJNI mFaceDet = null;
    private Context context = null;
    /**
     * Static timing start, reset by both init and performFaceDetection.
     */
    private static long startTime = 0;
    ByteBuffer faceBufferBmp = null;

    private ArrayList<ByteBuffer> mFaceBuffers = new ArrayList<>();
    private String TF_MODEL_FILE = "";
    private String DLIB_MODEL_FILE  = "";
    private static boolean isLoadResults = false;
    ByteBuffer mBitmapBuffer = null;

    /**
     * Pool of models that jobs borrow and return; synchronized because InferenceJob threads remove
     * from it and add back to it.
     */
    private List<TensorFlowModel> queue = Collections.synchronizedList( new LinkedList<TensorFlowModel>());

    public void init(final Context mContext) {

        context = mContext;
        startTime = System.currentTimeMillis();
        JobLogger.start(Constants.getProfileLogFolder());
        DLIB_MODEL_FILE = StorageUtils.getInternalCacheFolder(mContext) + File.separator+ Constants.getFaceLandmarkModelPath();
        TF_MODEL_FILE = StorageUtils.getInternalCacheFolder(mContext) + File.separator + Constants.getFacenetModelPath();

        // Models are extracted only when at least one of the two cache files is missing.
        if (!new File(DLIB_MODEL_FILE).exists() || !(new File(TF_MODEL_FILE).exists())) {
            Log.i(TAG, "init: DLIB_MODEL_FILE: " + DLIB_MODEL_FILE + ", TF_MODEL_FILE: " + TF_MODEL_FILE);
            ResourceExtractor.copyModelsResourcesSync(mContext, null, null);
        }
        Log.i(TAG, "init: before mFaceDet.init()");
        // The native helper is created once per engine, but its init() runs on every init call.
        if (mFaceDet == null) {
            mFaceDet = new FaceDetJNI(DLIB_MODEL_FILE, INPUT_SIZE);
            Log.i(TAG, "init: after new FaceDetJNI");
        }
        mFaceDet.init();
        Log.i(TAG, "init: after mFaceDet.init()");
        // Create new face detector
        if (mFaceDetector == null) {
            mFaceDetector = new FaceDetector.Builder(mContext)
                    .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                    .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                    .setMode(FaceDetector.ACCURATE_MODE)
                    .setMinFaceSize((float) 0.05)
                    .setProminentFaceOnly(false)
                    .setTrackingEnabled(false)
                    .build();
            Log.i(TAG, "init: FaceDetector initialized");
        }

        // Allocated once and then reused for every image this engine processes.
        if(mBitmapBuffer == null)
            mBitmapBuffer = ByteBuffer.allocateDirect(ALLOWED_BUFFER_WIDTH * ALLOWED_BUFFER_WIDTH * 4).order(ByteOrder.LITTLE_ENDIAN);

        // startTensorFlow adds a model only when the pool is empty, so repeated init calls still
        // leave a single model.
        startTensorFlow(TF_MODEL_FILE);

        long time = System.currentTimeMillis() - startTime;
        JobLogger.logText("init: Dlib Face Detector Time: " + time + "\n");
        Log.i(TAG, "init: FaceRecognizer Init time: " + time + " ms");
    }

    /**
     * Only the model pool is released; the detector, native helper and buffers stay allocated.
     */
    public void close() {
        stopTensorFlow();

        Log.d(TAG, "close: Closing engine...");
    }

    /**
     * Returns the native face list, or null when the detector is missing or no face is found.
     * Unless the detector is null, it always writes to the database, and it recycles
     * originalBitmap, so the caller must not use that bitmap afterwards.
     */
    private List<FaceParam> performFaceDetection(Context context, Bitmap originalBitmap, String imagePath, int sampleSize) {

        List<FaceParam> face_param_list = new ArrayList<>();
        FaceParam face_param = new FaceParam();

        startTime = System.currentTimeMillis();
        FaceDetector mFaceDetectorCopy = mFaceDetector;
        if(mFaceDetectorCopy == null) {
            Log.e(TAG, "FaceDetector is null!");
            return null;
        }

        if(mFaceDetectorCopy.isOperational()) {

            Frame frame = new Frame.Builder().setBitmap(originalBitmap).build();
            SparseArray<Face> faces = mFaceDetector.detect(frame);
            Log.i(TAG, "FaceDetector no of faces: " + faces.size());

            // Grows the reusable buffer list to at least one buffer per detected face; the list
            // never shrinks.
            if (faces.size() > mFaceBuffers.size()) {
                while (mFaceBuffers.size() < faces.size()) {
                    ByteBuffer mBuffer = ByteBuffer.allocateDirect(FACE_BUFFER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
                    mFaceBuffers.add(mBuffer);
                }
            }

            if (faces.size() > 0) {
                // Called once before this image's rectangles are added.
                mFaceDet.initAddFaceRects();
                for (int i = 0; i < faces.size(); ++i) {
                    Face face = faces.valueAt(i);
                    int left = 0, top = 0, right = 0, bottom = 0;

                    // Negative positions are clamped to 0, and edges beyond the bitmap go to the
                    // last pixel index. For example, width 1000, x 950 and face width 100 give
                    // right 1050, which is clamped to 999.
                    left = (int) face.getPosition().x > 0 ? (int) face.getPosition().x : 0;
                    top = (int) face.getPosition().y > 0 ? (int) face.getPosition().y : 0;
                    right = left + (int) face.getWidth();
                    if (right > originalBitmap.getWidth())
                        right = originalBitmap.getWidth() - 1;
                    bottom = top + (int) face.getHeight();
                    if (bottom > originalBitmap.getHeight())
                        bottom = originalBitmap.getHeight() - 1;
                    Log.d(TAG, "Face Rect: left:"+ left + ", top: "+ top + ", right: " + right + ", bottom: "+ bottom);
                    // Shifting only the top edge makes the box roughly square. For example, width
                    // 80 and height 100 move top down by 20. When width exceeds height, top moves
                    // up instead.
                    if(face.getWidth() != face.getHeight()) {
                        // shift the top edge down by the height/width difference
                        top = top + (int)(face.getHeight() - face.getWidth());
                        Log.d(TAG, "Face Rect: left:"+ left + ", top: "+ top + ", right: " + right + ", bottom: "+ bottom);
                    }
                    mFaceDet.addFaceRects(left,
                            top,
                            right,
                            bottom);

                }
                // clear sets the position to 0 so the copy starts at the beginning, and rewind
                // lets the native side read from the start again.
                mBitmapBuffer.clear();
                originalBitmap.copyPixelsToBuffer(mBitmapBuffer);
                mBitmapBuffer.rewind();

                face_param.mBuffer = mBitmapBuffer;
                int face_count = 0;
                // The native side gets the full pixels, the bitmap size and the sample size, and
                // returns a face count; getVisionFaceData then builds one FaceParam per face, and
                // each mBuffer later feeds an InferenceJob.
                face_count = mFaceDet.getVisionFacesBitmap(face_param, originalBitmap.getWidth(), originalBitmap.getHeight(), sampleSize);
                face_param_list = mFaceDet.getVisionFaceData(face_count);

                try {
                    // Scoring is controlled by the boolean manifest meta-data
                    // "facescoring.enable"; a missing key reads as false. Any exception here is
                    // printed and swallowed, so detection results are still stored.
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (ai.metaData != null) {
                        boolean isEnable = ai.metaData.getBoolean("facescoring.enable");
                        Log.i(TAG, "performFaceDetection: facescoring enable: " + isEnable);
                        if(isEnable) {
                            if(originalBitmap != null && faces != null && faces.size() > 0 && face_param_list!= null && face_param_list.size()>0)
                                FaceScoreEngine.getInstance(context).performFaceScoring(originalBitmap, faces, face_param_list);
                        }
                    } else {
                        Log.i(TAG, "performFaceDetection: facescoring metaData is null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs whether or not faces were found, so each processed image gets at least one row,
        // which isImageAdded finds on later calls.
        addFacesToDB(context, face_param_list, imagePath); // adds to face_db

        if (originalBitmap != null)
            originalBitmap.recycle();
        originalBitmap = null;

        // Returns null for no faces, even though a marker row was already written.
        if (face_param_list == null || face_param_list.size() == 0) {
            Log.i(TAG, "performFaceDetection: no faces detected in this image");
            return null;
        }

        Log.i(TAG, "performFaceDetection: Number of faces detected: " + face_param_list.size());
        Log.i(TAG, "performFaceDetection: face detection time: " + (System.currentTimeMillis() - startTime) + " ms");
        return face_param_list;
    }

    private void startTensorFlow(String tfModel) {
        Log.d(TAG, "startTensorFlow ");
        if(queue.size() ==0 ){
            TensorFlowModel tensorFlowModel = TensorFlowModel.create(context.getAssets(), tfModel, INPUT_SIZE);
            queue.add(tensorFlowModel);
        }
    }

    /**
     * Closes every model currently in the pool and then empties it.
     */
    private void stopTensorFlow() {
        Log.d(TAG, "stopTensorFlow:: queue size:" + queue.size());
        if(queue.size() > 0) {
            for(int i=0; i < queue.size(); i++) {
                TensorFlowModel tensorFlowModel = queue.get(i);
                tensorFlowModel.close();
            }
            queue.clear();
        }
    }

    private void pushTensorModel(TensorFlowModel model) {
        queue.add(model);
        Log.d(TAG, "pushTensorModel: "+model);
    }

    /**
     * Loops without sleeping until the pool holds a model, so a job waits here until another job
     * pushes its model back.
     */
    private TensorFlowModel popTensorModel() {
        Log.d(TAG, "popTensorModel:");
        TensorFlowModel model = null;
        while(model == null) {
            if(queue.size() > 0) {
                model = queue.remove(0);
            }
        }
        Log.d(TAG, "popTensorModel: model "+model);
        return model;
    }


    /**
     * The embeddings list is index-aligned with face_param_list, because getInferenceOutputs
     * returns results in job order. Each face becomes one row; an empty or null list becomes a
     * single row with null embeddings and zero coordinates.
     */
    public void addFacesToDB(Context context, List<FaceParam> face_param_list, String imgName) { //add faces to face tables

        if (face_param_list != null && face_param_list.size() > 0) {
            JobLogger.logText("Face count: " + face_param_list.size()+ "\n");
            ArrayList<float[]> embeddings = getInferenceOutputs(face_param_list);
            int i = 0;
            for (i = 0; i < face_param_list.size(); i++) {
                FaceParam face_param = face_param_list.get(i);
                FaceObject faceObject = new FaceObject();

                String embeddingStr = FileUtils.convertArrayToString(embeddings.get(i));

                faceObject.setEmbeddings(embeddingStr);
                faceObject.setImagePath(imgName);
                faceObject.setLeft(face_param.mLeft);
                faceObject.setTop(face_param.mTop);
                faceObject.setRight(face_param.mRight);
                faceObject.setBottom(face_param.mBottom);

                com.dranoto.mvfacerecognizer.facedb.Face f1 = new com.dranoto.mvfacerecognizer.facedb.Face(0, imgName, embeddingStr, null,
                        face_param.mLeft, face_param.mTop, face_param.mRight, face_param.mBottom,
                        face_param.mFrontalScore, face_param.mSmileScore, face_param.mEyesOpenScore, face_param.mEyesGazeScore, null, 0);
                FaceDBHelper.getInstance(context).addFace(f1);
            }
        } else {
            // getFacesFromDB skips rows with null embeddings, so an image with no faces yields an
            // empty list on later lookups.
            JobLogger.logText("Dlib Face count: " + 0);
            com.dranoto.mvfacerecognizer.facedb.Face f1 = new com.dranoto.mvfacerecognizer.facedb.Face(0, imgName, null, null, 0,0,0,0,0,0,0,0, null, 0);
            FaceDBHelper.getInstance(context).addFace(f1);
        }

    }

    /**
     * Returns null for a null path, a decode failure, or a freshly processed image with no faces.
     * An already stored image with no faces returns an empty list instead.
     */
    public ArrayList<FaceObject> processImage(Context context, String image) {
        String filePath = image;
        if (filePath == null) {//file not available
            Log.e(TAG,"processImage: No file path found");
            return null;
        }
        Log.i(TAG,"processImage: filePath: " + filePath);
        ArrayList<FaceObject> faceObjects = new ArrayList<>();
        // Clears the marks first; getFacesFromDB then marks each row it reads for this image.
        FaceDBHelper.getInstance(context).clearModified();

        JobLogger.logText(":: Image :" + filePath + "\n");
        if (FaceDBHelper.getInstance(context).isImageAdded(filePath)) { //already it was added
            Log.i(TAG,"processImage: file " + filePath + " already inside face DB");
            faceObjects = getFacesFromDB(context, filePath);
            return faceObjects;
        }

        if (faceBufferBmp == null) {
            faceBufferBmp = ByteBuffer.allocateDirect(INPUT_SIZE * INPUT_SIZE * 4).order(ByteOrder.LITTLE_ENDIAN);
        }

        // Ten face buffers are allocated once, on the first call that reaches this point.
        if (mFaceBuffers.size() == 0) {
            for (int i = 0; i < NO_OF_BUFFERS; i++) {
                ByteBuffer mBuffer = ByteBuffer.allocateDirect(FACE_BUFFER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
                mFaceBuffers.add(mBuffer);
            }
        }
        // BitmapFactory rounds inSampleSize down to a power of two, so the decoded size can be
        // larger than the limits divided by the returned value.
        long sampleSize = MediaUtils.getSampleSize(filePath, ALLOWED_WIDTH, ALLOWED_HEIGHT);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = (int) sampleSize;
        Bitmap resizeBitmap = BitmapFactory.decodeFile(filePath, options);
        if (resizeBitmap == null) {
            Log.e(TAG,"processImage: unable to decode " + filePath);
            return null;
        }
        float rotationAngle = MediaUtils.getRotationAngle(filePath);
        Log.d(TAG,"rotationAngle: "+rotationAngle);
        // The bitmap is rotated only when a nonzero angle is reported.
        if(rotationAngle != 0) {
            resizeBitmap = MediaUtils.rotateImage(resizeBitmap, rotationAngle);
        }
        Log.i(TAG,"run: sampleSize: " + (int) sampleSize + "resized bitmap width:" + resizeBitmap.getWidth() + ", height:" + resizeBitmap.getHeight());

        /////////process image
        List<FaceParam> face_param_list = performFaceDetection(context, resizeBitmap, filePath, options.inSampleSize);

        if (face_param_list == null || face_param_list.size() == 0) {
            if (resizeBitmap != null)
                resizeBitmap.recycle();
            resizeBitmap = null;

            Log.i(TAG,"processImage: No faces detected");

            return null;
        }

        if (resizeBitmap != null)
            resizeBitmap.recycle();
        resizeBitmap = null;

        // Rereads the rows just written, so the returned objects carry embeddings in string form.
        return getFacesFromDB(context, filePath);
    }

    /**
     * Builds a FaceObject only from rows with embeddings, but marks every row for the image as
     * modified, including no-face marker rows.
     */
    public ArrayList<FaceObject> getFacesFromDB(Context context, String imgName) {

        long time = System.currentTimeMillis();
        ArrayList<FaceObject> faceObjects = new ArrayList<>();

        List<com.dranoto.mvfacerecognizer.facedb.Face> faces = FaceDBHelper.getInstance(context).getFace(imgName);
        com.dranoto.mvfacerecognizer.facedb.Face fobj = null;
        for(int i = 0; i < faces.size(); i++) {
            fobj = faces.get(i);
            Log.d(TAG,"Face: imagePath:"+fobj.getImagePath() + ", cluster: "+fobj.getCluster());
            Log.d(TAG,"Face: left:"+fobj.getLeft() + ", top: "+fobj.getTop() + ", right: "+fobj.getRight() + ", bottom: "+fobj.getBottom());
            if (fobj.getEmbeddings() != null) {
                // A stored value that is not a valid float makes Float.parseFloat throw
                // NumberFormatException.
                String[] embStr = FileUtils.convertStringToArray(fobj.getEmbeddings());
                float[] embArray = new float[embStr.length];
                for (int j = 0; j < embStr.length; j++) {
                    embArray[j] = Float.parseFloat(embStr[j]);
                }

                FaceObject faceObject = new FaceObject();
                faceObject.setEmbeddings(fobj.getEmbeddings());
                faceObject.setImagePath(imgName);
                faceObject.setLeft(fobj.getLeft());
                faceObject.setTop(fobj.getTop());
                faceObject.setRight(fobj.getRight());
                faceObject.setBottom(fobj.getBottom());

                faceObjects.add(faceObject);
            }
            FaceDBHelper.getInstance(context).setModified(fobj);
        }
        JobLogger.logText("Get Face Data from DB: " + (System.currentTimeMillis() - time) + "\n");

        return faceObjects;
    }

    /**
     * Creates one job per face, posts each to a thread name built from this call's start time, and
     * then blocks on each job in list order. The result order therefore matches face_param_list.
     */
    private ArrayList<float[]> getInferenceOutputs(List<FaceParam> face_param_list) {
        Log.d(TAG,"getInferenceOutputs start size: "+face_param_list.size());
        List<InferenceJob> jobs = Collections.synchronizedList( new ArrayList<InferenceJob>());
        for (int param_idx = 0; param_idx < face_param_list.size(); param_idx++) {
            FaceParam face_param = face_param_list.get(param_idx);
            jobs.add(new InferenceJob(face_param.mBuffer));
        }
        long startTime = System.currentTimeMillis();

        for (int i = 0; i < jobs.size(); i++) {
            ThreadFactory.post("JOB_"+startTime+"_"+(i % MAX_THREAD), jobs.get(i));
        }

        ArrayList<float[]> embeddings = new ArrayList<>();
        for (InferenceJob ij : jobs) {
            embeddings.add(ij.getEmbeddings());
        }

        // Quits only the thread with suffix 0, which is the only name used while MAX_THREAD is 1.
        if (jobs.size() > 0)
            ThreadFactory.quit("JOB_"+startTime+"_"+0);

        return embeddings;
    }

    /**
     * Holds one face crop, produces its embedding on a worker thread, and hands the result to a
     * caller waiting in getEmbeddings.
     */
    public class InferenceJob implements Runnable {
        private static final int INPUT_SIZE = 160;
        private float[] output = null;
        private ByteBuffer buffer = null;
        private boolean fetched = false;
        private static final String TAG = "InferenceJob";

        public InferenceJob(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public void run() {
            Log.d(TAG,"Job run start ");
            // perform inference
            if (buffer != null) {
                // 160 * 160 * 3 = 76800 bytes, one byte for each of three channels. get throws
                // BufferUnderflowException if fewer bytes remain, and rewind leaves the buffer
                // readable again.
                byte[] inputFloats = new byte[INPUT_SIZE * INPUT_SIZE * 3];
                buffer.get(inputFloats);
                buffer.rewind();
                // Holding the job's lock while setting output and fetched makes them visible to
                // getEmbeddings. The model is borrowed from the pool and returned, and notifyAll
                // wakes the waiting caller.
                synchronized (this){
                    TensorFlowModel tensorModel = FaceRecognizerEngine.this.popTensorModel();
                    output = tensorModel.getEmbeddings(inputFloats);
                    fetched = true;
                    FaceRecognizerEngine.this.pushTensorModel(tensorModel);
                    Log.d(TAG,"Job run end "+ fetched);
                    notifyAll();
                }
            }
        }

        /**
         * Rechecks fetched in 50 ms waits until run has stored an output; an interrupt is printed
         * and the loop continues.
         */
        public float[] getEmbeddings() {
            Log.d(TAG,"Job getEmbeddings " + fetched);
            while (true) {
                synchronized(this) {
                    if (fetched) {
                        Log.d(TAG,"Job getEmbeddings " + fetched + " output: "+output);
                        return output;
                    }

                    try {

                        wait(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
