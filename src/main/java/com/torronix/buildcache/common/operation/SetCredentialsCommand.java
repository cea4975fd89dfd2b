/*
 * Collects credential form fields as flat indexed keys such as username[0] and level[0].
 * getCacheCredentials assembles them into CacheCredentials on each call, and validation reaches
 * that result as well.
 */
package com.torronix.buildcache.common.operation;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torronix.annotations.Internal;
import com.torronix.ratpack.validation.ValidationGroupSequence;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.groups.ConvertGroup;

@Internal
public final class SetCredentialsCommand {

    public AccessLevel anonymousLevel;

    /**
     * Holds every property the JSON binding does not map to a field, keyed by its raw name.
     */
    private Map<String, String> credentialEntries = Maps.newHashMap();

    @JsonAnySetter
    public void put(String key, String value) {
        credentialEntries.put(key, value);
    }

    /**
     * Rebuilt on every call. Validation cascades into the result under ValidationGroupSequence, so
     * the users list and each user are checked.
     */
    @JsonIgnore
    @Valid
    @ConvertGroup(to = ValidationGroupSequence.class)
    public CacheCredentials getCacheCredentials() {
        return new CacheCredentials(anonymousLevel, buildUsers());
    }

    // Reads indexed user fields until an index has none of them.
    private List<CacheUser> buildUsers() {
        List<CacheUser> ret = Lists.newArrayList();
        int i = 0;
        while (true) {
            String username = credentialEntries.get("username[" + i + "]");
            String password = credentialEntries.get("password[" + i + "]");
            String levelString = credentialEntries.get("level[" + i + "]");
            String note = credentialEntries.get("note[" + i + "]");

            // Stops at the first index with no fields, so if only indexes 0 and 2 have entries,
            // index 2 is never read.
            if (username == null && password == null && levelString == null && note == null) {
                break;
            }

            // valueOf is case-sensitive: READ or READWRITE parse, while any other text throws
            // IllegalArgumentException.
            AccessLevel level = levelString == null ? null : AccessLevel.valueOf(levelString);

            ret.add(new CacheUser(username, password, level, note));
            i++;
        }
        return ret;
    }

}
