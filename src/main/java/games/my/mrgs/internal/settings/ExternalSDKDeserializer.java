/*
 * Turns an ExternalSDK XML element into a map from each child element's name to a JSONObject of
 * that child's attributes, with names and values trimmed. For example, <Foo key=" a "/> inside it
 * yields {"Foo": {"key": "a"}}. The parser must sit on the ExternalSDK start tag on entry and is
 * left on its end tag.
 */
package games.my.mrgs.internal.settings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ExternalSDKDeserializer extends XmlDeserializer<Map<String, JSONObject>> {

    private static final String CONFIG_TAG_EXTERNAL_SDK = "ExternalSDK";

    ExternalSDKDeserializer() { }

    public static ExternalSDKDeserializer newInstance() {
        return new ExternalSDKDeserializer();
    }

    @Override
    public Map<String, JSONObject> deserialize(XmlPullParser parser) throws IOException, XmlPullParserException, JSONException {

        Map<String, JSONObject> object = new HashMap<>();

        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG_EXTERNAL_SDK);
        // Stops at the first end tag, at any element named ExternalSDK, or at document end; a
        // repeated child name replaces the earlier entry.
        while (parser.next() != XmlPullParser.END_TAG && !CONFIG_TAG_EXTERNAL_SDK.equals(parser.getName()) && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                JSONObject modulesParams = readSDK(parser, parser.getName());
                // readSDK leaves the parser on the child's end tag, which has the same name as the
                // start tag, so the key equals sdkName.
                object.put(parser.getName(), modulesParams);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG_EXTERNAL_SDK);
        return object;
    }


    private JSONObject readSDK(XmlPullParser parser, String sdkName) throws XmlPullParserException, IOException, JSONException {

        JSONObject sdkUserInfo = null;

        if (parser != null) {
            sdkUserInfo = new JSONObject();

            parser.require(XmlPullParser.START_TAG, null, sdkName);
            int attributesCount = parser.getAttributeCount();
            for (int i = 0; i < attributesCount; i++) {
                String attributeName = parser.getAttributeName(i);
                String attributeValue = parser.getAttributeValue(i);
                sdkUserInfo.putOpt(attributeName.trim(), attributeValue.trim());
            }

            // Children must be empty elements, because a nested element makes the following
            // require throw.
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, sdkName);
        }
        return sdkUserInfo;
    }
}
