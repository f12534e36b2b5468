package com.zenmetor.ubiquitous.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmetor.ubiquitous.config.StaticUsers;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class SecondFactorTest {

    @Test
    void factorAfterThePasswordLeavesThePasswordAsState() {
        AuthContext context = new AuthContext(null);
        assertInstanceOf(PasswordProvider.class, PasswordProvider.SECONDARY.create(context, "pa,ss,123456"));
        assertEquals(Optional.of("pa,ss"), context.getState());

        AuthContext plain = new AuthContext(null);
        assertNull(PasswordProvider.SECONDARY.create(plain, "secret"));
        assertNull(BackupMethods.SECONDARY.create(plain, "secret,123456"));
        assertEquals(Optional.empty(), plain.getState());
    }

    @Test
    void wholeInputNamesTheFactor() {
        AuthContext context = new AuthContext(null);
        assertInstanceOf(PasswordProvider.class, PasswordProvider.PRIMARY.create(context, "123456"));
        assertNull(PasswordProvider.PRIMARY.create(context, "secret"));
        assertInstanceOf(BackupMethods.class, BackupMethods.PRIMARY.create(context, "GRID"));
        assertEquals(Optional.empty(), context.getState());
    }

    @Test
    void staticUsersPolicyChallengesOnlyListedUsers() {
        StaticUsersChallengePolicy policy = new StaticUsersChallengePolicy(new StaticUsers(List.of("alice", "Bob")));
        assertTrue(policy.shouldChallenge(new AuthContext(null), "BOB"));
        assertFalse(policy.shouldChallenge(new AuthContext(null), "carol"));
    }

}
