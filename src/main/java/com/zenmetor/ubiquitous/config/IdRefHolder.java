/*
 * Carries an idref attribute that JAXB resolves to the DirectoryConfig whose XML ID matches it.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlIDREF;

class IdRefHolder 
{
	@XmlAttribute(name = "idref")
	@XmlIDREF
	DirectoryConfig reference;
	
	private IdRefHolder()
	{
		this(null);
	}
	
	IdRefHolder(DirectoryConfig reference)
	{
		this.reference = reference;
	}
}
