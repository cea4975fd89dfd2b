/*
 * Declares a config feature whose settings are the nested Config, which Jackson builds from the
 * appId and gePublicLicenseId properties.
 */
package com.torronix.ratpack.usertracking.intercom;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;
import com.torronix.ratpack.feature.ConfigFeature;

@ConfigMarker
public interface IntercomFeature extends ConfigFeature<IntercomFeature.Config> {

    @ConfigMarker
    @Internal
    final class Config {
        private final String appId;
        private final String gePublicLicenseId;

        public Config(@JsonProperty("appId") String appId,
                      @JsonProperty("gePublicLicenseId") String gePublicLicenseId) {
            this.appId = appId;
            this.gePublicLicenseId = gePublicLicenseId;
        }

        public String getAppId() {
            return appId;
        }

        /**
         * Package-private, unlike getAppId, so only classes in this package can read this value.
         */
        String getGePublicLicenseId() {
            return gePublicLicenseId;
        }
    }

}
