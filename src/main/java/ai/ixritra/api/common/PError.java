/*
 * Interface for an error that holds an int code and a text message, each with a getter and a
 * setter.
 */
package ai.ixritra.api.common;

public interface PError
{
    int    errorCode = 0;
    String message   = null;

    int    getErrorCode();
    String getMessage  ();

    void setErrorCode(final int   errorCode);
    void setMessage  (final String message  );
}
