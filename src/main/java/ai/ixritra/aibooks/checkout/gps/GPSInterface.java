/*
 * Declares the print-server calls of a book order: create or reorder a book, list its files,
 * register its photo, layout and cover uploads, and report the assets complete. It also declares
 * version, upload-region, log-push and upload-error calls. Each method returns a Retrofit Call for
 * the caller to enqueue or execute. Calls with no typed answer return the raw ResponseBody.
 */
package ai.ixritra.aibooks.checkout.gps;

import ai.dalridex.ixritra.gps.GetFilesRequest;
import ai.dalridex.ixritra.gps.GetFilesResponse;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Retrofit endpoints of the print server. Paths are relative, so they resolve under the path of
 * the base URL, which carries the environment. Every call sends the X-Albumstory header.
 */
public interface GPSInterface {

    @POST("book")
    Call<CreateBookResponse> createBook(@Header("X-Albumstory") String header, @Body CreateBookRequest body);

    @POST("book/reorder")
    Call<ReorderBookResponse> reorderBook(@Header("X-Albumstory") String header, @Body ReorderBookRequest body);

    @PUT("book/files/{bookId}")
    Call<GetFilesResponse> getFileList(@Header("X-Albumstory") String header, @Path("bookId") String bookId, @Body GetFilesRequest body);

    /**
     * {bookId} is filled from the bookId argument, which Retrofit URL-encodes, so the same id
     * picks the book for the photo, layout and cover registrations.
     */
    @PUT("upload/sign/{bookId}")
    Call<ResponseBody> registerUploads(@Header("X-Albumstory") String header, @Path("bookId") String bookId, @Body RegisterUploadRequest body);

    @PUT("upload/sign/layout/{bookId}")
    Call<ResponseBody> registerLayout(@Header("X-Albumstory") String header, @Path("bookId") String bookId, @Body RegisterLayoutUploadRequest body);

    @PUT("upload/sign/cover-preview/{bookId}")
    Call<ResponseBody> registerCoverUpload(@Header("X-Albumstory") String header, @Path("bookId") String bookId, @Body RegisterCoverUploadRequest body);

    @POST("assets")
    Call<ResponseBody> assetsCompleted(@Header("X-Albumstory") String header, @Body AssetsCompletedRequest body);

    /**
     * The two GET calls send only the header, with no body.
     */
    @GET("version")
    Call<GetVersionResponse> getVersion(@Header("X-Albumstory") String header);

    @GET("upload/region")
    Call<GetUploadRegionResponse> getUploadRegion(@Header("X-Albumstory") String header);

    /**
     * key goes into the path, for example a book id; the map is sent as a JSON object of string
     * pairs.
     */
    @POST("log/{key}")
    Call<ResponseBody> pushLog(@Header("X-Albumstory") String header, @Path("key") String key, @Body Map<String, String> body);

    @POST("upload/error")
    Call<ResponseBody> sendUploadError(@Header("X-Albumstory") String header, @Body Map<String, String> body);
}
