/*
 * Listener taking an OkHttp Call with either an IOException or a Response.
 */
package net.jalvovia;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public interface Callback {
    void onFailure(Call call, IOException exception);

    void onResponse(Call call, Response response);
}
