/*
 * Checked exception that carries only an ETranscoderErrors code, read back through getCode, with
 * no message or cause.
 */
package com.dranoto.uhd2hd;

public class TException extends Exception {

    private static final long serialVersionUID = 5012252555771503988L;
    ETranscoderErrors errorCode;

    public TException(ETranscoderErrors errorCode)
    {
        super();
        this.errorCode = errorCode;
    }

    public ETranscoderErrors getCode()
    {
        return this.errorCode;
    }
}
