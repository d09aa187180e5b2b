/*
 * Exporter context interface that fixes the document type to XWPFDocument and the output to a
 * stream-based exporter output.
 */
package it.discovery.jasperreports.jasper2word;

import net.sf.jasperreports.export.OutputStreamExporterOutput;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

public interface J2WDocxExporterContext extends J2WExporterContext<XWPFDocument, OutputStreamExporterOutput> {


}
