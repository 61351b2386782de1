// Stand-in for Fast Android Networking's ANRequest (the library is not served): a multipart upload that
// okhttp sends for real, reporting progress as the body's bytes are written, the JSON answer to
// onResponse, and a failure, a cancel or a non-2xx answer to onError.
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ANRequest {
    private final OkHttpClient client;
    private final Request.Builder request;
    private final RequestBody body;
    private UploadProgressListener uploadProgressListener;

    ANRequest(MultiPartBuilder builder) {
        client = builder.client;
        body = builder.body.build();
        request = new Request.Builder().url(builder.url).tag(builder.tag);
    }

    public ANRequest setUploadProgressListener(UploadProgressListener uploadProgressListener) {
        this.uploadProgressListener = uploadProgressListener;
        return this;
    }

    /**
     * In this stub onResponse, onError and upload progress run on okhttp's worker thread, whereas
     * the library delivers them on the main thread.
     */
    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        client.newCall(request.post(new ProgressBody()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(new ANError(call.isCanceled() ? "requestCancelledError" : "connectionError", e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String text = response.body().string();
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + ": " + text);
                    }
                    listener.onResponse(new JSONObject(text));
                } catch (Exception e) {
                    listener.onError(new ANError("responseFromServerError", e));
                } finally {
                    response.close();
                }
            }
        });
    }

    /** The multipart body, counting the bytes that okhttp writes to the connection. */
    private class ProgressBody extends RequestBody {
        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    if (uploadProgressListener != null) {
                        uploadProgressListener.onProgress(written, total);
                    }
                }
            });
            body.writeTo(counting);
            counting.flush();
        }
    }

    public static class MultiPartBuilder {
        final OkHttpClient client;
        final String url;
        final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        Object tag;

        public MultiPartBuilder(OkHttpClient client, String url) {
            this.client = client;
            this.url = url;
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            body.addFormDataPart(key, file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
            return this;
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            body.addFormDataPart(key, value);
            return this;
        }

        public MultiPartBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Ignored in this stub; the library uses the priority to order its queued requests.
         */
        public MultiPartBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
