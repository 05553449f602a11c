/*
 * Retrofit service for the book-production HTTP API: create a book, list its files, request signed
 * URLs for layout, cover preview and content uploads, report finished assets, start a render, and
 * look up a user by email. Each method returns an unexecuted Call that the caller must execute or
 * enqueue. Every method except getOpenCartUser sends the X-Albumstory header and puts env as the
 * first path segment.
 */
package ai.dalridex.ixritra.gps;

import ai.dalridex.ixritra.opencart.item.OpenCartUser;
import ai.ixritra.aibooks.checkout.gps.AssetsCompletedRequest;
import ai.ixritra.aibooks.checkout.gps.RegisterCoverUploadRequest;
import ai.ixritra.aibooks.checkout.gps.RegisterLayoutUploadRequest;
import ai.ixritra.aibooks.checkout.gps.RegisterUploadRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface GPSInterface {

    @POST("/{env}/book")
    Call<CreateBookResponse> createBook(@Header("X-Albumstory") String header, @Path("env") String env, @Body CreateBookRequest body);

    /**
     * A PUT carrying a GetFilesRequest body, not a GET, even though it returns a file list.
     */
    @PUT("/{env}/book/files/{bookId}")
    Call<GetFilesResponse> getFileList(@Header("X-Albumstory") String header, @Path("env") String env, @Path("bookId") String bookId, @Body GetFilesRequest body);

    @PUT("/{env}/upload/sign/layout/{bookId}")
    Call<ResponseBody> registerLayout(@Header("X-Albumstory") String header, @Path("env") String env, @Path("bookId") String bookId, @Body RegisterLayoutUploadRequest body);

    /**
     * Two overloads share this path prefix: this one sends no book id, the next appends bookId to
     * the path.
     */
    @PUT("/{env}/upload/sign/cover-preview")
    Call<ResponseBody> registerCoverUpload(@Header("X-Albumstory") String header, @Path("env") String env, @Body RegisterCoverUploadRequest body);

    @PUT("/{env}/upload/sign/cover-preview/{bookId}")
    Call<ResponseBody> registerCoverUpload(@Header("X-Albumstory") String header, @Path("env") String env, @Path("bookId") String bookId, @Body RegisterCoverUploadRequest body);

    @PUT("/{env}/upload/sign/{bookId}")
    Call<ResponseBody> registerUploads(@Header("X-Albumstory") String header, @Path("env") String env, @Path("bookId") String bookId, @Body RegisterUploadRequest body);

    @POST("/{env}/assets")
    Call<ResponseBody> assetsCompleted(@Header("X-Albumstory") String header, @Path("env") String env, @Body AssetsCompletedRequest body);

    @POST("/{env}/render")
    Call<ResponseBody> render(@Header("X-Albumstory") String header, @Path("env") String env, @Body RenderRequest body);

    /**
     * Fixed to the dev path and sent without the X-Albumstory header; Retrofit URL-encodes the
     * email when substituting it into the path.
     */
    @GET("/dev/user/{email}")
    Call<OpenCartUser> getOpenCartUser(@Path("email") String email);
}
