package fenronor.pd.service.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Debug audio recorder: run() keeps the last seconds of microphone sound in a ring buffer, and
 * sendFile writes them as a WAV file named after the event (for example PARK or DEPART).
 */
public class AudioProcess implements Runnable {

	private static final int RATE = 8000, SECONDS = 30;
	private final short[] mRing = new short[RATE * SECONDS];
	private int mPos = 0;
	private boolean mFull = false;

	@Override
	public void run() {
		int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord rec;
		try {
			rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, RATE));
			rec.startRecording();
		} catch (Exception e) {
			Log.e("AudioProcess", "no audio record " + e);
			return;
		}
		short[] buf = new short[RATE / 10];
		int n;
		while (!Thread.currentThread().isInterrupted() && (n = rec.read(buf, 0, buf.length)) >= 0) {
			synchronized (mRing) {
				for (int i = 0; i < n; i++) {
					mRing[mPos++] = buf[i];
					if (mPos == mRing.length) { mPos = 0; mFull = true; }
				}
			}
		}
		rec.release();
	}

	public void sendFile(String event) {
		File dir = new File(Environment.getExternalStorageDirectory() + "/fenronor/service/Audio");
		dir.mkdirs();
		File file = new File(dir, event + "_" + System.currentTimeMillis() + ".wav");
		ByteBuffer data;
		synchronized (mRing) {
			int len = mFull ? mRing.length : mPos;
			data = ByteBuffer.allocate(44 + 2 * len).order(ByteOrder.LITTLE_ENDIAN);
			data.put("RIFF".getBytes()).putInt(36 + 2 * len).put("WAVEfmt ".getBytes()).putInt(16)
					.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(2 * RATE)
					.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * len);
			for (int i = 0; i < len; i++) data.putShort(mRing[((mFull ? mPos : 0) + i) % mRing.length]);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data.array());
		} catch (IOException e) {
			Log.e("AudioProcess", "cannot write " + file + " " + e);
		}
	}
}
