/*
 * Holds one shared descriptor for each endpoint a cache node exposes to its controller, each built
 * from basePath plus its own versioned path. The descriptor constructors are package-private, so
 * code outside this package reaches them only through these constants.
 */
package com.torronix.buildcache.rpc.controller2node;

public final class ControllerApi {
    /**
     * The path ControllerEndpoint roots every controller endpoint at.
     */
    public static final String basePath = "cache-node/controller-api";

    /**
     * basePath is declared above the descriptors and is a compile-time constant, so endpoint
     * constructors that read it during this class's static initialization see its value.
     */
    public static final SignInCallback_1 signInCallback = new SignInCallback_1();
    public static final InitiatePurge_1 initiatePurge = new InitiatePurge_1();
    /**
     * Snapshot versions one to four are all kept, each as a separate descriptor with its own path.
     */
    public static final StateSnapshot_1 stateSnapshot1 = new StateSnapshot_1();
    public static final StateSnapshot_2 stateSnapshot2 = new StateSnapshot_2();
    public static final StateSnapshot_3 stateSnapshot3 = new StateSnapshot_3();
    public static final StateSnapshot_4 stateSnapshot4 = new StateSnapshot_4();

    public static final SetSettings_1 setSettings1 = new SetSettings_1();
    public static final SetSettings_2 setSettings2 = new SetSettings_2();
    public static final SetNodeParent_1 setNodeParent1 = new SetNodeParent_1();
    public static final SetNodeParent_2 setNodeParent2 = new SetNodeParent_2();
    public static final SignOutNode_1 signOutNode = new SignOutNode_1();
    public static final HealthCheck_1 healthCheck = new HealthCheck_1();

    private ControllerApi() {
    }
}
