/**
 * Binds the package's JAXB types to one XML namespace with qualified elements, written under
 * prefix "ga".
 */
@XmlSchema(namespace = "http://xmlns.oracle.com/GenericAdapter", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(prefix = "ga", namespaceURI = "http://xmlns.oracle.com/GenericAdapter"))
package com.norritec.dg.osb.plain;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
