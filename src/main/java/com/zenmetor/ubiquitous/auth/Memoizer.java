package com.zenmetor.ubiquitous.auth;

import com.zenmetor.ubiquitous.certificate.PrincipalParser;
import com.zenmetor.ubiquitous.config.ActiveDirectoryConfiguration;
import com.zenmetor.ubiquitous.config.CustomFactor;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.DomainConfig;
import com.zenmetor.ubiquitous.config.FileEntry;

import java.util.List;

/**
 * Runs a call on a configured directory. A switching directory first picks the directory of the
 * user's domain. For a failover pair the call runs on the primary and falls over to the fallback
 * when it throws.
 *
 * @param <R> result of the call
 * @param <C> the single directory type the call takes
 */
final class Memoizer<R, C extends Directory> {

    @FunctionalInterface
    interface Call<C, R> {
        R call(C directory) throws AuthenticationException;
    }

    private final Directory directory;

    private Memoizer(Directory directory) {
        this.directory = directory;
    }

    static <R, C extends Directory> Memoizer<R, C> of(Directory directory) {
        return new Memoizer<>(directory);
    }

    @SuppressWarnings("unchecked")
    R compute(AuthContext context, Call<C, R> call) throws AuthenticationException {
        final List<Directory> members = switch (select(context)) {
            case FileEntry pair -> List.of(pair.getPrimary(), pair.getFallback());
            case ActiveDirectoryConfiguration pair -> List.of(pair.getPrimary(), pair.getFallback());
            case Directory single -> List.of(single);
        };
        AuthenticationException failure = null;
        for (Directory member : members) {
            try {
                return call.call((C) member);
            } catch (AuthenticationException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private Directory select(AuthContext context) throws AuthenticationException {
        if (!(directory instanceof CustomFactor switching)) {
            return directory;
        }
        final String domain = PrincipalParser.parse(context.getLogin()).getDomain().orElse(null);
        for (DomainConfig candidate : switching.getDomains()) {
            if (candidate.getName().equalsIgnoreCase(domain)) {
                return candidate.getSource();
            }
        }
        throw new AuthenticationException("No directory for the domain of " + context.getLogin());
    }

}
