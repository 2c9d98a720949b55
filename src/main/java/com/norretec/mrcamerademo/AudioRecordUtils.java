/*
 * Captures audio from one source into a single raw PCM file: startRecord opens a recorder and
 * leaves reading and writing to a worker thread, and pauseRecord ends that thread through the
 * volatile flag before stopping the recorder. Each start builds a new recorder and a new thread,
 * so starts and pauses must alternate.
 */
package com.norretec.mrcamerademo;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecordUtils {
	private static final String TAG = "AudioRecordUtils";
	/** The one PCM file in the external storage that every recording appends to. */
	private static final String FILE_NAME = "mrcamerademo.pcm";
	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private final int mAudioSource;
	private AudioRecord mAudioRecord;
	private Thread mRecordThread;
	private volatile boolean mRecording = false;

	public AudioRecordUtils(int audioSource) {
		mAudioSource = audioSource;
	}

	/**
	 * Records from the audio source on a worker thread, appending 16-bit mono PCM to the record
	 * file.
	 */
	public void startRecord() {
		// This minimum size sets both the recorder's buffer and the worker's read buffer, so each
		// read asks for at most that many bytes.
		final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
		mAudioRecord = new AudioRecord(mAudioSource, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
		mAudioRecord.startRecording();
		mRecording = true;
		mRecordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[bufferSize];
				File file = new File(Environment.getExternalStorageDirectory(), FILE_NAME);
				// Append mode keeps earlier sessions, so each restart adds to the end of the same
				// file.
				try (FileOutputStream out = new FileOutputStream(file, true)) {
					while (mRecording) {
						int read = mAudioRecord.read(buffer, 0, buffer.length);
						// Zero or negative results write nothing and the loop reads again.
						if (read > 0) {
							out.write(buffer, 0, read);
						}
					}
				} catch (IOException e) {
					Log.e(TAG, "write audio failed", e);
				}
			}
		});
		mRecordThread.start();
	}

	/**
	 * Stops reading, waits for the file to be closed, then stops and releases the recorder.
	 */
	public void pauseRecord() {
		mRecording = false;
		try {
			// Joining first ensures the worker has left read and closed the file before the
			// recorder is stopped and released.
			mRecordThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mAudioRecord.stop();
		mAudioRecord.release();
	}
}
