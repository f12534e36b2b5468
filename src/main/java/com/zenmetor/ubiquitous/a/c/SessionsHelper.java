package com.zenmetor.ubiquitous.a.c;

import com.zenmetor.ubiquitous.appliance.ZoneClock;

import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.NewCookie;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Issues and reads the administration session cookie: the user name and the log-in time, signed with the
 * session secret. A cookie is valid until {@link #SESSION_TIMEOUT} after its log-in time.
 */
public final class SessionsHelper {
    public static final String COOKIE_NAME = "administration-session-token";
    public static final Duration SESSION_TIMEOUT = Duration.ofMinutes(30);

    private static final String ALGORITHM = "HmacSHA256";
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DECODER = Base64.getUrlDecoder();

    private final ZoneClock clock;
    private final SecretsService secrets;

    public SessionsHelper(ZoneClock clock, SecretsService secrets) {
        this.clock = clock;
        this.secrets = secrets;
    }

    /**
     * The user of a valid session, and the time the user logged in.
     */
    public record Session(String username, Instant timestamp) {
    }

    /**
     * Read the session from a cookie.
     *
     * @param cookie the session cookie, or null.
     * @return the session, or empty if there is no cookie, its signature is wrong or it has expired.
     */
    public Optional<Session> getUser(Cookie cookie) {
        if (cookie == null || cookie.getValue() == null) {
            return Optional.empty();
        }
        String[] parts = cookie.getValue().split("\\.");
        if (parts.length != 3) {
            return Optional.empty();
        }
        try {
            byte[] signature = DECODER.decode(parts[2]);
            if (!MessageDigest.isEqual(signature, sign(parts[0] + "." + parts[1]))) {
                return Optional.empty();
            }
            Instant timestamp = Instant.ofEpochMilli(Long.parseLong(parts[1]));
            if (!clock.now().isBefore(timestamp.plus(SESSION_TIMEOUT))) {
                return Optional.empty();
            }
            return Optional.of(new Session(new String(DECODER.decode(parts[0]), StandardCharsets.UTF_8), timestamp));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Issue a session cookie for a user who has just logged in.
     *
     * @param username the user.
     * @param secure   whether the cookie may only be sent over HTTPS.
     * @return the cookie.
     */
    public NewCookie createCookie(String username, boolean secure) {
        String payload = ENCODER.encodeToString(username.getBytes(StandardCharsets.UTF_8)) + "." + clock.now().toEpochMilli();
        return cookie(payload + "." + ENCODER.encodeToString(sign(payload)), (int) SESSION_TIMEOUT.toSeconds(), secure);
    }

    /**
     * A cookie that makes the browser drop the session cookie.
     *
     * @param secure whether the cookie may only be sent over HTTPS.
     * @return the cookie.
     */
    public static NewCookie clearCookie(boolean secure) {
        return cookie("", 0, secure);
    }

    private static NewCookie cookie(String value, int maxAge, boolean secure) {
        return new NewCookie.Builder(COOKIE_NAME)
                .value(value)
                .path("/")
                .maxAge(maxAge)
                .httpOnly(true)
                .secure(secure)
                .sameSite(NewCookie.SameSite.STRICT)
                .build();
    }

    private byte[] sign(String payload) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(secrets.getSessionSecret().getBytes(StandardCharsets.UTF_8), ALGORITHM));
            return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
