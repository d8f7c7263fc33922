/*
 * Wraps the AppsFlyer SDK's LinkGenerator in a builder of the same shape. An instance is obtained
 * only through generateInviteUrl. Each setter forwards its value to the wrapped generator and
 * returns this, so a chain of calls builds up one link. The link is then produced either directly
 * by generateLink() or through a ResponseListener by the overload that takes a Context. The
 * listener interface shields callers from the SDK's own callback type.
 */
package games.my.mrgs.analytics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appsflyer.CreateOneLinkHttpTask;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;

import java.util.Map;

public final class MRGSAppsFlyerLinkGenerator {

    /**
     * Every builder call mutates this one generator, so all values set before generateLink apply
     * to the same link.
     */
    @NonNull
    private final LinkGenerator linkGenerator;

    /**
     * Private, so instances come only from generateInviteUrl.
     */
    private MRGSAppsFlyerLinkGenerator(@NonNull LinkGenerator linkGenerator) {
        this.linkGenerator = linkGenerator;
    }

    @NonNull
    public static MRGSAppsFlyerLinkGenerator generateInviteUrl(
            @NonNull Context context) {
        // ShareInviteHelper supplies the SDK generator for the given context; this wrapper holds
        // it for its whole life.
        return new MRGSAppsFlyerLinkGenerator(ShareInviteHelper.generateInviteUrl(context));
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator addParameter(@NonNull String paramName, @Nullable String paramValue) {
        linkGenerator.addParameter(paramName, paramValue);
        return this;
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator addParameters(@NonNull Map<String, String> params) {
        linkGenerator.addParameters(params);
        return this;
    }

    @NonNull
    public String generateLink() {
        // Returns the link as a value, unlike the overload below, which reports its outcome
        // through a listener.
        return linkGenerator.generateLink();
    }

    public void generateLink(@NonNull Context context, @NonNull final ResponseListener responseListener) {
        // Adapts the SDK's CreateOneLinkHttpTask.ResponseListener to this class's
        // ResponseListener; each callback forwards its string unchanged, so callers never touch
        // the SDK type.
        linkGenerator.generateLink(context, new CreateOneLinkHttpTask.ResponseListener() {
            @Override
            public void onResponse(String link) {
                responseListener.onResponse(link);
            }

            @Override
            public void onResponseError(String error) {
                responseListener.onResponseError(error);
            }
        });
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator setBaseDeeplink(@Nullable String baseDeeplink) {
        linkGenerator.setBaseDeeplink(baseDeeplink);
        return this;
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator setBrandDomain(@Nullable String brandDomain) {
        linkGenerator.setBrandDomain(brandDomain);
        return this;
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator setCampaign(@Nullable String campaign) {
        linkGenerator.setCampaign(campaign);
        return this;
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator setChannel(@Nullable String channel) {
        linkGenerator.setChannel(channel);
        return this;
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator setDeeplinkPath(@Nullable String deeplinkPath) {
        linkGenerator.setDeeplinkPath(deeplinkPath);
        return this;
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerCustomerId(@Nullable String customerId) {
        linkGenerator.setReferrerCustomerId(customerId);
        return this;
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerImageURL(@Nullable String imageUrl) {
        linkGenerator.setReferrerImageURL(imageUrl);
        return this;
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerName(@Nullable String name) {
        linkGenerator.setReferrerName(name);
        return this;
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerUID(@Nullable String uid) {
        linkGenerator.setReferrerUID(uid);
        return this;
    }

    /**
     * Receives the outcome of the listener-based generateLink: the link on success, or the SDK's
     * error text.
     */
    public interface ResponseListener {
        void onResponse(String link);

        void onResponseError(String error);
    }
}
