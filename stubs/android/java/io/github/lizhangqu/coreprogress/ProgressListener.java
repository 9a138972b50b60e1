// Stand-in for coreprogress (not served): told of the bytes read from a response body.
package io.github.lizhangqu.coreprogress;

public interface ProgressListener {

    /**
     * percent is a fraction from 0 to 1; networkSpeed is in bytes per second.
     */
    void onProgressChanged(long current, long total, float percent, float networkSpeed);
}
