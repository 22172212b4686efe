/*
 * Checks Expirations.buildExpTimeElement, which turns amounts of years down to seconds, given as
 * text, into a value and units pair under a given element and records its steps in an audit trail.
 * The value is expressed in the largest unit given, with no grouping and with a decimal point.
 * When the amounts are only zero, text or absent, 45 seconds is used instead.
 */
package com.norritec.dg.soa;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class ExpirationsTest {

    private static ExpirationTimeResult build(String years, String months, String days, String hours, String minutes,
            String seconds) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets text() match local names through the "*" wildcard.
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().newDocument().createElement("expirationTime");
        return new Expirations().buildExpTimeElement(root, years, months, days, hours, minutes, seconds);
    }

    private static String text(ExpirationTimeResult result, String name) {
        return result.getResultElement().getElementsByTagNameNS("*", name).item(0).getTextContent();
    }

    @Test
    public void largestGivenUnitCarriesTheWholeAmount() throws Exception {
        // Minutes 1 and seconds 30 total 90 seconds, which is 90000 ms; divided by 60 that gives
        // 1.5 Minutes. Null and empty strings count as not given.
        ExpirationTimeResult result = build(null, "", "", "", "1", "30");

        assertEquals("1.5", text(result, "value"));
        assertEquals("Minutes", text(result, "units"));
        assertEquals("Seconds:30", result.getAuditTrail().get(0).getMessage());
        assertEquals("Millis Diff: 90000", result.getAuditTrail().get(2).getMessage());
    }

    @Test
    public void valueHasNoGroupingAndAPointInAnyLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // German formatting would give 3.600 and 1,5. The finally block restores the default
        // locale so later tests see their own.
        Locale.setDefault(Locale.GERMANY);
        try {
            // 3600 seconds stay in Seconds, since seconds is the only unit given.
            assertEquals("3600", text(build(null, null, null, null, null, "3600"), "value"));
            assertEquals("1.5", text(build(null, null, null, null, "1", "30"), "value"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void noAmountOrOnlyZeroAndTextGivesTheDefault45Seconds() throws Exception {
        ExpirationTimeResult result = build("0", null, "x", null, null, "0");

        assertEquals("45", text(result, "value"));
        assertEquals("Seconds", text(result, "units"));
    }
}
