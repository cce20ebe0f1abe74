/*
 * The web app's address, which MainActivity loads, opens paths under and trusts, and the digit
 * conversion that Notifier uses for the streak title.
 */
package ir.pelterix.app;

final class Config {
    static final String SITE = "https://pelterix.ir/";

    private Config() {}

    /**
     * ASCII digits 0-9 become the Persian digits U+06F0-U+06F9; every other character is kept, so
     * "12 روز" gives "۱۲ روز".
     */
    static String faDigits(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            builder.append(c >= '0' && c <= '9' ? (char) ('\u06F0' + (c - '0')) : c);
        }
        return builder.toString();
    }
}
