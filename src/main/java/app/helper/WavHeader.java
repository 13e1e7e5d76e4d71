/*
 * Writes the canonical 44-byte RIFF/WAVE header: the four chunk tags in ASCII and every numeric
 * field in little-endian order, in the fixed order the format requires. toBytes derives nothing
 * itself. Callers must set fields that agree with each other, for example a byteRate of
 * 16000*1*16/8 = 32000 for 16 kHz mono 16-bit audio.
 */
package app.helper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The 44-byte header of a PCM WAV file, with the fields PcmMergeTask sets. */
public class WavHeader {
    public int chunkSize;
    public int fmtChunkSize;
    public short audioFormat;
    public short numChannels;
    public int sampleRate;
    public int byteRate;
    public short blockAlign;
    public short bitsPerSample;
    public int dataSize;

    public byte[] toBytes() throws IOException {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes("US-ASCII")).putInt(chunkSize).put("WAVE".getBytes("US-ASCII"));
        b.put("fmt ".getBytes("US-ASCII")).putInt(fmtChunkSize).putShort(audioFormat).putShort(numChannels);
        b.putInt(sampleRate).putInt(byteRate).putShort(blockAlign).putShort(bitsPerSample);
        b.put("data".getBytes("US-ASCII")).putInt(dataSize);
        return b.array();
    }
}
