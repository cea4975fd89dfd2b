/*
 * Converts between YAML config text and the NodeConfig application model in both directions.
 * Parsing reads the text into a tree, requires a mapping with an integer version equal to
 * NodeConfigurationFileModel.VERSION_NUM, checks it against a JSON schema generated from that file
 * model, binds it, maps it to NodeConfig and runs the Validator on the result. Serializing does
 * the same steps in reverse before writing YAML. Content problems surface as ConfigListException,
 * while binding and mapping failures surface as ConfigMessageException with their cause.
 */
package com.torronix.buildcache.node.config.file;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.snakeyaml.error.Mark;
import com.fasterxml.jackson.dataformat.yaml.snakeyaml.error.MarkedYAMLException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torronix.buildcache.common.operation.CacheCredentials;
import com.torronix.buildcache.common.operation.CacheUser;
import com.torronix.buildcache.common.settings.NodeSettings;
import com.torronix.buildcache.node.config.NodeConfig;
import com.torronix.buildcache.node.config.file.errors.ConfigException;
import com.torronix.buildcache.node.config.file.errors.ConfigListException;
import com.torronix.buildcache.node.config.file.errors.ConfigMessageException;
import com.torronix.buildcache.node.config.file.model.NodeConfigurationFileModel;
import com.torronix.buildcache.node.registration.NodeRegistrationSettings;
import com.torronix.buildcache.node.ui.BuildCacheNodeUiCredentials;
import com.torronix.ratpack.util.collection.CollectionUtil;
import com.torronix.ratpack.validation.Validator;
import com.networknt.schema.ValidationMessage;

import java.io.IOException;
import java.net.URI;
import java.util.Set;

final class ConfigFileParser {
    /**
     * Kept per parser instance and shared by parse and serialize; each call still builds its own
     * ObjectMapper.
     */
    private final SchemaValidator schemaValidator = new SchemaValidator();
    private final Validator validator = new Validator();

    /**
     * Returns a validated NodeConfig or throws ConfigException. Null or empty text fails the
     * preconditions with NullPointerException or IllegalArgumentException instead, so callers must
     * treat an empty file themselves.
     */
    NodeConfig parse(String text) throws ConfigException {
        Preconditions.checkNotNull(text, "text must not be null");
        Preconditions.checkArgument(!text.isEmpty(), "text must not be empty");

        ObjectMapper mapper = newMapper();
        JsonNode jsonNode = readTree(text, mapper);

        // A top-level scalar or list, such as text that is only 'hello', does not parse to an
        // object node and is rejected here.
        if (!(jsonNode instanceof ObjectNode)) {
            throw invalidContentError("The content is not a YAML mapping (i.e. dictionary/hash).");
        }
        ObjectNode objectNode = (ObjectNode) jsonNode;
        JsonNode versionNode = objectNode.get("version");
        if (versionNode == null) {
            throw invalidContentError("The format version is missing; please add 'version: 1' to the top of the file.");
        }
        // Only an integer node passes: 'version: "1"' is a text node and 'version: 1.0' a
        // floating-point node, so both fail here even though asInt would read each of them as 1.
        if (!versionNode.isInt()) {
            throw invalidContentError("The 'version' value " + versionNode + " is invalid; expected the integer 1.");
        }

        int version = versionNode.asInt();
        if (version != NodeConfigurationFileModel.VERSION_NUM) {
            throw invalidContentError("The 'version' value " + version + " is invalid; " +
                    "value must be 1.");
        }

        // Runs before binding because the mapper ignores unknown keys, so binding alone would not
        // report them; failures become one message per property.
        final Set<ValidationMessage> validationMessages = schemaValidator.validate(objectNode, NodeConfigurationFileModel.class);
        if (!validationMessages.isEmpty()) {
            throw ValidationErrors.toException(validationMessages);
        }

        final NodeConfigurationFileModel fileModel;
        try {
            fileModel = mapper.convertValue(objectNode, NodeConfigurationFileModel.class);
        } catch (Exception e) {
            throw parseError("Failed to bind config file content to model", e);
        }
        // Mapping failures are wrapped here too: a serverAddress containing a space makes
        // URI.create throw IllegalArgumentException, and an exception from the Validator ends up
        // the same way.
        try {
            NodeConfig appModel = toAppModel(fileModel);
            validator.validate(appModel);
            return appModel;
        } catch (Exception e) {
            throw parseError("Failed to bind config file model to application model", e);
        }
    }

    private ConfigListException invalidContentError(String s) {
        return new ConfigListException(s);
    }

    private ConfigMessageException parseError(String s, Exception e) {
        return new ConfigMessageException(s, e);
    }

    private JsonNode readTree(String text, ObjectMapper mapper) {
        try {
            return mapper.readTree(text);
        }  catch (MarkedYAMLException e) {
            Mark problemMark = e.getProblemMark();
            throw new ConfigListException(String.format("The content is not valid YAML: %1$s @ line %2$s, column %3$s.",
                    e.getProblem(),
                    problemMark.getLine() + 1, problemMark.getColumn() + 1));
        } catch (IOException e) {
            throw parseError("Failed to parse config file content", e);
        }
    }

