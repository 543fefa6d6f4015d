package com.midevio.travel.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records the microphone (16 kHz, mono, 16-bit PCM) into a PCM file; {@link #stop()} turns the
 * recording into &lt;external storage&gt;/audio/record.wav.
 */
public class AudioRecorder {

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /** Bytes per second of that format. */
    private static final int BYTE_RATE = SAMPLE_RATE * 2;

    private static final AudioRecorder instance = new AudioRecorder();

    private AudioRecord audioRecord;
    private int bufferSize;
    private String pcmPath;
    private Thread recordThread;
    private volatile boolean recording;

    private AudioRecorder() {
    }

    public static AudioRecorder getInstance() {
        return instance;
    }

    /** Makes a new AudioRecord on the microphone (a former one is released); logs when that fails. */
    public synchronized void prepare() {
        if (recording) {
            Logger.error("AudioRecorder: prepare while recording, ignored");
            return;
        }
        release();
        try {
            bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
            if (bufferSize <= 0) {
                Logger.error("AudioRecorder: no buffer size (" + bufferSize + ")");
                return;
            }
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                Logger.error("AudioRecorder: microphone not initialised");
                record.release();
                return;
            }
            audioRecord = record;
        } catch (RuntimeException e) {
            Logger.error("AudioRecorder: prepare failed: " + e);
        }
    }

    /** Starts recording into the PCM file on a thread of its own. */
    public synchronized void start(String pcmPath) {
        if (audioRecord == null || recording) {
            Logger.error("AudioRecorder: start without a prepared recorder or while recording");
            return;
        }
        File pcm = new File(pcmPath);
        File dir = pcm.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Logger.error("AudioRecorder: cannot create " + dir);
            return;
        }
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            Logger.error("AudioRecorder: start failed: " + e);
            return;
        }
        final OutputStream out;
        try {
            out = new FileOutputStream(pcm);
        } catch (IOException e) {
            Logger.error("AudioRecorder: cannot write " + pcm + ": " + e);
            audioRecord.stop();
            return;
        }
        this.pcmPath = pcmPath;
        recording = true;
        final AudioRecord record = audioRecord;
        final byte[] buffer = new byte[bufferSize];
        recordThread = new Thread(() -> {
            long startNanos = System.nanoTime();
            long written = 0;
            try (OutputStream o = out) {
                while (recording) {
                    int n = record.read(buffer, 0, buffer.length);
                    if (n > 0) {
                        o.write(buffer, 0, n);
                        written += n;
                        // Never ahead of real time (a source that answers at once would fill the disk).
                        long aheadMs = written * 1000 / BYTE_RATE - (System.nanoTime() - startNanos) / 1000000;
                        if (aheadMs > 0) {
                            Thread.sleep(aheadMs);
                        }
                    } else if (n < 0) {
                        Logger.error("AudioRecorder: read error " + n);
                        break;
                    }
                }
            } catch (IOException e) {
                Logger.error("AudioRecorder: write failed: " + e);
            } catch (InterruptedException e) {
                Logger.error("AudioRecorder: interrupted");
            }
        }, "AudioRecorder");
        recordThread.start();
    }

    /** Stops recording, releases the microphone and writes &lt;external storage&gt;/audio/record.wav. */
    public synchronized void stop() {
        File wav = new File(Environment.getExternalStorageDirectory(), "audio/record.wav");
        boolean wasRecording = recording;
        recording = false;
        if (audioRecord != null && wasRecording) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                Logger.error("AudioRecorder: stop failed: " + e);
            }
        }
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recordThread = null;
        }
        release();
        if (!wasRecording || pcmPath == null) {
            Logger.error("AudioRecorder: stop without a recording");
            wav.delete();
            return;
        }
        try {
            writeWav(new File(pcmPath), wav);
        } catch (IOException e) {
            Logger.error("AudioRecorder: wav failed: " + e);
            wav.delete();
        }
        pcmPath = null;
    }

    private void release() {
        if (audioRecord != null) {
            try {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
            } catch (IllegalStateException e) {
                Logger.error("AudioRecorder: stop failed: " + e);
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    /** Writes the 44-byte WAV header for the PCM format above, then the PCM data. */
    private static void writeWav(File pcm, File wav) throws IOException {
        File dir = wav.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        long dataLength = pcm.length();
        int channels = 1;
        int bitsPerSample = 16;
        try (InputStream in = new FileInputStream(pcm); OutputStream out = new FileOutputStream(wav)) {
            byte[] header = new byte[44];
            putAscii(header, 0, "RIFF");
            putLE(header, 4, dataLength + 36, 4);
            putAscii(header, 8, "WAVE");
            putAscii(header, 12, "fmt ");
            putLE(header, 16, 16, 4);
            putLE(header, 20, 1, 2);
            putLE(header, 22, channels, 2);
            putLE(header, 24, SAMPLE_RATE, 4);
            putLE(header, 28, BYTE_RATE, 4);
            putLE(header, 32, channels * bitsPerSample / 8, 2);
            putLE(header, 34, bitsPerSample, 2);
            putAscii(header, 36, "data");
            putLE(header, 40, dataLength, 4);
            out.write(header);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static void putAscii(byte[] b, int offset, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[offset + i] = (byte) s.charAt(i);
        }
    }

    private static void putLE(byte[] b, int offset, long value, int length) {
        for (int i = 0; i < length; i++) {
            b[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
