// Stand-in for the AppsFlyer SDK's link generator: builds the link text from its inputs, fetches nothing.
package com.appsflyer.share;

import android.content.Context;

import com.appsflyer.CreateOneLinkHttpTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class LinkGenerator {

    private static final String DEFAULT_DOMAIN = "app.onelink.me";

    private final String mediaSource;
    private final String oneLinkId;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private String brandDomain;
    private String baseDeeplink;

    LinkGenerator(String mediaSource, String oneLinkId) {
        this.mediaSource = mediaSource;
        this.oneLinkId = oneLinkId;
    }

    public LinkGenerator addParameter(String name, String value) {
        parameters.put(name, value);
        return this;
    }

    public LinkGenerator addParameters(Map<String, String> params) {
        if (params != null) {
            parameters.putAll(params);
        }
        return this;
    }

    public LinkGenerator setBaseDeeplink(String baseDeeplink) {
        this.baseDeeplink = baseDeeplink;
        return this;
    }

    public LinkGenerator setBrandDomain(String brandDomain) {
        this.brandDomain = brandDomain;
        return this;
    }

    public LinkGenerator setCampaign(String campaign) {
        return field("c", campaign);
    }

    public LinkGenerator setChannel(String channel) {
        return field("af_channel", channel);
    }

    public LinkGenerator setDeeplinkPath(String deeplinkPath) {
        return field("af_dp", deeplinkPath);
    }

    public LinkGenerator setReferrerCustomerId(String customerId) {
        return field("af_referrer_customer_id", customerId);
    }

    public LinkGenerator setReferrerImageURL(String imageUrl) {
        return field("af_referrer_image_url", imageUrl);
    }

    public LinkGenerator setReferrerName(String name) {
        return field("af_referrer_name", name);
    }

    public LinkGenerator setReferrerUID(String uid) {
        return field("af_referrer_uid", uid);
    }

    /**
     * https://{brand domain or default}/{OneLink id}?pid=...&amp;{fields}&amp;{parameters}; a base
     * deeplink, when set, replaces the scheme and host part. Null values are left out.
     */
    public String generateLink() {
        StringBuilder link = new StringBuilder();
        if (baseDeeplink != null) {
            link.append(baseDeeplink);
        } else {
            link.append("https://").append(brandDomain != null ? brandDomain : DEFAULT_DOMAIN).append('/')
                    .append(oneLinkId != null ? oneLinkId : "");
        }
        link.append("?pid=").append(encode(mediaSource));
        Map<String, String> all = new LinkedHashMap<>(fields);
        all.putAll(parameters);
        for (Map.Entry<String, String> e : all.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                link.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            }
        }
        return link.toString();
    }

    /**
     * Nothing is sent: the listener gets the same link as generateLink(), at once.
     */
    public void generateLink(Context context, CreateOneLinkHttpTask.ResponseListener listener) {
        listener.onResponse(generateLink());
    }

    private LinkGenerator field(String key, String value) {
        fields.put(key, value);
        return this;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