    /**
     * Validates the app model, maps it to the file model, checks that against the same schema and
     * returns YAML. Every failure, including the schema check's own IllegalStateException, is
     * rethrown as an IllegalStateException wrapping the original.
     */
    String serialize(NodeConfig appModel) {
        ObjectMapper mapper = newMapper();
        try {
            validator.validate(appModel);
            NodeConfigurationFileModel fileModel = toFileModel(appModel);
            ObjectNode objectNode = mapper.convertValue(fileModel, ObjectNode.class);
            Set<ValidationMessage> validationMessages = schemaValidator.validate(objectNode, NodeConfigurationFileModel.class);
            if (!validationMessages.isEmpty()) {
                throw new IllegalStateException("Failed to validate file model: " + CollectionUtil.transform(validationMessages, ValidationMessage::getMessage));
            }
            // NON_NULL inclusion leaves out null sections, such as no registration or empty UI
            // credentials.
            return mapper.writeValueAsString(objectNode);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to serialize app model", e);
        }
    }

    private static NodeConfig toAppModel(NodeConfigurationFileModel fileContent) {
        return new NodeConfig(
                registrationFromFile(fileContent.registration),
                settingsFromFile(fileContent.cache),
                uiCredentialsFromFile(fileContent.uiAccess)
        );
    }

    private static BuildCacheNodeUiCredentials uiCredentialsFromFile(NodeConfigurationFileModel.UiSettings uiAccess) {
        // An absent uiAccess section becomes empty username and password, the same shape
        // ConfigMigrator uses for missing UI credentials.
        if (uiAccess == null) {
            return new BuildCacheNodeUiCredentials("", "");
        }
        return new BuildCacheNodeUiCredentials(uiAccess.username, uiAccess.password);
    }

    private static NodeSettings settingsFromFile(NodeConfigurationFileModel.NodeSettings fileSettings) {
        // A missing cache section gives NodeSettings.defaults(); a cache section without
        // credentials gets CacheCredentials.open().
        if (fileSettings == null) {
            return NodeSettings.defaults();
        }
        final CacheCredentials credentials;
        if (fileSettings.credentials == null) {
            credentials = CacheCredentials.open();
        } else {
            credentials = new CacheCredentials(
                fileSettings.credentials.anonymousLevel,
                CollectionUtil.transform(
                    fileSettings.credentials.users,
                    c -> new CacheUser(c.getUsername(), c.getPassword(), c.getLevel(), c.getNote())
                )
            );
        }
        return new NodeSettings(
                fileSettings.targetSize,
                fileSettings.maxArtifactSize,
                credentials
        );
    }

    private static NodeConfigurationFileModel toFileModel(NodeConfig nodeConfiguration) {
        return new NodeConfigurationFileModel(
                registrationToFile(nodeConfiguration.registration),
                settingsToFile(nodeConfiguration.settings),
                uiSettingsToFile(nodeConfiguration.uiCredentials)
        );
    }

    private static NodeConfigurationFileModel.NodeRegistration registrationToFile(NodeRegistrationSettings registrationSettings) {
        // No registration gives no section, and NON_NULL inclusion then omits the key from the
        // written YAML.
        if (registrationSettings == null) {
            return null;
        }
        return new NodeConfigurationFileModel.NodeRegistration(
                registrationSettings.controllerAddress.toASCIIString(),
                registrationSettings.address.toASCIIString(),
                registrationSettings.key,
                registrationSettings.secret
        );
    }

    /**
     * Unlike the other section mappers there is no null check, so settings and its credentials
     * must be non-null. Users are copied into an ArrayList because Iterables.transform returns a
     * lazy view.
     */
    private static NodeConfigurationFileModel.NodeSettings settingsToFile(NodeSettings cacheSettings) {
        return new NodeConfigurationFileModel.NodeSettings(
            cacheSettings.targetSize,
            cacheSettings.maxArtifactSize,
            new NodeConfigurationFileModel.NodeSettings.NodeCacheCredentials(
                cacheSettings.credentials.anonymousLevel,
                Lists.newArrayList(
                    Iterables.transform(
                        cacheSettings.credentials.users,
                        u -> new NodeConfigurationFileModel.NodeSettings.NodeCacheCredentials.NodeCacheUser(u.username, u.password, u.level, u.note)
                    )
                )
            )
        );
    }

    private static NodeConfigurationFileModel.UiSettings uiSettingsToFile(BuildCacheNodeUiCredentials credentials) {
        // Null or empty credentials produce no uiAccess section, which uiCredentialsFromFile reads
        // back as empty credentials.
        if (credentials == null || credentials.isEmpty()) {
            return null;
        }
        return new NodeConfigurationFileModel.UiSettings(
            credentials.getUsername(),
            credentials.getPassword()
        );
    }

    private static NodeRegistrationSettings registrationFromFile(NodeConfigurationFileModel.NodeRegistration registration) {
        if (registration == null) {
            return null;
        }
        return new NodeRegistrationSettings(
                URI.create(registration.serverAddress),
                URI.create(registration.nodeAddress),
                registration.key,
                registration.secret
        );
    }

    /**
     * Unknown properties are ignored on read, leaving unrecognised keys to the schema check, and
     * null fields are dropped on write.
     */
    private static ObjectMapper newMapper() {
        return new ObjectMapper(new YAMLFactory())
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }
}
