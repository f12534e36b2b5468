package com.zenmetor.ubiquitous.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenmetor.ubiquitous.config.CustomFactor;
import com.zenmetor.ubiquitous.config.DirectoryConfig;
import com.zenmetor.ubiquitous.config.DomainConfig;
import com.zenmetor.ubiquitous.config.FileEntry;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MemoizerTest {

    // Directory ids go through a class whose hidden table fails to load, so the tests build the
    // directories the way JAXB does: private no-arg constructor, then the fields.
    private static <T> T directory(Class<T> type, Object... fields) throws Exception {
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        T instance = constructor.newInstance();
        for (int i = 0; i < fields.length; i += 2) {
            Field field = type.getDeclaredField((String) fields[i]);
            field.setAccessible(true);
            field.set(instance, fields[i + 1]);
        }
        return instance;
    }

    @Test
    void pairFallsOverFromPrimaryToFallback() throws Exception {
        DirectoryConfig primary = directory(DirectoryConfig.class);
        DirectoryConfig fallback = directory(DirectoryConfig.class);
        Memoizer<String, DirectoryConfig> memoizer =
                Memoizer.of(directory(FileEntry.class, "primary", primary, "fallback", fallback));
        List<DirectoryConfig> tried = new ArrayList<>();
        Memoizer.Call<DirectoryConfig, String> call = config -> {
            tried.add(config);
            if (config == primary) {
                throw new AuthenticationException("down");
            }
            return "answered";
        };

        assertEquals("answered", memoizer.compute(new AuthContext(null), call));
        assertEquals(List.of(primary, fallback), tried);
    }

    @Test
    void pairThrowsTheLastFailureWhenBothMembersFail() throws Exception {
        DirectoryConfig primary = directory(DirectoryConfig.class);
        DirectoryConfig fallback = directory(DirectoryConfig.class);
        Memoizer<String, DirectoryConfig> memoizer =
                Memoizer.of(directory(FileEntry.class, "primary", primary, "fallback", fallback));

        AuthenticationException thrown = assertThrows(AuthenticationException.class,
                () -> memoizer.compute(new AuthContext(null), config -> {
                    throw new AuthenticationException(config == primary ? "primary" : "fallback");
                }));
        assertEquals("fallback", thrown.getMessage());
    }

    @Test
    void switchingDirectoryRunsOnTheDirectoryOfTheUsersDomain() throws Exception {
        DirectoryConfig corp = directory(DirectoryConfig.class);
        DirectoryConfig lab = directory(DirectoryConfig.class);
        Memoizer<DirectoryConfig, DirectoryConfig> memoizer = Memoizer.of(directory(CustomFactor.class,
                "domains", List.of(new DomainConfig("corp", corp), new DomainConfig("lab", lab))));

        AuthContext context = new AuthContext(null);
        context.setLogin("alice@LAB");
        assertSame(lab, memoizer.compute(context, config -> config));

        context.setLogin("alice@elsewhere");
        assertThrows(AuthenticationException.class, () -> memoizer.compute(context, config -> config));
    }

}
