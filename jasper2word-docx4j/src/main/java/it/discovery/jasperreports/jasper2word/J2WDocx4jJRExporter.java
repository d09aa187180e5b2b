/*
 * Adapts the generic jasper2word exporter to docx4j, turning a JasperPrint into a Word package
 * that is written to an output stream. Each exporter context holds a fresh, empty
 * WordprocessingMLPackage, which is filled through a docx visitor and then saved. The document,
 * page-start and page-end hooks all delegate to J2WDocx4jHelper and share one visitor context that
 * carries the per-page state. When no output has been set, a default stream output is created
 * before writing.
 */
package it.discovery.jasperreports.jasper2word;

import it.discovery.jasperreports.jasper2word.J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext;
import it.discovery.jasperreports.jasper2word.J2WDocx4jHelper.J2WDocxPrintElementVisitor;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.PrintElementVisitor;
import net.sf.jasperreports.export.OutputStreamExporterOutput;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

public class J2WDocx4jJRExporter extends J2WAbstractJRExporter<WordprocessingMLPackage, OutputStreamExporterOutput, J2WDocx4jExporterContext, J2WDocx4jPrintElementVisitorContext> {
   
     /**
      * Prefix under which docx-specific exporter properties are looked up;
      * getExporterPropertiesPrefix returns it.
      */
     protected static final String J2W_DOCX_EXPORTER_PROPERTIES_PREFIX = "net.sf.jasperreports.export.j2w.docx4j.docx.";
    public static final String J2W_DOCX_EXPORTER_KEY = "net.sf.jasperreports..j2w.docx4j.docx";


  public J2WDocx4jJRExporter(JasperReportsContext jasperReportsContext)
    {
      super(jasperReportsContext);
    }

    /**
     * Creating the package can throw the checked InvalidFormatException, which is rethrown wrapped
     * in a JRRuntimeException.
     */
    @Override
    protected J2WDocx4jExporterContext createNewExporterContext() {
        try {
            return new SimpleJ2WDocxExporterContext();
        } catch (InvalidFormatException ex) {
            throw new JRRuntimeException(ex);
        }
    }

    @Override
    protected Class<J2WExporterConfiguration> getConfigurationInterface() {
        return J2WExporterConfiguration.class;
    }

    @Override
    protected Class<J2WReportConfiguration> getItemConfigurationInterface() {
       return J2WReportConfiguration.class;
    }

    /**
     * A default output is filled in only when the caller set none, so an output configured
     * beforehand is kept.
     */
    @Override
    protected void ensureOutput() {
        if (exporterOutput == null)
        {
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
        protected J2WDocx4jPrintElementVisitorContext createVisitorContext()
        {
            return new J2WDocx4jPrintElementVisitorContext();
        }

    /**
     * Each call builds a new visitor, bound to allSelector and to this exporter's
     * JasperReportsContext.
     */
    @Override
    protected PrintElementVisitor<J2WDocx4jPrintElementVisitorContext> createPrintElementVisitor() {
        return new J2WDocxPrintElementVisitor(allSelector,this.getJasperReportsContext());
    }

    @Override
    protected void prepareDocument(J2WDocx4jPrintElementVisitorContext context, JasperPrint jasperPrint, boolean firstReport) {
        J2WDocx4jHelper.prepareNewDocument(firstReport, context, jasperPrint);
    }

    @Override
    protected void prepareNewPage(J2WDocx4jPrintElementVisitorContext context,JRPrintPage jrPage,int pageIndex,J2WAbstractJRExporter.PageOrder order) {
        // Page status is cleared before the helper prepares the page, so state gathered on the
        // previous page is not carried into this one.
        context.resetPageStatus();
        J2WDocx4jHelper.prepareNewPage(context, jrPage, pageIndex, order);
    }

    @Override
    protected void finalizePage(J2WDocx4jPrintElementVisitorContext context,JRPrintPage jrPage,int pageIndex,J2WAbstractJRExporter.PageOrder order) {
        J2WDocx4jHelper.finalizePage(context, jrPage, pageIndex, order);
    }

    /**
     * Declared as an inner class so that writeReport can reach the enclosing exporter's
     * exporterOutput.
     */
    private class SimpleJ2WDocxExporterContext extends JRAbstractExporter.BaseExporterContext implements J2WDocx4jExporterContext {
        private WordprocessingMLPackage document;

        private SimpleJ2WDocxExporterContext() throws InvalidFormatException {
            // Every context starts from a fresh, empty package, and a failure here surfaces
            // through createNewExporterContext as a JRRuntimeException.
            document = WordprocessingMLPackage.createPackage();
        }

        @Override
        public WordprocessingMLPackage getDocument() {
            return document;
        }

        @Override
        public void writeReport(WordprocessingMLPackage document, OutputStreamExporterOutput output) throws JRException {
            // Saves the package into the stream of the enclosing exporter's exporterOutput.
            try {
                // The output is closed after the save, also when a Docx4JException surfaces as
                // JRException.
                document.save(exporterOutput.getOutputStream());
            } catch (Docx4JException ex) {
                throw new JRException("Write document error",ex);
            } finally {
                exporterOutput.close();
            }
        }

    }

}
