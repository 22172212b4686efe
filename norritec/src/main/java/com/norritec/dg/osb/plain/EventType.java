package com.norritec.dg.osb.plain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for EventType complex type: one "E" record of the generic CSV feed.
 * 
 * <pre>
 * &lt;complexType name="EventType">
 *   &lt;sequence>
 *     &lt;element name="RecordType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="DateTime" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="DeviceId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *     &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EventType", propOrder = { "recordType", "dateTime", "deviceId", "name" })
public class EventType {

	// Each of the four elements is required. propOrder fixes the XML order as RecordType,
	// DateTime, DeviceId, Name, whatever the field order.
	@XmlElement(name = "RecordType", required = true)
	protected String recordType;
	// The timestamp is kept as a plain string. This class does no format checking.
	@XmlElement(name = "DateTime", required = true)
	protected String dateTime;
	@XmlElement(name = "DeviceId", required = true)
	protected String deviceId;
	@XmlElement(name = "Name", required = true)
	protected String name;

	public String getRecordType() {
		return recordType;
	}

	public void setRecordType(String value) {
		this.recordType = value;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String value) {
		this.dateTime = value;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String value) {
		this.deviceId = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

}
