package wseemann.media.sensacion961.libs;

import android.text.Html;

public class TextTransform {

    /**
     * Decodes HTML entities and drops tags, so "Mar&iacute;a <b>FM</b>" reads "María FM".
     */
    public static String clearText(String text) {
        // Block tags such as <br> and <p> leave newlines in the result.
        return Html.fromHtml(text).toString();
    }
}
