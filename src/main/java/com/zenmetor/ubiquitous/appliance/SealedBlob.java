/*
 * Holds a label, version, salt and ciphertext as one value; its generated equals compares the two
 * arrays by identity, not content.
 */
package com.zenmetor.ubiquitous.appliance;

public record SealedBlob( String label, int version, byte[] salt, byte[] ciphertext ) {

}
