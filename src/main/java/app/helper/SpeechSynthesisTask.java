package app.helper;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import java.io.File;

/**
 * Synthesizes text to speech using the Speech SDK.
 */
public class SpeechSynthesisTask extends AsyncTask<String, Integer, String> {

    /**
     * The callbacks run on the UI thread, from onPostExecute and onProgressUpdate.
     */
    public interface SynthesisListener {
        /**
         * Executed on UX thread
         * @param result error message, or null on success
         */
        void onComplete(String result);

        /**
         * Executed on UX thread
         * @param progress task progress
         */
        void onProgress(Integer... progress);
    }

    public SynthesisListener listener;

    public SpeechSynthesisTask(SynthesisListener listener) {
        this.listener = listener;
    }

    /**
     * params must hold, in this order: subscription key, region, output file path and text. Fewer
     * than four throws an out-of-bounds exception.
     */
    @Override
    public String doInBackground(String... params) {
        // this method is executed in background, off the UX thread

        // params : subscriptionKey, region, fileName, textToSpeak
        String subscriptionKey = params[0];
        String region = params[1];
        String fileName = params[2];
        String textToSpeak = params[3];

        // Creates an instance of a speech config with specified
        // subscription key and service region.
        SpeechConfig config = SpeechConfig.fromSubscription(subscriptionKey, region);
        // Sets speech synthesis output format
        config.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Audio16Khz32KBitRateMonoMp3);

        // Create an instance of a speech synthesizer that writes the audio to the given file.
        AudioConfig audioConfig = AudioConfig.fromWavFileOutput(fileName);
        String voiceName = "en-US-GuyNeural";
        String ssml = "<speak version=\"1.0\" " +
                "xmlns=\"http://www.w3.org/2001/10/synthesis\" " +
                "xmlns:mstts=\"https://www.w3.org/2001/mstts\" " +
                "xml:lang=\"en-US\">" +
                "<voice name=\"" + voiceName + "\">" +
                "<mstts:express-as style=\"newscast\">" +
                "<prosody rate=\"-15%\" pitch=\"-8%\">" +
                // escaped, so that text with & or < stays text of valid SSML
                TextUtils.htmlEncode(textToSpeak) +
                "</prosody>" +
                "</mstts:express-as>" +
                "</voice>" +
                "</speak>";

        SpeechSynthesizer synthesizer = new SpeechSynthesizer(config, audioConfig);
        synthesizer.SpeakSsml(ssml);
        // Closing releases the SDK's handles and finishes the output file.
        synthesizer.close();
        audioConfig.close();
        config.close();

        File f = new File(fileName);
        // An empty output file is deleted. Without audio, whether deleted or never written, the
        // result is an error.
        if (f.isFile()
                && f.length() <= 0
                && f.exists()
                && !f.delete()) {
            return "FAIL DELFILE"; //failed to delete the empty file
        }
        else if (!f.isFile()) {
            return "FAIL NOAUDIO"; //nothing was synthesized
        }
        else {
            return null; //no error
        }
    }

    @Override
    public void onPostExecute(String result) {
        // listener must not be null here.
        listener.onComplete(result);
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        listener.onProgress(progress);
    }
}
