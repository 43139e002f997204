package com.obririo.powerinlock.common;

/**
 * HTTP status codes the web service callers react to.
 */
public enum HttpResponseStatus {
    UNAUTHORIZED(401),
    FORBIDDEN(403);

    private final int code;

    HttpResponseStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
