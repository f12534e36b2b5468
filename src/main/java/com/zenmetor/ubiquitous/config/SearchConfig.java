/*
 * Binds a <search> element to a bind method, a base DN, a username attribute and a filter, with
 * the bind element converted by an adapter. Instances compare by value over all four fields.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;

@XmlRootElement(name = "search")
@XmlAccessorType(XmlAccessType.NONE)
public class SearchConfig {

    @XmlElement(name = "bind")
    @XmlJavaTypeAdapter(AuthenticationMethodAdapter.class)
    private final AuthenticationMethod bind;

    @XmlElement(name = "baseDn")
    private final String baseDn;

    @XmlElement(name = "usernameAttribute")
    private final String usernameAttribute;

    @XmlElement(name = "filter")
    private final String filter;

    private SearchConfig() {
        this.bind = null;
        this.baseDn = null;
        this.usernameAttribute = null;
        this.filter = null;
    }

    /**
     * No argument is checked, so any field may be null; equals and hashCode both handle null
     * fields.
     */
    public SearchConfig(final AuthenticationMethod bind, final String baseDn,
            final String usernameAttribute, final String filter) {
        super();
        this.bind = bind;
        this.baseDn = baseDn;
        this.usernameAttribute = usernameAttribute;
        this.filter = filter;
    }

    public AuthenticationMethod getBind() {
        return bind;
    }

    public String getBaseDn() {
        return baseDn;
    }

    public String getUsernameAttribute() {
        return usernameAttribute;
    }

    public String getFilter() {
        return filter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because the test uses instanceof, an instance of a subclass can equal a SearchConfig
        // when its four values match.
        if (!(o instanceof SearchConfig)) {
            return false;
        }
        SearchConfig other = (SearchConfig) o;
        // Each field is compared null-safely, in the manner of Objects.equals: two nulls match,
        // and a null never matches a non-null value.
        boolean bindEquals =
            bind == null ? other.getBind() == null : bind.equals(other.getBind());
        boolean baseDnEquals =
            baseDn == null ? other.getBaseDn() == null : baseDn.equals(other.getBaseDn());
        boolean usernameAttributeEquals =
            usernameAttribute == null ? other.getUsernameAttribute() == null : usernameAttribute.equals(other.getUsernameAttribute());
        boolean filterEquals =
            filter == null ? other.getFilter() == null : filter.equals(other.getFilter());
        return bindEquals && baseDnEquals && usernameAttributeEquals && filterEquals;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps hashCode consistent with
        // equals.
        return Objects.hash(bind, baseDn, usernameAttribute, filter);
    }

}
