/*
 * Stand-in for the gateway platform (host): system settings.
 */
package kd.ebg.aqap.common.framework.properties;

public class SystemPropertyConfig {

    /**
     * The system property that turns the SFTP connection pools on.
     */
    public static final String SFTP_POOL_ENABLED = "ebg.sftp.pool.enabled";

    public static boolean isSftpPoolEnabled() {
        return Boolean.getBoolean(SFTP_POOL_ENABLED);
    }
}
