package app.errors;

import java.io.IOException;

/**
 * The server answered with an HTTP status other than 200; data is the response body.
 */
public final class ApiException extends IOException {
    private final int code;
    private final String data;

    public ApiException(int code, String data) {
        super("HTTP " + code + ": " + data);
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }
}
