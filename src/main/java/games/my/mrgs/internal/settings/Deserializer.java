package games.my.mrgs.internal.settings;

import java.io.IOException;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public interface Deserializer<I, R> {
    R deserialize(I input) throws IOException, XmlPullParserException, JSONException;
}
