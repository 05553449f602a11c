package com.dranoto.mvfacerecognizer.facescore;

/**
 * Tuning values shared by the face scoring code. As interface fields they are implicitly public,
 * static and final.
 */
public interface Constants {

    /*
        IF In-sample size is more than 1, it decodes a smaller image size object on memory.
        The size of Bitmap on memory = width * height * 4(Alpha, Red, Green, Blue)
        ex) 256 x 256 sample, if in-sample size is 1, the required memory is 256 x 256 x 4 = 256KB
            256 x 256 sample, if in-sample size is 2, the required memory is 128 x 128 x 4 = 64KB
    */
    int BITMAP_IN_SAMPLE_SIZE = 2;

    /*
        Set the minimum value for the ratio of the face width to image width
     */
    float GOOGLE_FACE_DETECTOR_MIN_FACE_SIZE = 0.05F;
}
