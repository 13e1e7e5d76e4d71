/*
 * Stand-in for the Microsoft speech SDK's SpeechConfig (its client needs Android natives and its
 * service is not reachable here): holds the key, region and output format the app sets.
 */
package com.microsoft.cognitiveservices.speech;

public class SpeechConfig {
    public final String subscriptionKey;
    public final String region;
    public SpeechSynthesisOutputFormat outputFormat;

    private SpeechConfig(String subscriptionKey, String region) {
        this.subscriptionKey = subscriptionKey;
        this.region = region;
    }

    public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
        return new SpeechConfig(subscriptionKey, region);
    }

    public void setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat format) {
        outputFormat = format;
    }

    /** Holds no native handle here: nothing to release. */
    public void close() {
    }
}
