package com.norritec.dg.osb.plain;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in the com.norritec.dg.osb.plain package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of
 * the Java representation for XML content. The Java representation of XML
 * content can consist of schema derived interfaces and classes representing
 * the binding of schema type definitions, element declarations and model
 * groups. Factory methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Qualified name of the root Payload element, matching the package namespace.
	 */
	private final static QName _Payload_QNAME = new QName(
			"http://xmlns.oracle.com/GenericAdapter", "Payload");

	public ObjectFactory() {
	}

	public PayloadType createPayloadType() {
		return new PayloadType();
	}

	public IntervalType createIntervalType() {
		return new IntervalType();
	}

	public IntervalList createIntervalList() {
		return new IntervalList();
	}

	public EventType createEventType() {
		return new EventType();
	}

	public UsageType createUsageType() {
		return new UsageType();
	}

	@XmlElementDecl(namespace = "http://xmlns.oracle.com/GenericAdapter", name = "Payload")
	public JAXBElement<PayloadType> createPayload(PayloadType value) {
		// No scope is given, so the element is treated as global.
		return new JAXBElement<PayloadType>(_Payload_QNAME, PayloadType.class,
				null, value);
	}
}
