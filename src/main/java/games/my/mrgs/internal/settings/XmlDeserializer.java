/*
 * Base class for the config deserializers. It gives them helpers that read a simple element's
 * trimmed text and turn a string or Boolean into a boolean with a default.
 */
package games.my.mrgs.internal.settings;

import java.io.IOException;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlDeserializer<R> implements Deserializer<XmlPullParser, R> {

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element such as <debug/>, the next event is the end tag, so "" is returned
        // with the parser already on it; after text, nextTag moves to the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    @Override
    abstract public R deserialize(XmlPullParser parser) throws IOException, XmlPullParserException, JSONException;

    protected boolean readBoolean(Object value, boolean def) {
        boolean result = def;
        // Null or any other type falls back to def.
        if (value instanceof Boolean) {
            result = (Boolean) value;
        } else if (value instanceof String) {
            result = Boolean.parseBoolean((String) value);
        }
        return result;
    }

    protected String readString(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, name);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, name);
        return result.trim();
    }
}
