/*
 * Holds a user profile as one map of named slots (twenty text, ten float and ten integer, plus the
 * user id and update time) and turns it into a JSON object for the tracker. The public setters
 * write each slot straight into that map, and the typed getters read it back through TrackerUtils
 * casts. The package-private constructor fills the same map from a JSON string. Tracker stamps the
 * user id and update time through the package-private setters just before it calls toJson and
 * queues the result as an event.
 */
package games.my.mrgs.tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MRGSTrackerUserProfile {
    /**
     * User's profile optional parameters (String, Float or Integer).
     */
    private static final String PARAM_PROFILE_STRING_1 = "profileString_1";
    /**
     * String slot keys run from profileString_1 to profileString_20. Each key string is the exact
     * name written into the JSON that is sent, so renaming one changes the payload.
     */
    private static final String PARAM_PROFILE_STRING_2 = "profileString_2";
    private static final String PARAM_PROFILE_STRING_3 = "profileString_3";
    private static final String PARAM_PROFILE_STRING_4 = "profileString_4";
    private static final String PARAM_PROFILE_STRING_5 = "profileString_5";
    private static final String PARAM_PROFILE_STRING_6 = "profileString_6";
    private static final String PARAM_PROFILE_STRING_7 = "profileString_7";
    private static final String PARAM_PROFILE_STRING_8 = "profileString_8";
    private static final String PARAM_PROFILE_STRING_9 = "profileString_9";
    private static final String PARAM_PROFILE_STRING_10 = "profileString_10";
    private static final String PARAM_PROFILE_STRING_11 = "profileString_11";
    private static final String PARAM_PROFILE_STRING_12 = "profileString_12";
    private static final String PARAM_PROFILE_STRING_13 = "profileString_13";
    private static final String PARAM_PROFILE_STRING_14 = "profileString_14";
    private static final String PARAM_PROFILE_STRING_15 = "profileString_15";
    private static final String PARAM_PROFILE_STRING_16 = "profileString_16";
    private static final String PARAM_PROFILE_STRING_17 = "profileString_17";
    private static final String PARAM_PROFILE_STRING_18 = "profileString_18";
    private static final String PARAM_PROFILE_STRING_19 = "profileString_19";
    private static final String PARAM_PROFILE_STRING_20 = "profileString_20";
    /**
     * Float slot keys run from profileFloat_1 to profileFloat_10. The getters below read them back
     * only as Float.
     */
    private static final String PARAM_PROFILE_FLOAT_1 = "profileFloat_1";
    private static final String PARAM_PROFILE_FLOAT_2 = "profileFloat_2";
    private static final String PARAM_PROFILE_FLOAT_3 = "profileFloat_3";
    private static final String PARAM_PROFILE_FLOAT_4 = "profileFloat_4";
    private static final String PARAM_PROFILE_FLOAT_5 = "profileFloat_5";
    private static final String PARAM_PROFILE_FLOAT_6 = "profileFloat_6";
    private static final String PARAM_PROFILE_FLOAT_7 = "profileFloat_7";
    private static final String PARAM_PROFILE_FLOAT_8 = "profileFloat_8";
    private static final String PARAM_PROFILE_FLOAT_9 = "profileFloat_9";
    private static final String PARAM_PROFILE_FLOAT_10 = "profileFloat_10";
    /**
     * Integer slot keys run from profileInt_1 to profileInt_10. A value stored here under another
     * numeric type, such as Long, reads back as null.
     */
    private static final String PARAM_PROFILE_INT_1 = "profileInt_1";
    private static final String PARAM_PROFILE_INT_2 = "profileInt_2";
    private static final String PARAM_PROFILE_INT_3 = "profileInt_3";
    private static final String PARAM_PROFILE_INT_4 = "profileInt_4";
    private static final String PARAM_PROFILE_INT_5 = "profileInt_5";
    private static final String PARAM_PROFILE_INT_6 = "profileInt_6";
    private static final String PARAM_PROFILE_INT_7 = "profileInt_7";
    private static final String PARAM_PROFILE_INT_8 = "profileInt_8";
    private static final String PARAM_PROFILE_INT_9 = "profileInt_9";
    private static final String PARAM_PROFILE_INT_10 = "profileInt_10";
    /**
     * User update time
     */
    private static final String PARAM_PROFILE_UPDATE_TIME = "updateTime";
    /**
     * User Identifier
     */
    private static final String PARAM_PROFILE_USER_ID = "userId";

    /**
     * Single store for every slot and the two stamped keys. Because it is a HashMap, key order in
     * the toJson output is not fixed, and a setter called with null keeps the key mapped to null.
     */
    private final Map<String, Object> params= new HashMap<>();

    /**
     * Creates an empty profile. Every getter returns null until a setter fills its slot.
     */
    @SuppressWarnings("unused")
    public MRGSTrackerUserProfile() {}

    /**
     * Copies each top-level key of a JSON object string into the map, whatever its name or type. A
     * null or empty string, or one that fails to parse, leaves the profile empty. Values keep the
     * type the JSON parser gave them, so a getter returns null when that type differs from the one
     * it casts to.
     */
    @SuppressWarnings("unused")
    MRGSTrackerUserProfile(String params) {
        TrackerUtils.optParams(this.params, params);
    }

    /**
     * Each float getter returns the stored value if it is a Float. It returns null if the slot is
     * empty, was set to null, or holds another type, because TrackerUtils swallows the
     * ClassCastException.
     */
    @SuppressWarnings("unused")
    public Float getProfileFloat1() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_1);
    }

    @SuppressWarnings("unused")
    public Float getProfileFloat10() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_10);
    }

    @SuppressWarnings("unused")
    public Float getProfileFloat2() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_2);
    }

    @SuppressWarnings("unused")
    public Float getProfileFloat3() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_3);
    }

    @SuppressWarnings("unused")
    public Float getProfileFloat4() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_4);
    }

    @SuppressWarnings("unused")
    public Float getProfileFloat5() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_5);
    }

    @SuppressWarnings("unused")
    public Float getProfileFloat6() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_6);
    }

    @SuppressWarnings("unused")
    public Float getProfileFloat7() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_7);
    }

    @SuppressWarnings("unused")
    public Float getProfileFloat8() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_8);
    }

    @SuppressWarnings("unused")
    public Float getProfileFloat9() {
        return TrackerUtils.getFloat(params, PARAM_PROFILE_FLOAT_9);
    }

    /**
     * Integer getters follow the same rule. For example, after setProfileInt1(5) this returns 5,
     * while a Long 5 stored under this key comes back as null.
     */
    @SuppressWarnings("unused")
    public Integer getProfileInt1() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_1);
    }

    @SuppressWarnings("unused")
    public Integer getProfileInt10() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_10);
    }

    @SuppressWarnings("unused")
    public Integer getProfileInt2() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_2);
    }

    @SuppressWarnings("unused")
    public Integer getProfileInt3() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_3);
    }

    @SuppressWarnings("unused")
    public Integer getProfileInt4() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_4);
    }

    @SuppressWarnings("unused")
    public Integer getProfileInt5() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_5);
    }

    @SuppressWarnings("unused")
    public Integer getProfileInt6() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_6);
    }

    @SuppressWarnings("unused")
    public Integer getProfileInt7() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_7);
    }

    @SuppressWarnings("unused")
    public Integer getProfileInt8() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_8);
    }

    @SuppressWarnings("unused")
    public Integer getProfileInt9() {
        return TrackerUtils.getInt(params, PARAM_PROFILE_INT_9);
    }

    /**
     * String getters cast the same way. A number stored under a string key, such as Integer 42,
     * yields null rather than the text 42.
     */
    @SuppressWarnings("unused")
    public String getProfileString1() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_1);
    }

    @SuppressWarnings("unused")
    public String getProfileString10() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_10);
    }

    @SuppressWarnings("unused")
    public String getProfileString11() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_11);
    }

    @SuppressWarnings("unused")
    public String getProfileString12() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_12);
    }

    @SuppressWarnings("unused")
    public String getProfileString13() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_13);
    }

    @SuppressWarnings("unused")
    public String getProfileString14() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_14);
    }

    @SuppressWarnings("unused")
    public String getProfileString15() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_15);
    }

    @SuppressWarnings("unused")
    public String getProfileString16() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_16);
    }

    @SuppressWarnings("unused")
    public String getProfileString17() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_17);
    }

    @SuppressWarnings("unused")
    public String getProfileString18() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_18);
    }

    @SuppressWarnings("unused")
    public String getProfileString19() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_19);
    }

    @SuppressWarnings("unused")
    public String getProfileString2() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_2);
    }

    @SuppressWarnings("unused")
    public String getProfileString20() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_20);
    }

    @SuppressWarnings("unused")
    public String getProfileString3() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_3);
    }

    @SuppressWarnings("unused")
    public String getProfileString4() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_4);
    }

    @SuppressWarnings("unused")
    public String getProfileString5() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_5);
    }

    @SuppressWarnings("unused")
    public String getProfileString6() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_6);
    }

    @SuppressWarnings("unused")
    public String getProfileString7() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_7);
    }

    @SuppressWarnings("unused")
    public String getProfileString8() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_8);
    }

    @SuppressWarnings("unused")
    public String getProfileString9() {
        return TrackerUtils.getString(params, PARAM_PROFILE_STRING_9);
    }

    /**
     * Each setter overwrites its slot with no validation. Passing null keeps the key in the map
     * with a null value, which toJson then leaves out, so null clears a slot from the payload.
     */
    @SuppressWarnings("unused")
    public void setProfileFloat1(Float value) {
        this.params.put(PARAM_PROFILE_FLOAT_1, value);
    }

    @SuppressWarnings("unused")
    public void setProfileFloat10(Float value) {
        this.params.put(PARAM_PROFILE_FLOAT_10, value);
    }

    @SuppressWarnings("unused")
    public void setProfileFloat2(Float value) {
        this.params.put(PARAM_PROFILE_FLOAT_2, value);
    }

    @SuppressWarnings("unused")
    public void setProfileFloat3(Float value) {
        this.params.put(PARAM_PROFILE_FLOAT_3, value);
    }

    @SuppressWarnings("unused")
    public void setProfileFloat4(Float value) {
        this.params.put(PARAM_PROFILE_FLOAT_4, value);
    }

    @SuppressWarnings("unused")
    public void setProfileFloat5(Float value) {
        this.params.put(PARAM_PROFILE_FLOAT_5, value);
    }

    @SuppressWarnings("unused")
    public void setProfileFloat6(Float value) {
        this.params.put(PARAM_PROFILE_FLOAT_6, value);
    }

    @SuppressWarnings("unused")
    public void setProfileFloat7(Float value) {
        this.params.put(PARAM_PROFILE_FLOAT_7, value);
    }

    @SuppressWarnings("unused")
    public void setProfileFloat8(Float value) {
        this.params.put(PARAM_PROFILE_FLOAT_8, value);
    }

    @SuppressWarnings("unused")
    public void setProfileFloat9(Float value) {
        this.params.put(PARAM_PROFILE_FLOAT_9, value);
    }

    /**
     * Integer setters store the boxed value as given, and it is sent as a JSON number.
     */
    @SuppressWarnings("unused")
    public void setProfileInt1(Integer value) {
        this.params.put(PARAM_PROFILE_INT_1, value);
    }

    @SuppressWarnings("unused")
    public void setProfileInt10(Integer value) {
        this.params.put(PARAM_PROFILE_INT_10, value);
    }

    @SuppressWarnings("unused")
    public void setProfileInt2(Integer value) {
        this.params.put(PARAM_PROFILE_INT_2, value);
    }

    @SuppressWarnings("unused")
    public void setProfileInt3(Integer value) {
        this.params.put(PARAM_PROFILE_INT_3, value);
    }

    @SuppressWarnings("unused")
    public void setProfileInt4(Integer value) {
        this.params.put(PARAM_PROFILE_INT_4, value);
    }

    @SuppressWarnings("unused")
    public void setProfileInt5(Integer value) {
        this.params.put(PARAM_PROFILE_INT_5, value);
    }

    @SuppressWarnings("unused")
    public void setProfileInt6(Integer value) {
        this.params.put(PARAM_PROFILE_INT_6, value);
    }

    @SuppressWarnings("unused")
    public void setProfileInt7(Integer value) {
        this.params.put(PARAM_PROFILE_INT_7, value);
    }

    @SuppressWarnings("unused")
    public void setProfileInt8(Integer value) {
        this.params.put(PARAM_PROFILE_INT_8, value);
    }

    @SuppressWarnings("unused")
    public void setProfileInt9(Integer value) {
        this.params.put(PARAM_PROFILE_INT_9, value);
    }

    /**
     * String setters accept any text, including empty strings. Unlike null, an empty string is
     * kept and sent as an empty JSON string.
     */
    @SuppressWarnings("unused")
    public void setProfileString1(String value) {
        this.params.put(PARAM_PROFILE_STRING_1, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString10(String value) {
        this.params.put(PARAM_PROFILE_STRING_10, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString11(String value) {
        this.params.put(PARAM_PROFILE_STRING_11, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString12(String value) {
        this.params.put(PARAM_PROFILE_STRING_12, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString13(String value) {
        this.params.put(PARAM_PROFILE_STRING_13, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString14(String value) {
        this.params.put(PARAM_PROFILE_STRING_14, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString15(String value) {
        this.params.put(PARAM_PROFILE_STRING_15, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString16(String value) {
        this.params.put(PARAM_PROFILE_STRING_16, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString17(String value) {
        this.params.put(PARAM_PROFILE_STRING_17, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString18(String value) {
        this.params.put(PARAM_PROFILE_STRING_18, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString19(String value) {
        this.params.put(PARAM_PROFILE_STRING_19, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString2(String value) {
        this.params.put(PARAM_PROFILE_STRING_2, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString20(String value) {
        this.params.put(PARAM_PROFILE_STRING_20, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString3(String value) {
        this.params.put(PARAM_PROFILE_STRING_3, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString4(String value) {
        this.params.put(PARAM_PROFILE_STRING_4, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString5(String value) {
        this.params.put(PARAM_PROFILE_STRING_5, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString6(String value) {
        this.params.put(PARAM_PROFILE_STRING_6, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString7(String value) {
        this.params.put(PARAM_PROFILE_STRING_7, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString8(String value) {
        this.params.put(PARAM_PROFILE_STRING_8, value);
    }

    @SuppressWarnings("unused")
    public void setProfileString9(String value) {
        this.params.put(PARAM_PROFILE_STRING_9, value);
    }

    /**
     * Package-private so that Tracker sets it from its clock. The int is boxed to a non-null
     * Integer, so optParam always stores it and each call replaces the earlier time.
     */
    @SuppressWarnings("unused")
    void setUpdateTime(int updateTime) {
        TrackerUtils.optParam(this.params, PARAM_PROFILE_UPDATE_TIME, updateTime);
    }

    /**
     * Set by Tracker from the current user. Unlike the public setters, a null id is ignored by
     * optParam and any earlier id stays in place.
     */
    @SuppressWarnings("unused")
    void setUserId(String userId) {
        TrackerUtils.optParam(this.params, PARAM_PROFILE_USER_ID, userId);
    }

    /**
     * Builds a fresh JSONObject on each call from the map's current entries. Setter calls made
     * later are not reflected in objects already returned.
     */
    @SuppressWarnings("unused")
    public JSONObject toJson() throws JSONException {
        final JSONObject object = new JSONObject();

        for (final Map.Entry<String, Object> entry : this.params.entrySet()) {
            // putOpt skips entries whose value is null. It throws JSONException for a Float set to
            // NaN or infinity, which aborts the whole conversion.
            object.putOpt(entry.getKey(), entry.getValue());
        }

        return object;
    }

    @Override
    public String toString() {
        // Fallback text returned when toJson throws, for example when a float slot holds NaN.
        String string = "MRGSTrackerUserProfile{}";

        try {
            // Indents the JSON by two spaces. The JSON's opening brace follows the class name
            // directly, so the text reads MRGSTrackerUserProfile{ ... }.
            string = "MRGSTrackerUserProfile" + toJson().toString(2);
        } catch (JSONException ex) {
            // skip
        }

        return string;
    }
}
