package com.norritec.dg.osb.plain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PayloadType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="PayloadType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Origin" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ServProvExtRefId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element ref="{http://xmlns.oracle.com/GenericAdapter}Usage" minOccurs="0"/>
 *         &lt;element ref="{http://xmlns.oracle.com/GenericAdapter}Event" minOccurs="0"/>
 *         &lt;element name="RawData" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PayloadType", propOrder = { "origin", "servProvExtRefId",
		"usage", "event", "rawData" })
public class PayloadType {

	// Origin, ServProvExtRefId and RawData are required by the schema, yet these fields may still
	// hold null, which then writes no element.
	@XmlElement(name = "Origin", required = true)
	protected String origin;
	@XmlElement(name = "ServProvExtRefId", required = true)
	protected String servProvExtRefId;
	// Usage and Event are both optional; the CSV parser sets exactly one of them per payload.
	@XmlElement(name = "Usage")
	protected UsageType usage;
	@XmlElement(name = "Event")
	protected EventType event;
	@XmlElement(name = "RawData", required = true)
	protected String rawData;

	/**
	 * Gets the value of the origin property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getOrigin() {
		return origin;
	}

	/**
	 * Sets the value of the origin property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setOrigin(String value) {
		this.origin = value;
	}

	/**
	 * Gets the value of the servProvExtRefId property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getServProvExtRefId() {
		return servProvExtRefId;
	}

	/**
	 * Sets the value of the servProvExtRefId property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setServProvExtRefId(String value) {
		this.servProvExtRefId = value;
	}

	/**
	 * Gets the value of the usage property.
	 * 
	 * @return possible object is {@link UsageType }
	 * 
	 */
	public UsageType getUsage() {
		return usage;
	}

	/**
	 * Sets the value of the usage property.
	 * 
	 * @param value
	 *            allowed object is {@link UsageType }
	 * 
	 */
	public void setUsage(UsageType value) {
		this.usage = value;
	}

	/**
	 * Gets the value of the event property.
	 * 
	 * @return possible object is {@link EventType }
	 * 
	 */
	public EventType getEvent() {
		return event;
	}

	/**
	 * Sets the value of the event property.
	 * 
	 * @param value
	 *            allowed object is {@link EventType }
	 * 
	 */
	public void setEvent(EventType value) {
		this.event = value;
	}

	/**
	 * Gets the value of the rawData property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRawData() {
		return rawData;
	}

	/**
	 * Sets the value of the rawData property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRawData(String value) {
		this.rawData = value;
	}

}
