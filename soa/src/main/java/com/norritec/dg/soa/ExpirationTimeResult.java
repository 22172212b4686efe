/*
 * Pairs a required result element with an ordered audit trail. The add methods wrap their
 * arguments in an AuditTrailEntry and append it, and getAuditTrail returns that same list, so
 * entries added later stay visible to earlier callers.
 */
package com.norritec.dg.soa;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Class for wrapping the built result element and audit trail.
 * 
 *
 */
public class ExpirationTimeResult {
	private final Element result;
	private final List<AuditTrailEntry> auditTrail;
	
	public ExpirationTimeResult(Element result) {
		// Failing here means getResultElement never yields null.
		if (result == null)
			throw new IllegalArgumentException("Null result element");
		this.result = result;
		this.auditTrail = new ArrayList<AuditTrailEntry>();
	}
	
	public Element getResultElement() {
		return this.result;
	}
	
	public List<AuditTrailEntry> getAuditTrail() {
		return this.auditTrail;
	}
	
	public void addAuditTrailEntry(String msg) {
		this.auditTrail.add(new AuditTrailEntry(msg));
	}
	
	public void addAuditTrailEntry(String msg, Object obj) {
		this.auditTrail.add(new AuditTrailEntry(msg, obj));
	}
	
	public void addAuditTrailEntry(Throwable t) {
		this.auditTrail.add(new AuditTrailEntry(t));
	}
	
	public void addAuditTrailEntry(AuditTrailEntry entry) {
		this.auditTrail.add(entry);
	}
}
