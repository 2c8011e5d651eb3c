package com.belmeza.talenteditor.client;

/**
 * Shows multi-line literal text in a one-line EditBox and reads it back. A line break is written
 * as the two characters \n and a backslash as \\, so decodeMultiline(encodeMultiline(text))
 * always gives text back.
 */
final class EditorTextEscapes {
    private EditorTextEscapes() {}

    /**
     * Backslashes are doubled before line breaks are escaped, so a literal backslash before "n"
     * does not turn into a line break.
     */
    static String encodeMultiline(String literal) {
        return literal.replace("\\", "\\\\").replace("\n", "\\n");
    }

    /**
     * \n gives a line break and \\ one backslash. Any other escaped character keeps its
     * backslash, and a trailing lone backslash is kept, so typed text is never lost.
     */
    static String decodeMultiline(String fieldText) {
        StringBuilder result = new StringBuilder(fieldText.length());
        boolean escaped = false;
        for (int index = 0; index < fieldText.length(); index++) {
            char character = fieldText.charAt(index);
            if (escaped) {
                if (character == 'n') {
                    result.append('\n');
                } else if (character == '\\') {
                    result.append('\\');
                } else {
                    result.append('\\').append(character);
                }
                escaped = false;
            } else if (character == '\\') {
                escaped = true;
            } else {
                result.append(character);
            }
        }
        if (escaped) result.append('\\');
        return result.toString();
    }
}
