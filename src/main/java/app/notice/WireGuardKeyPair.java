package app.notice;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;

import javax.crypto.KeyAgreement;

/** A WireGuard key pair: the private key and the Curve25519 public key computed from it. */
public final class WireGuardKeyPair {

    public final byte[] privateKey;
    public final byte[] publicKey;

    public WireGuardKeyPair(byte[] privateKey) {
        this.privateKey = privateKey;
        this.publicKey = derivePublicKey(privateKey);
    }

    // X25519(k, 9): the agreement of the private key with the curve's base point (u = 9) is the
    // public key (both little-endian, as WireGuard writes them).
    private static byte[] derivePublicKey(byte[] privateKey) {
        try {
            KeyFactory factory = KeyFactory.getInstance("XDH");
            PrivateKey priv = factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey));
            PublicKey base = factory.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9)));
            KeyAgreement agreement = KeyAgreement.getInstance("XDH");
            agreement.init(priv);
            agreement.doPhase(base, true);
            return agreement.generateSecret();
        } catch (Exception e) {
            throw new IllegalStateException("X25519 unavailable", e);
        }
    }
}
