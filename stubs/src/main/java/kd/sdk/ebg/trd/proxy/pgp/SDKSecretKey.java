/*
 * Stand-in for the gateway platform (host): holds a Bouncy Castle PGPSecretKey.
 */
package kd.sdk.ebg.trd.proxy.pgp;

import org.bouncycastle.openpgp.PGPSecretKey;

public class SDKSecretKey {

    private final PGPSecretKey secretKey;

    public SDKSecretKey(PGPSecretKey secretKey) {
        this.secretKey = secretKey;
    }

    public PGPSecretKey getSecretKey() {
        return secretKey;
    }
}
