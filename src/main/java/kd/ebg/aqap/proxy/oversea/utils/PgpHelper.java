/*
 * OpenPGP on Bouncy Castle for the overseas bank files. Pay files are encrypted for the bank's
 * public key and signed with the customer's private key (encryptAndSign, armored output); bank
 * files are decrypted with the customer's secret key ring and passphrase (decryptStream, armored or
 * binary input). A file encrypted by encryptAndSign decrypts with decryptStream and the matching
 * keys.
 */
package kd.ebg.aqap.proxy.oversea.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;

import kd.sdk.ebg.trd.proxy.pgp.SDKPrivateKey;
import kd.sdk.ebg.trd.proxy.pgp.SDKPublicKey;
import kd.sdk.ebg.trd.proxy.pgp.SDKSecretKey;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SignatureSubpacketTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.util.io.Streams;

public class PgpHelper {

    private static final int BUFFER_SIZE = 1 << 16;

    private static final PgpHelper instance = new PgpHelper();

    private PgpHelper() {
    }

    public static PgpHelper getInstance() {
        return instance;
    }

    /**
     * The first signing key of an armored or binary secret key ring.
     */
    public SDKSecretKey readSecretKey(InputStream in) throws IOException, PGPException {
        PGPSecretKeyRingCollection keyRings = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(in), new BcKeyFingerprintCalculator());
        for (PGPSecretKeyRing keyRing : keyRings) {
            for (PGPSecretKey secretKey : keyRing) {
                if (secretKey.isSigningKey()) {
                    return new SDKSecretKey(secretKey);
                }
            }
        }
        throw new IllegalArgumentException("no signing key in the secret key ring");
    }

    /**
     * Unlocks the secret key with its passphrase.
     */
    public SDKPrivateKey findSecretKey(SDKSecretKey secretKey, char[] pass) throws PGPException {
        PGPPrivateKey privateKey = secretKey.getSecretKey().extractPrivateKey(
                new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(pass));
        return new SDKPrivateKey(privateKey);
    }

    /**
     * The encryption key of an armored or binary public key ring: the first key that the ring's
     * self-signatures flag for encryption, as gpg picks it, or, in a ring whose keys carry no key
     * flags, the first key whose algorithm can encrypt.
     */
    public SDKPublicKey readPublicKey(InputStream in) throws IOException, PGPException {
        PGPPublicKeyRingCollection keyRings = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(in), new BcKeyFingerprintCalculator());
        for (PGPPublicKeyRing keyRing : keyRings) {
            long primaryKeyID = keyRing.getPublicKey().getKeyID();
            boolean flagged = false;
            PGPPublicKey firstEncryptionKey = null;
            for (PGPPublicKey publicKey : keyRing) {
                int flags = keyFlags(publicKey, primaryKeyID);
                flagged |= flags >= 0;
                if (publicKey.isEncryptionKey()) {
                    if (flags >= 0 && (flags & (KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)) != 0) {
                        return new SDKPublicKey(publicKey);
                    }
                    if (firstEncryptionKey == null) {
                        firstEncryptionKey = publicKey;
                    }
                }
            }
            if (!flagged && firstEncryptionKey != null) {
                return new SDKPublicKey(firstEncryptionKey);
            }
        }
        throw new IllegalArgumentException("no encryption key in the public key ring");
    }

    /**
     * The key flags that the ring's primary key gives the key in its self-signatures, or -1 where
     * they give none.
     */
    private static int keyFlags(PGPPublicKey publicKey, long primaryKeyID) {
        int flags = -1;
        Iterator<PGPSignature> signatures = publicKey.getSignatures();
        while (signatures.hasNext()) {
            PGPSignature signature = signatures.next();
            if (signature.getKeyID() == primaryKeyID && signature.hasSubpackets()
                    && signature.getHashedSubPackets().hasSubpacket(SignatureSubpacketTags.KEY_FLAGS)) {
                flags = Math.max(flags, 0) | signature.getHashedSubPackets().getKeyFlags();
            }
        }
        return flags;
    }

    /**
     * Writes the input, signed with the private key, compressed and encrypted for the public key,
     * as armored OpenPGP to out. out itself is left open.
     */
    public void encryptAndSign(OutputStream out, InputStream in, SDKPublicKey publicKey, SDKPrivateKey privateKey)
            throws IOException, PGPException {
        PGPPrivateKey signingKey = privateKey.getPrivateKey();
        ArmoredOutputStream armoredOut = new ArmoredOutputStream(out);
        PGPEncryptedDataGenerator encryptedDataGenerator = new PGPEncryptedDataGenerator(
                new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
                        .setWithIntegrityPacket(true)
                        .setSecureRandom(new SecureRandom()));
        encryptedDataGenerator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(publicKey.getPublicKey()));
        OutputStream encryptedOut = encryptedDataGenerator.open(armoredOut, new byte[BUFFER_SIZE]);
        PGPCompressedDataGenerator compressedDataGenerator = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
        OutputStream compressedOut = compressedDataGenerator.open(encryptedOut);

        PGPSignatureGenerator signatureGenerator = new PGPSignatureGenerator(
                new BcPGPContentSignerBuilder(signingKey.getPublicKeyPacket().getAlgorithm(), HashAlgorithmTags.SHA256));
        signatureGenerator.init(PGPSignature.BINARY_DOCUMENT, signingKey);
        signatureGenerator.generateOnePassVersion(false).encode(compressedOut);

        PGPLiteralDataGenerator literalDataGenerator = new PGPLiteralDataGenerator();
        OutputStream literalOut = literalDataGenerator.open(compressedOut, PGPLiteralData.BINARY,
                "", new Date(), new byte[BUFFER_SIZE]);
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buffer)) > 0) {
            literalOut.write(buffer, 0, len);
            signatureGenerator.update(buffer, 0, len);
        }
        literalDataGenerator.close();
        signatureGenerator.generate().encode(compressedOut);
        compressedDataGenerator.close();
        encryptedDataGenerator.close();
        armoredOut.close();
    }

    /**
     * Decrypts an armored or binary message with the secret key ring that holds its key, unlocked
     * by the passphrase, and writes the literal data to out.
     */
    public void decryptStream(InputStream in, OutputStream out, InputStream keyIn, char[] passwd)
            throws IOException, PGPException {
        BcPGPObjectFactory factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
        Object object = factory.nextObject();
        // A marker packet may stand before the encrypted data list.
        if (!(object instanceof PGPEncryptedDataList)) {
            object = factory.nextObject();
        }
        if (!(object instanceof PGPEncryptedDataList)) {
            throw new PGPException("the input is no encrypted OpenPGP message");
        }
        PGPEncryptedDataList encryptedDataList = (PGPEncryptedDataList) object;
        PGPSecretKeyRingCollection keyRings = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(keyIn), new BcKeyFingerprintCalculator());

        PGPPublicKeyEncryptedData encryptedData = null;
        PGPPrivateKey privateKey = null;
        for (PGPEncryptedData data : encryptedDataList) {
            if (data instanceof PGPPublicKeyEncryptedData) {
                PGPSecretKey secretKey = keyRings.getSecretKey(((PGPPublicKeyEncryptedData) data).getKeyID());
                if (secretKey != null) {
                    encryptedData = (PGPPublicKeyEncryptedData) data;
                    privateKey = findSecretKey(new SDKSecretKey(secretKey), passwd).getPrivateKey();
                    break;
                }
            }
        }
        if (privateKey == null) {
            throw new PGPException("no secret key for the message in the key ring");
        }

        BcPGPObjectFactory plainFactory = new BcPGPObjectFactory(
                encryptedData.getDataStream(new BcPublicKeyDataDecryptorFactory(privateKey)));
        Object message = plainFactory.nextObject();
        while (message != null && !(message instanceof PGPLiteralData)) {
            // Compressed data is opened; one-pass signatures and signatures are passed over.
            if (message instanceof PGPCompressedData) {
                plainFactory = new BcPGPObjectFactory(((PGPCompressedData) message).getDataStream());
            }
            message = plainFactory.nextObject();
        }
        if (message == null) {
            throw new PGPException("the message holds no literal data");
        }
        Streams.pipeAll(((PGPLiteralData) message).getInputStream(), out);
        if (encryptedData.isIntegrityProtected() && !encryptedData.verify()) {
            throw new PGPException("the message failed its integrity check");
        }
    }
}
