/*
 * Holds a name and value pair, neither null nor empty, which parse builds from one string split at
 * a separator and format renders back through a pattern. The separator and the pattern both come
 * from a static table decoded when the class loads, so parse and format depend on that table.
 * Equality and hashing use both fields.
 */
package com.zenmetor.ubiquitous.config;

import java.util.Objects;

class CredentialPair 
{	
	private final String name;
	private final String value;
	
	private static final String[] strings;
	
	static
	{
		// The constants are stored encoded, each segment prefixed by its length, and decoded once when the class is loaded
		String[] decoded = new String[2];
		int count = 0;
		String data = "";
		int length = data.length();
		int segmentLength = 5;
		int offset = -1;
		while (true)
		{
			offset++;
			char[] chars = data.substring(offset, offset + segmentLength).toCharArray();
			int i = 0;
			do
			{
				int mask = switch (i % 7)
				{
				case 0 -> 110;
				case 1 -> 88;
				case 2 -> 50;
				case 3 -> 101;
				case 4 -> 70;
				case 5 -> 75;
				default -> 64;
				};
				// Each character is XORed with a key chosen by its position modulo 7, combined
				// with a fixed constant.
				chars[i] = (char) (chars[i] ^ (109 ^ mask));
				i++;
			}
			while (i < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((offset += segmentLength) >= length)
				break;
			// The character after each segment holds the length of the next segment, and the
			// offset++ at the top of the loop skips over it.
			segmentLength = data.charAt(offset);
		}
		strings = decoded;
	}
	
	CredentialPair(String name, String value)
	{
		this.name = Objects.requireNonNull(name);
		this.value = Objects.requireNonNull(value);
		
		// Null arguments already failed above with NullPointerException; empty text fails here
		// with IllegalArgumentException.
		if (this.name.isEmpty() || this.value.isEmpty())
			throw new IllegalArgumentException();
	}
	
	static CredentialPair parse(String credentials)
	{
		// A limit of 2 splits only at the first separator, so the value may itself contain the
		// separator; input with no separator gives one piece and is rejected.
		String[] pcs = Objects.requireNonNull(credentials).split(strings[1], 2);
		
		if (pcs.length != 2)
			throw new IllegalArgumentException();
		
		return new CredentialPair(pcs[0], pcs[1]);
	}
	
	String getValue()
	{
		return this.value;
	}
	
	String format()
	{
		return String.format(strings[0], this.name, this.value);
	}

	@Override
	public int hashCode() 
	{
		return Objects.hash(this.name, this.value);
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj) return true;
		if (!(obj instanceof CredentialPair)) return false;
		CredentialPair other = (CredentialPair) obj;
		
		return other.name.equals(this.name) && other.value.equals(this.value);
	}
}
