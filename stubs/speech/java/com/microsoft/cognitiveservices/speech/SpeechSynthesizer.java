/*
 * Stand-in for the Microsoft speech SDK's SpeechSynthesizer: speaks the text of the SSML with
 * FreeTTS (voice kevin16) into the AudioConfig's file, as a WAV.
 */
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.VoiceManager;
import com.sun.speech.freetts.audio.SingleFileAudioPlayer;

import java.io.File;
import java.io.StringReader;

import javax.sound.sampled.AudioFileFormat;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class SpeechSynthesizer {
    public final SpeechConfig config;
    public final AudioConfig audioConfig;

    public SpeechSynthesizer(SpeechConfig config, AudioConfig audioConfig) {
        this.config = config;
        this.audioConfig = audioConfig;
    }

    /**
     * Speaks the SSML's text (its markup dropped); the file stays empty when nothing is said, and
     * SSML that is not well-formed XML is refused, as the service cancels it.
     */
    public void SpeakSsml(String ssml) {
        String text;
        try {
            text = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(ssml))).getDocumentElement().getTextContent();
        } catch (Exception e) {
            return;
        }
        text = text.replaceAll("\\s+", " ").trim();
        System.setProperty("freetts.voices", "com.sun.speech.freetts.en.us.cmu_us_kal.KevinVoiceDirectory");
        Voice voice = VoiceManager.getInstance().getVoice("kevin16");
        if (voice == null || text.isEmpty()) {
            return;
        }
        String base = audioConfig.fileName + ".part";
        SingleFileAudioPlayer player = new SingleFileAudioPlayer(base, AudioFileFormat.Type.WAVE);
        voice.allocate();
        try {
            voice.setAudioPlayer(player);
            voice.speak(text);
            player.close();
        } finally {
            voice.deallocate();
        }
        File out = new File(audioConfig.fileName);
        out.delete();
        new File(base + ".wav").renameTo(out);
    }

    /** Holds no native handle here: nothing to release. */
    public void close() {
    }
}
