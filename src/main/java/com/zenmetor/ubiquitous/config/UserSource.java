package com.zenmetor.ubiquitous.config;

import java.util.Set;

/**
 * Source for users who are allowed to authenticate to the server.
 */
public interface UserSource {

	/**
	 * Returns a set of {@link Directory} instances this source applies to.
	 *
	 * @return a set of {@link Directory} instances.
	 */
	Set<Directory> getFactors();

}
