/*
 * Wraps one MediaCodec decoder that draws onto a Surface: createDecoder must run first,
 * decodeFrame then feeds one frame and renders whatever output is ready, and release ends it,
 * which getStart reports.
 */
package com.norretec.mrcamerademo;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MrVideoDecoder {
	private static final String TAG = "MrVideoDecoder";
	private static final long TIMEOUT_US = 10000;
	private MediaCodec mCodec;
	private boolean mStart = false;

	/**
	 * Creates a decoder for mime that renders onto surface, and starts it.
	 */
	public void createDecoder(int width, int height, String mime, Surface surface) {
		try {
			mCodec = MediaCodec.createDecoderByType(mime);
		} catch (IOException e) {
			Log.e(TAG, "create decoder failed", e);
			return;
		}
		mCodec.configure(MediaFormat.createVideoFormat(mime, width, height), surface, null, 0);
		mCodec.start();
		mStart = true;
	}

	/**
	 * Releases the codec; no frame is decoded after this.
	 */
	public void release() {
		mStart = false;
		if (mCodec != null) {
			mCodec.release();
		}
	}

	public boolean getStart() {
		return mStart;
	}

	/**
	 * Queues the first size bytes as one input buffer and renders each decoded output buffer.
	 */
	public void decodeFrame(byte[] data, int size) {
		// Waits up to TIMEOUT_US, 10 ms, for a free input buffer; without one the frame is
		// dropped, but ready output is still drained below.
		int inIndex = mCodec.dequeueInputBuffer(TIMEOUT_US);
		if (inIndex >= 0) {
			ByteBuffer input = mCodec.getInputBuffer(inIndex);
			input.clear();
			// put throws BufferOverflowException when size exceeds the buffer's capacity.
			input.put(data, 0, size);
			mCodec.queueInputBuffer(inIndex, 0, size, System.nanoTime() / 1000, 0);
		}
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int outIndex;
		// A zero timeout takes only output that is already ready; negative codes such as a format
		// change are skipped, and passing true renders each buffer to the surface.
		while ((outIndex = mCodec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
			if (outIndex >= 0) {
				mCodec.releaseOutputBuffer(outIndex, true);
			}
		}
	}
}
