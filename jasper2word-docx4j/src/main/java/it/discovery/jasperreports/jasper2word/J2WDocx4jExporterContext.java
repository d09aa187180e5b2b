/*
 * Fixes the exporter context types for docx4j, so documents are WordprocessingMLPackage instances
 * written to an OutputStreamExporterOutput.
 */
package it.discovery.jasperreports.jasper2word;

import net.sf.jasperreports.export.OutputStreamExporterOutput;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

public interface J2WDocx4jExporterContext  extends J2WExporterContext<WordprocessingMLPackage,OutputStreamExporterOutput> {


}
