/* Stand-in for the Microsoft speech SDK's output formats: the one the app names. */
package com.microsoft.cognitiveservices.speech;

public enum SpeechSynthesisOutputFormat {
    Audio16Khz32KBitRateMonoMp3
}
