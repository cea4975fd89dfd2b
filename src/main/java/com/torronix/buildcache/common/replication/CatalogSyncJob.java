/*
 * Runs the catalog manager's sync operation on every poll of a PollingService, at the interval set
 * by catalogSyncFrequency.
 */
package com.torronix.buildcache.common.replication;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.ratpack.util.Lifecycle.PollingService;

import ratpack.exec.ExecController;

@Singleton
final class CatalogSyncJob extends PollingService {

    private final CatalogManager catalogManager;

    @Inject
    CatalogSyncJob(ExecController execController,
                   Node2NodeReplicationConfig config,
                   CatalogManager catalogManager) {
        super(execController, config.catalogSyncFrequency);
        this.catalogManager = catalogManager;
    }

    @Override
    protected void poll() throws Exception {
        // then() with no arguments subscribes, which starts the operation; nothing is done with
        // its outcome here.
        catalogManager.getSyncOperation().then();
    }
}
