/*
 * Moves a node's settings from the separate v1 settings, v2 settings, registration and UI
 * credentials files into the single config file. It runs only when the config file is absent and
 * at least one of those files exists. The files are read one after another, combined into a
 * NodeConfig, saved through the given ConfigStore, and deleted only after that save completes, so
 * a failed save leaves them in place. A missing or unreadable file falls back to null, defaults or
 * empty credentials instead of failing.
 */
package com.torronix.buildcache.node.config.file;

import com.google.common.base.Charsets;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torronix.buildcache.common.operation.AccessLevel;
import com.torronix.buildcache.common.operation.CacheCredentials;
import com.torronix.buildcache.common.operation.CacheUser;
import com.torronix.buildcache.common.settings.NodeSettings;
import com.torronix.buildcache.common.settings.NodeSettingsV1;
import com.torronix.buildcache.node.config.ConfigStore;
import com.torronix.buildcache.node.config.NodeConfig;
import com.torronix.buildcache.node.home.NodeHome;
import com.torronix.buildcache.node.registration.NodeRegistrationSettings;
import com.torronix.buildcache.node.ui.BuildCacheNodeUiCredentials;
import com.torronix.ratpack.auth.PasswordCredentials;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Blocking;
import ratpack.exec.Operation;
import ratpack.exec.Promise;

@Singleton
final class ConfigMigrator {

    private static final Logger log = LoggerFactory.getLogger(ConfigMigrator.class);

    private final SmileFileLoader smileFileLoader;
    private final NodeHome layout;

    @Inject
    ConfigMigrator(SmileFileLoader smileFileLoader,
                   NodeHome layout) {
        this.smileFileLoader = smileFileLoader;
        this.layout = layout;
    }

    /**
     * Saves through the store passed in, which FileConfigStore passes as itself; returns a no-op
     * operation when nothing needs migrating.
     */
    Operation migrate(ConfigStore persistence) {
        Path v1Settings = layout.getSystemConfigV1();
        Path v2Settings = layout.getSystemConfigV2();
        Path registration = layout.getRegistrationFile();
        Path ui = layout.getCredentialsFile();

        if (needsMigration()) {
            log.info("Migrating settings to new format");
            // Each load yields null (the v2 settings: the defaults) when its file is missing or
            // unreadable, so any subset of legacy files can be migrated.
            return smileFileLoader.load(NodeRegistrationSettings.class, registration, () -> null)
                    .flatRight(r -> smileFileLoader.load(NodeSettingsV1.class, v1Settings, () -> null))
                    .flatRight(r -> smileFileLoader.load(NodeSettings.class, v2Settings, NodeSettings::defaults))
                    .flatRight(r -> readUiCredentials(ui))
                    .map(p -> {
                        // Each flatRight pairs the earlier result (left) with the new one (right),
                        // so p nests as (((registration, v1), v2), ui).
                        NodeRegistrationSettings r = p.left.left.left;
                        NodeSettingsV1 s1 = p.left.left.right;
                        NodeSettings s2 = p.left.right;
                        BuildCacheNodeUiCredentials uiSettings = p.right;
                        // v1 settings win: when the v1 file loaded, the v2 file's content is
                        // ignored even if it exists.
                        if (s1 != null) {
                            return buildConfigV1(r, s1, uiSettings);
                        } else {
                            return buildConfig(r, s2, uiSettings);
                        }
                    })
                    .nextOp(c -> saveConfig(persistence, c))
                    .nextOp(p -> Blocking.op(() -> {
                        Files.deleteIfExists(v1Settings);
                        Files.deleteIfExists(v2Settings);
                        Files.deleteIfExists(registration);
                        Files.deleteIfExists(ui);
                    }))
                    .operation();
        }
        return Operation.noop();
    }

    private Operation saveConfig(ConfigStore persistence, NodeConfig configuration) {
        return persistence.save(configuration);
    }

    private boolean needsMigration() {
        // An existing config file always wins, even with the other files still present, so they
        // are neither re-read nor deleted.
        if (Files.exists(layout.getConfigFile())) {
            return false;
        }
        return Files.exists(layout.getSystemConfigV1()) || Files.exists(layout.getSystemConfigV2()) || Files.exists(layout.getRegistrationFile()) || Files.exists(layout.getCredentialsFile());
    }

    /**
     * The file holds exactly two lines, username then password. A missing file, any other line
     * count (three lines, say) or a read error all give empty credentials; the last two are also
     * logged.
     */
    private Promise<BuildCacheNodeUiCredentials> readUiCredentials(Path ui) {
        return Blocking.get(() -> {
            if (!Files.exists(ui)) {
                return new BuildCacheNodeUiCredentials("", "");
            }
            try {
                List<String> lines = Files.readAllLines(ui, Charsets.UTF_8);
                if (lines.size() != 2) {
                    log.warn("Unexpected number of lines (" + lines.size() + ") in the ui credentials file.");
                    return new BuildCacheNodeUiCredentials("", "");
                }

                return new BuildCacheNodeUiCredentials(lines.get(0), lines.get(1));
            } catch (IOException e) {
                log.error("Unexpected error during ui credentials file reading.", e);
                return new BuildCacheNodeUiCredentials("", "");
            }
        });
    }

    private NodeConfig buildConfigV1(NodeRegistrationSettings registrationSettings, NodeSettingsV1 nodeSettings, BuildCacheNodeUiCredentials uiSettings) {
        return buildConfig(registrationSettings,
            convertSettings(nodeSettings),
            uiSettings
        );
    }

    private NodeConfig buildConfig(NodeRegistrationSettings registrationSettings, NodeSettings nodeSettings, BuildCacheNodeUiCredentials uiSettings) {
        return new NodeConfig(
                registrationSettings,
                nodeSettings,
                uiSettings
        );
    }

    /**
     * Example: primary and alternate both 'alice' give one user, 'alice' and 'bob' give two, and
     * two empty entries give open credentials. Every migrated user gets READWRITE and an empty
     * note.
     */
    private NodeSettings convertSettings(NodeSettingsV1 v1) {
        List<CacheUser> users = usersOf(v1);
        // primary and alternate credentials may name the same user; keep only the first
        if (users.size() == 2 && users.get(0).username.equals(users.get(1).username)) {
            users.remove(1);
        }
        CacheCredentials credentials = users.size() == 0
            ? CacheCredentials.open()
            : CacheCredentials.ofUsers(users);
        return new NodeSettings(v1.targetSize, v1.maxArtifactSize, credentials);
    }

    /**
     * Copied into an ArrayList because the Iterables views are lazy and would not support the
     * remove(1) in convertSettings.
     */
    private List<CacheUser> usersOf(NodeSettingsV1 v1) {
        return Lists.newArrayList(Iterables.transform(
                    passwordCredentials(v1),
                    p -> new CacheUser(p.getUsername(), p.getPassword(), AccessLevel.READWRITE, "")
                )
        );
    }

    /**
     * Primary comes first, so it is the one kept by the duplicate check. Both fields are
     * dereferenced and must be non-null; a null or empty PasswordCredentials is dropped.
     */
    private Iterable<PasswordCredentials> passwordCredentials(NodeSettingsV1 v1) {
        return Iterables.filter(
                Lists.newArrayList(v1.primary.toPasswordCredentials(), v1.alternate.toPasswordCredentials()),
                u -> u != null && !u.isEmpty()
        );
    }

}
