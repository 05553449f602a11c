/* Stand-in library file for a System.loadLibrary name whose functions live elsewhere or are never
 * called: libopencv_java3 (OpenCV's natives come from the served org.openpnp:opencv jar through
 * org.opencv.android.OpenCVLoader) and libVisageVision (the face tracker engine; its JNI side is in
 * libVisageWrapper). */
int stubs_native_empty;
