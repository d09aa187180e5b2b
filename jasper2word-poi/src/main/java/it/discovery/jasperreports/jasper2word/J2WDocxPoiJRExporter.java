/*
 * Plugs DOCX support into J2WAbstractJRExporter by supplying an exporter context that holds one
 * Apache POI XWPFDocument, plus a print element visitor and its visitor context. Per-report and
 * per-page hooks receive that visitor context and forward it, together with the report or page, to
 * static J2WDocxPoiHelper methods. The exporter also supplies its configuration interfaces, key
 * and properties prefix, and creates a default stream output when none was set.
 */
package it.discovery.jasperreports.jasper2word;

import java.io.IOException;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.PrintElementVisitor;
import net.sf.jasperreports.export.OutputStreamExporterOutput;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * @brief Document exporter class to build report DOCX document format
 */
public class J2WDocxPoiJRExporter
        extends J2WAbstractJRExporter<
            XWPFDocument,
            OutputStreamExporterOutput,
            J2WDocxExporterContext,
            J2WDocxPoiHelper.J2WDocxPrintElementVisitorContext
            > {

    /**
     * @brief exporter id
     */
    public static final String J2W_DOCX_EXPORTER_KEY = "net.sf.jasperreports..j2w.poi.docx";

    /**
     * @brief exporter properties prefix key declaration
     */
    protected static final String J2W_DOCX_EXPORTER_PROPERTIES_PREFIX
            = "net.sf.jasperreports.export.j2w.poi.docx.";

    /**
     * @brief Main constructor
     *
     * @param jasperReportsContext the report execution context
     */
    public J2WDocxPoiJRExporter(JasperReportsContext jasperReportsContext) {
        super(jasperReportsContext);
    }

    @Override
    protected J2WDocxExporterContext createNewExporterContext() {
        // Each call builds a new context with its own empty XWPFDocument, so separate contexts
        // never share a document.
        return new SimpleJ2WDocxExporterContext();
    }

    @Override
    protected Class<J2WExporterConfiguration> getConfigurationInterface() {
        return J2WExporterConfiguration.class;
    }

    @Override
    protected Class<J2WReportConfiguration> getItemConfigurationInterface() {
        return J2WReportConfiguration.class;
    }

    @Override
    protected void ensureOutput() {
        // A default output is created only when none was configured, so an output set by the
        // caller is kept.
        if (exporterOutput == null) {
            exporterOutput = new SimpleJ2WOutputStreamExporterOutput(true);
        }
    }

    @Override
    public String getExporterKey() {
        return J2W_DOCX_EXPORTER_KEY;
    }

    @Override
    public String getExporterPropertiesPrefix() {
        return J2W_DOCX_EXPORTER_PROPERTIES_PREFIX;
    }

    @Override
    protected J2WDocxPoiHelper.J2WDocxPrintElementVisitorContext createVisitorContext() {
        return new J2WDocxPoiHelper.J2WDocxPrintElementVisitorContext();
    }

    @Override
    protected PrintElementVisitor<J2WDocxPoiHelper.J2WDocxPrintElementVisitorContext> createPrintElementVisitor() {
        // The visitor gets the inherited allSelector and this exporter's reports context.
        return new J2WDocxPoiHelper.J2WDocxPrintElementVisitor(allSelector, getJasperReportsContext());
    }

    @Override
    protected void prepareDocument(J2WDocxPoiHelper.J2WDocxPrintElementVisitorContext context, JasperPrint report, boolean firstReport) {
        // The firstReport flag, the report and the context go to the helper unchanged.
        J2WDocxPoiHelper.prepareNewDocument(firstReport, context, report);
    }

    @Override
    protected void prepareNewPage(J2WDocxPoiHelper.J2WDocxPrintElementVisitorContext context, JRPrintPage jrPage, int pageNumber, PageOrder pageOrder) {
        // Page status in the context is cleared before the helper prepares the page, so status
        // left from the previous page does not carry into this one.
        context.resetPageStatus();
        J2WDocxPoiHelper.prepareNewPage(context, jrPage, pageNumber, pageOrder);
    }

    @Override
    protected void finalizePage(J2WDocxPoiHelper.J2WDocxPrintElementVisitorContext context, JRPrintPage jrPage, int pageNumber, PageOrder pageOrder) {
        // Finishing the page is left to the helper, which gets the same page, number and order
        // that prepareNewPage received.
        J2WDocxPoiHelper.finalizePage(context, jrPage, pageNumber, pageOrder);
    }

    /**
     * @brief DOCX Exporter context implementation
     */
    private class SimpleJ2WDocxExporterContext extends JRAbstractExporter.BaseExporterContext implements J2WDocxExporterContext {

        /**
         * Created together with the context, and getDocument returns this same instance on every
         * call.
         */
        private XWPFDocument document = new XWPFDocument();

        private SimpleJ2WDocxExporterContext() {
            // The qualified super call runs the constructor of the inner BaseExporterContext with
            // this exporter as its enclosing instance.
            J2WDocxPoiJRExporter.this.super();
        }

        @Override
        public XWPFDocument getDocument() {
            return document;
        }

        @Override
        public void writeReport(XWPFDocument document, OutputStreamExporterOutput output) throws JRException {
            try {
                // The document is written to the exporter's own output stream, then the output is
                // closed as soon as writing ends, also when it fails.
                document.write(exporterOutput.getOutputStream());
            } catch (IOException e) {
                // The IOException is wrapped in a JRException and kept as the cause, so callers
                // deal only with the method's declared exception.
                throw new JRException("Write document error", e);
            } finally {
                exporterOutput.close();
            }
        }
    }

}
