package net.jalvovia;

import java.io.Closeable;

public final class Response implements Closeable {
    public final Protocol protocol;
    public final int code;
    public final String message;
    public final Handshake handshake;
    public final Headers headers;
    public final ResponseBody body;
    public final Response networkResponse;
    public final Response cacheResponse;
    public final Response priorResponse;
    public final long sentRequestAtMillis;
    public final long receivedResponseAtMillis;
    public final Request request;

    /**
     * Copies every builder field. Later changes to the builder do not alter this response, except
     * changes made through shared objects such as body.
     */
    public Response(ResponseBuilder builder) {
        this.request = builder.request;
        this.protocol = builder.protocol;
        this.code = builder.code;
        this.message = builder.message;
        this.handshake = builder.handshake;
        org.chromium.net.b_2 headerBuilder = builder.headers;
        // Fails fast with NullPointerException when the builder has no headers.
        headerBuilder.getClass();
        this.headers = new Headers(headerBuilder);
        this.body = builder.body;
        this.networkResponse = builder.networkResponse;
        this.cacheResponse = builder.cacheResponse;
        this.priorResponse = builder.priorResponse;
        this.sentRequestAtMillis = builder.sentRequestAtMillis;
        this.receivedResponseAtMillis = builder.receivedResponseAtMillis;
    }

    public final String header(String name) {
        String result = this.headers.get(name);
        // Returns null when the header is absent.
        return null != result ? result : null;
    }

    /**
     * The new builder shares this response's body instance, so closing either response closes the
     * same body.
     */
    public final ResponseBuilder newBuilder() {
        ResponseBuilder builder = new ResponseBuilder(0);
        builder.request = this.request;
        builder.protocol = this.protocol;
        builder.code = this.code;
        builder.message = this.message;
        builder.handshake = this.handshake;
        builder.headers = this.headers.newBuilder();
        builder.body = this.body;
        builder.networkResponse = this.networkResponse;
        builder.cacheResponse = this.cacheResponse;
        builder.priorResponse = this.priorResponse;
        builder.sentRequestAtMillis = this.sentRequestAtMillis;
        builder.receivedResponseAtMillis = this.receivedResponseAtMillis;
        return builder;
    }

    @Override
    public final void close() {
        ResponseBody body = this.body;
        if (body == null) {
            throw new IllegalStateException("response is not eligible for a body and must not be closed");
        } else {
            body.close();
        }
    }

    public final String toString() {
        // Requires a non-null request.
        return "Response{protocol=" + this.protocol + ", code=" + this.code + ", message=" + this.message + ", url=" + this.request.url + '}';
    }
}
