package it.discovery.jasperreports.jasper2word;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.export.JRExporterContext;
import net.sf.jasperreports.export.ExporterOutput;

/**
 * Exporter context that holds the document being built for the whole export and writes it to the
 * output at the end.
 *
 * @param <D> the document type
 * @param <O> the exporter output type
 */
public interface J2WExporterContext<D, O extends ExporterOutput> extends JRExporterContext {

	D getDocument();

	void writeReport(D document, O output) throws JRException;
}
