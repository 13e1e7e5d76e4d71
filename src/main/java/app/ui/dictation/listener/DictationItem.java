/*
 * Plain data holder for one dictation entry, with its text, translation and phonetic strings kept
 * in public fields.
 */
package app.ui.dictation.listener;

public class DictationItem {

    public String text;
    public String translation;
    public String phonetic;
}
