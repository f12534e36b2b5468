// Stand-in for org.aaa4j.radius.dictionaries.freeradius.FreeRadiusDictionary (aaa4j's FreeRADIUS dictionary module,
// not served here). It is only ever combined with aaa4j core's StandardDictionary through Dictionaries.of(..); it holds
// no vendor definitions, so lookups fall through to the standard dictionary and vendor attribute names do not resolve.
package org.aaa4j.radius.dictionaries.freeradius;

import org.aaa4j.radius.core.attribute.AttributeType;
import org.aaa4j.radius.core.dictionary.AttributeDefinition;
import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.dictionary.PacketDefinition;
import org.aaa4j.radius.core.dictionary.TlvDefinition;

public final class FreeRadiusDictionary implements Dictionary {

    @Override
    public PacketDefinition getPacketDefinition(int code) {
        return null;
    }

    @Override
    public AttributeDefinition<?, ?> getAttributeDefinition(AttributeType type) {
        return null;
    }

    @Override
    public AttributeDefinition<?, ?> getAttributeDefinition(String name) {
        return null;
    }

    @Override
    public Integer getNumericAttributeValue(AttributeType type, String name) {
        return null;
    }

    @Override
    public TlvDefinition getTlvDefinition(AttributeType type) {
        return null;
    }

}
