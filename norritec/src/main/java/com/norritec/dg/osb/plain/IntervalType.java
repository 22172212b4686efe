package com.norritec.dg.osb.plain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for IntervalType complex type: one interval value with its optional status.
 * 
 * <pre>
 * &lt;complexType name="IntervalType">
 *   &lt;sequence>
 *     &lt;element name="Value" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="Status" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntervalType", propOrder = { "value", "status" })
public class IntervalType {

	// Value is required and kept as a string. No numeric parsing happens here.
	@XmlElement(name = "Value", required = true)
	protected String value;
	// Status is optional (minOccurs 0). When it is null, JAXB leaves the element out of marshalled
	// XML.
	@XmlElement(name = "Status")
	protected String status;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String value) {
		this.status = value;
	}

}
