/*
 * Measures image files without decoding their pixels and reports width and height as they appear
 * after EXIF rotation. decodeImageFileForSize reads the orientation first and decodes bounds only
 * when the file exists. On any other path it falls back to a default Size.
 */
package ai.ixritra.product.lib.internal

import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.util.Log
import java.io.File

/**
 * Any failure while opening or reading the EXIF data, including a missing file, is treated as
 * normal orientation.
 */
internal fun getOrientation(filePath: String) = try {
    val exif = ExifInterface(filePath)
    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
} catch (e: Throwable) {
    e.printStackTrace()
    ExifInterface.ORIENTATION_NORMAL
}

internal fun decodeImageFileForSize(filePath: String): Size {
    val orientation = getOrientation(filePath)
    try {
        val options = BitmapFactory.Options()
        // Decoding only the bounds allocates no bitmap, and it leaves the stored dimensions in
        // outWidth and outHeight.
        options.inJustDecodeBounds = true
        if (isImageFileExists(filePath)) {
            BitmapFactory.decodeFile(filePath, options)
            when (orientation) {
                ExifInterface.ORIENTATION_UNDEFINED,
                ExifInterface.ORIENTATION_NORMAL,
                ExifInterface.ORIENTATION_TRANSPOSE,
                ExifInterface.ORIENTATION_ROTATE_180,
                ExifInterface.ORIENTATION_FLIP_VERTICAL,
                ExifInterface.ORIENTATION_TRANSVERSE,
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> return Size(options.outWidth, options.outHeight)
                // Only these two orientations swap the axes, so a 4000x3000 image tagged ROTATE_90
                // is reported as 3000x4000.
                ExifInterface.ORIENTATION_ROTATE_90,
                ExifInterface.ORIENTATION_ROTATE_270 -> return Size(options.outHeight, options.outWidth)
            }
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }

    // Reached for a missing file, an orientation not listed above, or a caught exception.
    return Size()
}

/**
 * Returns false for an empty path without touching the file system, and logs the outcome of the
 * existence check.
 */
fun isImageFileExists(filePath: String): Boolean {
    if (filePath.isEmpty()) {
        Log.i("InternalMedia.kt", "isImageFileExists: filePath is empty!")
        return false
    }
    val file = File(filePath)
    Log.i("InternalMedia.kt", "isImageFileExists: file.exists(): ${file.exists()}")
    return file.exists()
}
