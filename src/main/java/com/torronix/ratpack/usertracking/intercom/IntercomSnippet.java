package com.torronix.ratpack.usertracking.intercom;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.ratpack.encoding.Encoders;
import com.torronix.ratpack.template.RockerContent2;

/**
 * The Intercom messenger snippet for the configured app id.
 */
@Singleton
public final class IntercomSnippet {

    /**
     * Computed once at construction; EMPTY when the feature is disabled.
     */
    public final RockerContent2 snippet;

    @Inject
    IntercomSnippet(IntercomFeature intercomFeature) {
        this.snippet = intercomFeature.isEnabled() ? RockerContent2.fromString(buildSnippet(intercomFeature.conf())) : RockerContent2.EMPTY;
    }

    private static String buildSnippet(IntercomFeature.Config config) {
        // The app id goes through Encoders.toJson. The widget script is loaded after window load,
        // falling back to attachEvent; a page that already has Intercom only updates it.
        return "<script type=\"text/javascript\">\n" +
            "window.intercomSettings = {app_id: " + Encoders.toJson(config.getAppId()) + "};\n" +
            "(function(){var w=window;var ic=w.Intercom;if(typeof ic===\"function\"){ic('reattach_activator');ic('update',w.intercomSettings);}" +
            "else{var d=document;var i=function(){i.c(arguments);};i.q=[];i.c=function(args){i.q.push(args);};w.Intercom=i;\n" +
            "var l=function(){var s=d.createElement('script');s.type='text/javascript';s.async=true;" +
            "s.src='https://widget.intercom.io/widget/' + w.intercomSettings.app_id;" +
            "var x=d.getElementsByTagName('script')[0];x.parentNode.insertBefore(s,x);};\n" +
            "if(w.attachEvent){w.attachEvent('onload',l);}else{w.addEventListener('load',l,false);}}})();\n" +
            "</script>";
    }
}
