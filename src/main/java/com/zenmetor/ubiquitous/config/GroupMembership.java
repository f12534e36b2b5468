/*
 * Binds a group-based user source from XML, holding one directory reference and two lists of group
 * names. The directory may arrive as any of three reference elements, each with its own adapter,
 * and setDirectory keeps at most one of the three fields set. getDirectory returns whichever field
 * is set, and getFactors asks that directory for its children.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

@XmlRootElement(name = "groupMembership")
@XmlAccessorType(XmlAccessType.NONE)
public final class GroupMembership implements UserSource
{
	// Constants
	
	private static final String errorPrefix;
	
	static
	{
		// The constant is stored encoded and decoded once when the class is loaded
		char[] chars = "".toCharArray();
		int i = 0;
		do
		{
			int mask = switch (i % 7)
			{
			case 0 -> 82;
			case 1 -> 78;
			case 2 -> 42;
			case 3 -> 92;
			case 4 -> 13;
			case 5 -> 63;
			default -> 13;
			};
			// Each character is XORed with a key picked by its position modulo 7, combined with a
			// fixed constant; the result becomes the prefix of the error raised for unsupported
			// directory types.
			chars[i] = (char) (chars[i] ^ (28 ^ mask));
			i++;
		}
		while (i < chars.length);
		errorPrefix = new String(chars).intern();
	}

	// LDAP directory to access
	
	@XmlElement(name = "ldapDirectory-ref")
	@XmlJavaTypeAdapter(DirectoryRefAdapter.class)
	private DirectoryConfig ldapDirectory;
	
	@XmlElement(name = "ldapFallbackDirectory-ref")
	@XmlJavaTypeAdapter(FallbackDirectoryAdapter.class)
	private FileEntry ldapFallbackDirectory;
	
	@XmlElement(name = "ldapSwitchingDirectory-ref")
	@XmlJavaTypeAdapter(SwitchingDirectoryAdapter.class)
	private CustomFactor ldapSwitchingDirectory;
	
	// Groups whose members are challenged
	
	@XmlElementWrapper(name = "challengeGroups")
	@XmlElements(@XmlElement(name = "group", type = String.class))
	private final List<String> challengeGroups;
	
	// Groups whose members bypass the challenge
		
	@XmlElementWrapper(name = "bypassGroups")
	@XmlElements(@XmlElement(name = "group", type = String.class))
	private final List<String> bypassGroups;
	
	/**
	 * Used by JAXB; every field starts null and is filled only from the elements that are present.
	 */
	private GroupMembership()
	{
		ldapDirectory = null;
		challengeGroups = null;
		bypassGroups = null;
	}
	
	/**
	 * List.copyOf takes a snapshot, so later changes to the caller's lists are not seen here, and
	 * a null list or a null entry throws NullPointerException.
	 */
	public GroupMembership(Directory dir, List<String> challengeGroups, List<String> bypassGroups)
	{
		this.setDirectory(dir);
		this.challengeGroups = List.copyOf(Objects.requireNonNull(challengeGroups));
		this.bypassGroups = List.copyOf(Objects.requireNonNull(bypassGroups));
	}
	
	/**
	 * The wrapper stops callers from changing the list, however it was filled.
	 */
	public List<String> getChallengeGroups()
	{
		return Collections.unmodifiableList(this.challengeGroups);
	}
	
	public List<String> getBypassGroups()
	{
		return Collections.unmodifiableList(this.bypassGroups);
	}

	/**
	 * Checks the three fields in a fixed order and returns the first one that is not null; it
	 * returns null when none is set, for example after binding with no reference element.
	 */
	public Directory getDirectory()
	{
		return this.ldapDirectory != null ? this.ldapDirectory : 
			   this.ldapFallbackDirectory != null ? this.ldapFallbackDirectory :
			   this.ldapSwitchingDirectory != null ? this.ldapSwitchingDirectory : null;
	}
	
	private void setDirectory(Directory dir)
	{
		// A null dir throws NullPointerException. The case matching the runtime type sets its own
		// field and clears the other two, so at most one stays set; if a type matched more than
		// one case, the earlier case would win.
		switch (Objects.requireNonNull(dir))
		{
		case DirectoryConfig ldapDir -> {
			this.ldapDirectory = ldapDir;
			this.ldapFallbackDirectory = null;
			this.ldapSwitchingDirectory = null;
		}
		case FileEntry ldapFallbackDir -> {
			this.ldapDirectory = null;
			this.ldapFallbackDirectory = ldapFallbackDir;
			this.ldapSwitchingDirectory = null;
		}
		case CustomFactor ldapSwitchingDir -> {
			this.ldapDirectory = null;
			this.ldapFallbackDirectory = null;
			this.ldapSwitchingDirectory = ldapSwitchingDir;
		}
		// Any other Directory implementation is rejected with the decoded prefix followed by the
		// directory's string form.
		default -> throw new IllegalStateException(errorPrefix + dir);
		}
	}

	/**
	 * Throws NullPointerException when no directory is set, because getDirectory then returns
	 * null.
	 */
	@Override
	public Set<Directory> getFactors()
	{
		return this.getDirectory().getChildren();
	}
}
