/*
 * Converts text to pinyin one character at a time through a single shared parser. Each character
 * is looked up with one fixed output format and its first reading is used; characters with no
 * reading are copied unchanged.
 */
package com.wn.wnbase.widgets.sortlistview;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns Chinese characters into lower-case pinyin without tones (pinyin4j); every other
 * character is kept as it is. For example "北京a" gives "beijinga".
 */
public class CharacterParser {
    private static final CharacterParser INSTANCE = new CharacterParser();

    /**
     * Set up once in the private constructor and never changed afterwards, so every lookup through
     * the shared instance uses the same format.
     */
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private CharacterParser() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes the ü vowel as the letter "v", so the output stays within plain ASCII
        // letters.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static CharacterParser getInstance() {
        return INSTANCE;
    }

    /**
     * A null text throws NullPointerException at text.length(); an empty text returns "".
     */
    public String toPinyin(String text) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String[] readings = null;
            try {
                // pinyin4j returns null for characters that are not Chinese. A character with
                // several readings returns several, and only the first is kept, so a word's pinyin
                // can differ from how it is spoken.
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // the format above is a valid combination
            }
            if (readings != null && readings.length > 0) {
                builder.append(readings[0]);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
