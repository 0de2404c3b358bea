package html.parser;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Turns a fetched HTML page into a document that can be queried.
 */
public class HtmlParser {
    public static Document parse(String html) {
        return Jsoup.parse(html);
    }
}
