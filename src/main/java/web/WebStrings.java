/*
 * Builds a new string in one pass, copying each character or its escape, so that the result can
 * sit inside either kind of JavaScript string quote. A null text fails on its length call.
 */
package web;

public final class WebStrings {
    private WebStrings() {
    }

    /** Escapes text for use inside a quoted JavaScript string literal. */
    public static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '\'': out.append("\\'"); break;
                case '"': out.append("\\\""); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\u2028': out.append("\\u2028"); break;
                case '\u2029': out.append("\\u2029"); break;
                // Writing '<' as \x3c keeps a literal "</script>" in the text from ending an
                // enclosing HTML script block.
                case '<': out.append("\\x3c"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
