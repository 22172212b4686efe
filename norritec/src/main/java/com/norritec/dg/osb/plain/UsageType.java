/*
 * Binds one usage record of the generic feed to XML through JAXB field access: each protected
 * field is read and written directly and appears as the element named in its XmlElement, in the
 * propOrder sequence. Every value stays a string, so no date, duration or number is parsed or
 * checked here, and the setters store whatever they are given.
 */
package com.norritec.dg.osb.plain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for UsageType complex type: one "U" record of the generic CSV feed.
 * 
 * <pre>
 * &lt;complexType name="UsageType">
 *   &lt;sequence>
 *     &lt;element name="RecordType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="StartDateTime" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="EndDateTime" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="DeviceId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="IntervalDuration" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="UOM" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="Intervals" type="{http://xmlns.oracle.com/GenericAdapter}IntervalList"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UsageType", propOrder = { "recordType", "startDateTime", "endDateTime", "deviceId",
		"intervalDuration", "uom", "intervals" })
public class UsageType {

	@XmlElement(name = "RecordType", required = true)
	protected String recordType;
	// Start and end keep the text of the feed; nothing here checks that one precedes the other.
	@XmlElement(name = "StartDateTime", required = true)
	protected String startDateTime;
	@XmlElement(name = "EndDateTime", required = true)
	protected String endDateTime;
	@XmlElement(name = "DeviceId", required = true)
	protected String deviceId;
	// Interval length as text, with no unit held in this class.
	@XmlElement(name = "IntervalDuration", required = true)
	protected String intervalDuration;
	@XmlElement(name = "UOM", required = true)
	protected String uom;
	// The getter returns this same list object, so changes made through it show in the record.
	@XmlElement(name = "Intervals", required = true)
	protected IntervalList intervals;

	public String getRecordType() {
		return recordType;
	}

	public void setRecordType(String value) {
		this.recordType = value;
	}

	public String getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(String value) {
		this.startDateTime = value;
	}

	public String getEndDateTime() {
		return endDateTime;
	}

	public void setEndDateTime(String value) {
		this.endDateTime = value;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String value) {
		this.deviceId = value;
	}

	public String getIntervalDuration() {
		return intervalDuration;
	}

	public void setIntervalDuration(String value) {
		this.intervalDuration = value;
	}

	// With field access JAXB binds the field uom to the UOM element; the accessor names play no
	// part in the XML.
	public String getUOM() {
		return uom;
	}

	public void setUOM(String value) {
		this.uom = value;
	}

	public IntervalList getIntervals() {
		return intervals;
	}

	public void setIntervals(IntervalList value) {
		this.intervals = value;
	}

}
