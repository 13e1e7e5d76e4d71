/* Stand-in for the Microsoft speech SDK's AudioConfig: the output file a synthesizer writes. */
package com.microsoft.cognitiveservices.speech.audio;

public class AudioConfig {
    public final String fileName;

    private AudioConfig(String fileName) {
        this.fileName = fileName;
    }

    public static AudioConfig fromWavFileOutput(String fileName) {
        return new AudioConfig(fileName);
    }

    /** Holds no native handle here: nothing to release. */
    public void close() {
    }
}
