/*
 * Fork/join task that rotates every int in the index range [start, end) of a shared IntBuffer left
 * by 8 bits in place, e.g. 0x11223344 becomes 0x22334411. Ranges shorter than threshold are
 * processed directly; longer ones are split in half and both halves run in parallel.
 */
package io.meltedor.plugin.stamp;

import java.nio.IntBuffer;
import java.util.concurrent.RecursiveAction;

public class TwistBytesTask extends RecursiveAction {

	private static final long serialVersionUID = 3259103642135958683L;
	int start;
    int end;
    IntBuffer buffer;
    long threshold;

    public TwistBytesTask(int start, int end, IntBuffer buffer, long threshold) {
        this.start = start;
        this.end = end;
        this.buffer = buffer;
        this.threshold=threshold;
    }

    @Override
    protected void compute() {
    	
    	// The halves never overlap and only absolute get and put are used, so each task writes its
    	// own indexes; exceptions are printed, not rethrown.
    	try {
	        if (end - start < threshold) {
	            computeDirectly();
	            return;
	        }
	        int split = (end + start) / 2;
	        invokeAll(new TwistBytesTask(start, split, buffer, threshold),
	            new TwistBytesTask(split, end, buffer, threshold));
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }

	private void computeDirectly() {
        for (int i = start; i < end; i++) {
            buffer.put(i, Integer.rotateLeft(buffer.get(i), 8));
        }
    }
}
