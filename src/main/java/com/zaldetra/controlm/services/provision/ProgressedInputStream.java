/*
 * Wraps an input stream and counts each byte read through the single-byte read, printing the
 * running count to standard output on every call.
 */
package com.zaldetra.controlm.services.provision;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class ProgressedInputStream extends InputStream {

    // class to monitor download progress by wrapping a download stream.
    InputStream inputStream;
    double curSize;
    double size;
    double lastPer;
    DecimalFormat formatter = new DecimalFormat("#0.0"); // one decimal formatter 

    public ProgressedInputStream(InputStream inputStream, int inputSize) {
        super();

        curSize = 0;
        size = 0;
        lastPer = 0;
        this.inputStream = inputStream;
        this.size = inputSize;

    }

    @Override
    public int read() throws IOException {

        // Counted before delegating, so the final call returning -1 is counted too; InputStream's
        // default bulk reads loop over read(), so they also count.
        curSize += 1;
        System.out.println(curSize);
        return inputStream.read();
    }
}
