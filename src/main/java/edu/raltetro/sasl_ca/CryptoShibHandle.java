package edu.raltetro.sasl_ca;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Principal;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * The opaque handle that stands for a user in an opaque certificate's subject ("CN=handle"). The
 * user's name and the time the handle was made are encrypted with the cipher key, and the result
 * is MACed with the MAC key, so only this CA can read a handle and nobody can forge or alter one.
 * A handle is base64url without padding, so it is safe inside a DN:
 * base64url(ivLength(1 byte) | iv | encrypt(time in ms (8 bytes) | UTF-8 name) | mac).
 */
public class CryptoShibHandle {

    private final String cipherAlg;
    private final String cipherProvider;
    private final SecretKey cipherKey;
    private final String macAlg;
    private final String macProvider;
    private final SecretKey macKey;
    private final long lifetimeMillis;

    /**
     * @param handleLifetimeSeconds how long after it was made a handle still leads to its user
     * @throws GeneralSecurityException if an algorithm or provider is unknown or a key does not fit
     */
    public CryptoShibHandle(String cipherAlg, String cipherProvider, SecretKey cipherKey,
                            String macAlg, String macProvider, SecretKey macKey,
                            int handleLifetimeSeconds) throws GeneralSecurityException {
        this.cipherAlg = cipherAlg;
        this.cipherProvider = cipherProvider;
        this.cipherKey = cipherKey;
        this.macAlg = macAlg;
        this.macProvider = macProvider;
        this.macKey = macKey;
        // The long literal makes this a long multiplication, so large lifetimes cannot overflow
        // int. For example, 3,000,000 s becomes 3,000,000,000 ms, which is above the int maximum.
        this.lifetimeMillis = handleLifetimeSeconds * 1000L;
        // fail at startup, not at the first request, on a bad algorithm or key
        cipher().init(Cipher.ENCRYPT_MODE, cipherKey);
        // mac() also initializes with the MAC key, so an unfitting MAC key fails here as well.
        mac();
    }

    /**
     * Returns a new, uninitialized Cipher each time, so every caller must run init itself. A null
     * provider uses the default provider lookup.
     */
    private Cipher cipher() throws GeneralSecurityException {
        return cipherProvider == null ? Cipher.getInstance(cipherAlg) : Cipher.getInstance(cipherAlg, cipherProvider);
    }

    /**
     * Returns a new, initialized Mac per call, so concurrent handle operations share no Mac state.
     */
    private Mac mac() throws GeneralSecurityException {
        Mac mac = macProvider == null ? Mac.getInstance(macAlg) : Mac.getInstance(macAlg, macProvider);
        mac.init(macKey);
        return mac;
    }

    /** Makes the handle for principal p at time t0. */
    public String getCryptoHandle(Principal p, Date t0) throws GeneralSecurityException {
        byte[] name = p.getName().getBytes(StandardCharsets.UTF_8);
        Cipher cipher = cipher();
        cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
        // The plaintext is an 8-byte big-endian time followed by the name bytes. For example, a
        // name of "bob" makes 8 + 3 = 11 bytes.
        byte[] encrypted = cipher.doFinal(ByteBuffer.allocate(8 + name.length).putLong(t0.getTime()).put(name).array());
        // Modes without an IV return null here; they are then stored with length 0, and
        // getPrincipal inits without an IV spec.
        byte[] iv = cipher.getIV() == null ? new byte[0] : cipher.getIV();
        // The length byte is read back unsigned, so IV lengths from 0 to 255 round-trip.
        byte[] data = ByteBuffer.allocate(1 + iv.length + encrypted.length).put((byte) iv.length).put(iv).put(encrypted).array();
        // The tag covers the length byte, the IV and the ciphertext, so any change to them is
        // caught before decryption.
        byte[] tag = mac().doFinal(data);
        byte[] handle = Arrays.copyOf(data, data.length + tag.length);
        System.arraycopy(tag, 0, handle, data.length, tag.length);
        // For example, a 16-byte IV, 32 bytes of ciphertext and a 32-byte tag make 81 bytes, which
        // encode to 108 characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(handle);
    }

    /**
     * Returns the name of the principal a handle was made for.
     * @throws GeneralSecurityException if the handle is malformed, altered or made with other keys,
     * or older than the handle lifetime
     */
    public String getPrincipal(String handle) throws GeneralSecurityException {
        byte[] raw;
        try {
            raw = Base64.getUrlDecoder().decode(handle);
        } catch (IllegalArgumentException ex) {
            throw new GeneralSecurityException("handle is not base64url", ex);
        }
        Mac mac = mac();
        int dataLength = raw.length - mac.getMacLength();
        // This is negative when the input is shorter than a tag, and 0 when no length byte is
        // left.
        if (dataLength < 1) {
            throw new GeneralSecurityException("handle is too short");
        }
        byte[] data = Arrays.copyOf(raw, dataLength);
        // The comparison takes constant time, and it happens before any decryption, so a changed
        // handle never reaches the cipher.
        if (!MessageDigest.isEqual(mac.doFinal(data), Arrays.copyOfRange(raw, dataLength, raw.length))) {
            throw new GeneralSecurityException("handle fails its MAC check");
        }
        // The mask makes the length unsigned (0-255), matching how the length was written.
        int ivLength = data[0] & 0xFF;
        Cipher cipher = cipher();
        if (ivLength > 0) {
            cipher.init(Cipher.DECRYPT_MODE, cipherKey, new IvParameterSpec(data, 1, ivLength));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, cipherKey);
        }
        ByteBuffer plain = ByteBuffer.wrap(cipher.doFinal(data, 1 + ivLength, dataLength - 1 - ivLength));
        // getLong moves the position to 8. Only handles older than the lifetime are refused,
        // measured by this machine's clock.
        long age = System.currentTimeMillis() - plain.getLong();
        if (age > lifetimeMillis) {
            throw new GeneralSecurityException("handle has expired");
        }
        // After getLong, remaining() is exactly the number of name bytes.
        return new String(plain.array(), 8, plain.remaining(), StandardCharsets.UTF_8);
    }
}
