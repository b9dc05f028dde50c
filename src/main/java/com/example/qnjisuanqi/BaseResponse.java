/*
 * Holds the app server's reply envelope, a status code, a message and a typed payload, which Gson
 * fills from the JSON body.
 */
package com.example.qnjisuanqi;

/**
 * Common reply of the app server: code 200 means success, 401 a login that expired.
 */
public class BaseResponse<T> {
    private int code;
    private String message;
    private T data;

    /**
     * Only 200 counts as success; a JSON body without a code leaves the int at 0, which gives
     * false.
     */
    public boolean isSuccess() {
        return code == 200;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
