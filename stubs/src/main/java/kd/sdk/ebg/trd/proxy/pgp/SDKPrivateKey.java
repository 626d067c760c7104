/*
 * Stand-in for the gateway platform (host): holds a Bouncy Castle PGPPrivateKey.
 */
package kd.sdk.ebg.trd.proxy.pgp;

import org.bouncycastle.openpgp.PGPPrivateKey;

public class SDKPrivateKey {

    private final PGPPrivateKey privateKey;

    public SDKPrivateKey(PGPPrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public PGPPrivateKey getPrivateKey() {
        return privateKey;
    }
}
