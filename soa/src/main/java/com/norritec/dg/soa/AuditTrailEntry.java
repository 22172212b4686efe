/*
 * Holds one immutable audit record made of an optional message, an optional attached object and an
 * optional throwable, any of which may be null. Every constructor delegates to the three-argument
 * one and fills the missing parts with null. Equality and hashing compare all three fields with
 * null-safe checks, so two entries built from the same values are equal and share a hash.
 */
package com.norritec.dg.soa;

/**
 * This class is an audit trail entry.
 * 
 *
 */
public class AuditTrailEntry {
    private final String message;
    private final Object obj;
    private final Throwable t;
    
    /**
     * All of the constructors just dispatch to the full constructor.
     */
    public AuditTrailEntry() {
        this(null, null, null);
    }
    
    public AuditTrailEntry(String msg) {
        this(msg, null, null);
    }
    
    public AuditTrailEntry(String msg, Object obj) {
        this(msg, obj, null);
    }
    
    public AuditTrailEntry(Throwable t) {
        this(null, null, t);
    }
    
    public AuditTrailEntry(String msg, Throwable t) {
        this(msg, null, t);
    }
    
    public AuditTrailEntry(String msg, Object obj, Throwable t) {
        this.message = msg;
        this.obj = obj;
        this.t = t;
    }

    public String getMessage() {
        return this.message;
    }
    
    public Object getObject() {
        return this.obj;
    }
    
    public Throwable getThrowable() {
        return this.t;
    }
    
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        
        if (!(object instanceof AuditTrailEntry))
            return false;
        
        AuditTrailEntry other = (AuditTrailEntry) object;
        
        // Each field is compared null-safe: null equals only null, and otherwise the field's own
        // equals decides, which for a Throwable that does not override it means the same instance.
        if (message == null ? other.message != null : !message.equals(other.message))
            return false;
        if (obj == null ? other.obj != null : !obj.equals(other.obj))
            return false;
        if (t == null ? other.t != null : !t.equals(other.t))
            return false;
        
        return true;
    }
    
    @Override
    public int hashCode() {
        // Folds the three field hashes in the same order as equals with multiplier 37, null
        // counting as 0; an entry with all fields null hashes to ((1*37)*37)*37 = 50653.
        int PRIME = 37;
        int result = 1;
        
        result = result * PRIME + (message == null ? 0 : message.hashCode());
        result = result * PRIME + (obj == null ? 0 : obj.hashCode());
        result = result * PRIME + (t == null ? 0 : t.hashCode());
        
        return result;
    }
}
