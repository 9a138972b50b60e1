// Stand-in for coreprogress (not served): told of the bytes written of a request body.
package io.github.lizhangqu.coreprogress;

public interface ProgressUIListener {

    /**
     * percent is a fraction from 0 to 1; speed is in bytes per second.
     */
    void onUIProgressChanged(long bytesWrite, long contentLength, float percent, float speed);
}
