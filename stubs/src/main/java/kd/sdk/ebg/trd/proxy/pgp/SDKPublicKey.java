/*
 * Stand-in for the gateway platform (host): holds a Bouncy Castle PGPPublicKey.
 */
package kd.sdk.ebg.trd.proxy.pgp;

import org.bouncycastle.openpgp.PGPPublicKey;

public class SDKPublicKey {

    private final PGPPublicKey publicKey;

    public SDKPublicKey(PGPPublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public PGPPublicKey getPublicKey() {
        return publicKey;
    }
}
