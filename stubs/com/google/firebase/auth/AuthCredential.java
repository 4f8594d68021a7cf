// Stand-in for Firebase Auth's AuthCredential: a provider token to sign in with.
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AuthCredential {
    private final String provider;
    private final String token;

    AuthCredential(String provider, String token) {
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("Must specify a token for " + provider);
        }
        this.provider = provider;
        this.token = token;
    }

    public String getProvider() {
        return provider;
    }

    // The same provider token always maps to the same 28-character user id.
    String userId() {
        try {
            // Hashing the token means a fresh token gives a new uid, where Firebase keeps one uid
            // per account.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((provider + "\n" + token).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
