/*
 * Asynchronous persistence contract that loads, loads defaults for, and saves a whole NodeConfig.
 */
package com.torronix.buildcache.node.config;

import ratpack.exec.Operation;
import ratpack.exec.Promise;

public interface ConfigStore {

    Promise<NodeConfig> load();

    Promise<NodeConfig> loadDefaults();

    Operation save(NodeConfig config);

}
