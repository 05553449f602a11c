/*
 * Result codes and the result interface that the editor and store calls return, made of a code and
 * a message.
 */
package ai.ixritra.api.common;

public interface PResult
{
    /**
     * Zero means success, and each failure code shown is negative, from -1 down to -8.
     */
    int RESULT_SUCCESS                 =   0;
    int RESULT_FAILED                  =  -1;
    int RESULT_CANCELED                =  -2;
    int RESULT_PARAM_NOT_SET           =  -3;
    int RESULT_OUT_OF_MEMORY           =  -4;
    int RESULT_OUT_OF_RANGE            =  -5;
    int RESULT_PARAMS_NOT_SET          =  -6;
    int RESULT_FAILED_REMOVE_PAGESPREAD=  -7;
    int RESULT_FAILED_INSERT_PAGESPREAD=  -8;

    int    resultCode = 0   ;
    String message    = null;

    int    getResultCode();
    String getMessage  ();

    int    setResultCode();
    String setMessage  ();
}
