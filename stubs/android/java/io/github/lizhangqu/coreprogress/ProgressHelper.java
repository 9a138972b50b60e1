// Stand-in for coreprogress (not served): wraps OkHttp bodies so that the bytes that really pass
// through them are counted and reported with the total, the fraction done and the speed.
package io.github.lizhangqu.coreprogress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.ForwardingSource;
import okio.Okio;

public final class ProgressHelper {

    private ProgressHelper() {
    }

    public static ResponseBody withProgress(final ResponseBody body, final ProgressListener listener) {
        final long total = body.contentLength();
        final long start = System.currentTimeMillis();
        final BufferedSource source = Okio.buffer(new ForwardingSource(body.source()) {
            long current;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                if (read > 0) {
                    current += read;
                    listener.onProgressChanged(current, total, fraction(current, total), speed(current, start));
                }
                return read;
            }
        });
        return new ResponseBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                return total;
            }

            @Override
            public BufferedSource source() {
                return source;
            }
        };
    }

    public static RequestBody withProgress(final RequestBody body, final ProgressUIListener listener) {
        return new RequestBody() {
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
                final long start = System.currentTimeMillis();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long current;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        current += byteCount;
                        // This stub calls the listener on the thread that writes the body. The
                        // library's ProgressUIListener posts its callbacks to the main thread
                        // instead.
                        listener.onUIProgressChanged(current, total, fraction(current, total), speed(current, start));
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        };
    }

    static float fraction(long current, long total) {
        return total > 0 ? (float) current / total : -1f;
    }

    static float speed(long current, long start) {
        return current * 1000f / Math.max(System.currentTimeMillis() - start, 1);
    }
}
