/*
 * Stand-in for the process engine whose embedded Java calls Expirations, which cannot run here.
 * It does that part and no more: it builds the root element, calls buildExpTimeElement with the
 * given amounts, and prints the element and the audit trail.
 */
package com.norritec.example;

import com.norritec.dg.soa.AuditTrailEntry;
import com.norritec.dg.soa.ExpirationTimeResult;
import com.norritec.dg.soa.Expirations;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ProcessEngineExample {

    private ProcessEngineExample() {
    }

    /**
     * @param args years, months, days, hours, minutes, seconds; a missing one counts as none
     */
    public static void main(String[] args) throws Exception {
        String[] amounts = new String[6];
        // Missing trailing amounts stay null and reach buildExpTimeElement as null; arguments
        // beyond the sixth are ignored.
        System.arraycopy(args, 0, amounts, 0, Math.min(args.length, amounts.length));

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        Element root = doc.createElement("expirationTime");
        doc.appendChild(root);

        ExpirationTimeResult result = new Expirations().buildExpTimeElement(root, amounts[0], amounts[1], amounts[2],
                amounts[3], amounts[4], amounts[5]);

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Without the declaration, only the element itself is printed.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        // Only the result element is printed, not the whole document.
        transformer.transform(new DOMSource(result.getResultElement()), new StreamResult(out));
        System.out.println(out);
        for (AuditTrailEntry entry : result.getAuditTrail()) {
            System.out.println("audit: " + entry.getMessage());
        }
    }
}
