/*
 * Builds the HTML script block once per singleton. The block sets the Pardot account and campaign
 * ids and loads pd.js after the window load event. When the tracking feature is disabled, the
 * content is RockerContent2.EMPTY instead.
 */
package com.torronix.ratpack.usertracking.pardot;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.ratpack.encoding.Encoders;
import com.torronix.ratpack.template.RockerContent2;

@Singleton
public final class PardotTrackingScript {

    public final RockerContent2 trackingSnippet;

    @Inject
    PardotTrackingScript(PardotTrackingFeature pardotTrackingFeature, PardotConfig pardotConfig) {
        // The snippet is built only on the enabled branch, so buildSnippet never runs with missing
        // ids.
        this.trackingSnippet = (pardotTrackingFeature.isEnabled() ? RockerContent2.fromString(buildSnippet(pardotConfig)) : RockerContent2.EMPTY);
    }

    /**
     * The ids go through Encoders.toJson before being concatenated into the script; everything
     * else is a fixed string.
     */
    private static String buildSnippet(PardotConfig pardotConfig) {
        return "<script type=\"text/javascript\">\n" +
            "piAId = " + Encoders.toJson(pardotConfig.trackingAccountId) + ";\n" +
            "piCId = " + Encoders.toJson(pardotConfig.trackingCampaignId) + ";\n" +
            "\n" +
            "(function() {\n" +
            "\tfunction async_load(){\n" +
            "\t\tvar s = document.createElement('script'); s.type = 'text/javascript';\n" +
            "\t\ts.src = ('https:' == document.location.protocol ? 'https://pi' : 'http://cdn') + '.pardot.com/pd.js';\n" +
            "\t\tvar c = document.getElementsByTagName('script')[0]; c.parentNode.insertBefore(s, c);\n" +
            "\t}\n" +
            "\tif(window.attachEvent) { window.attachEvent('onload', async_load); }\n" +
            "\telse { window.addEventListener('load', async_load, false); }\n" +
            "})();\n" +
            "</script>";
    }
}
