/*
 * Command-line runner that compiles each JRXML path from the third argument on and fills it with
 * an empty data source of the given record count. It then hands the whole list of prints to two
 * exporters in turn. Both exporters get the same prints and write files that share the output
 * prefix, one ending "-poi.docx" and one "-docx4j.docx". Parsing, compiling and filling finish
 * before any file is opened, so a report that fails stops the run before any output is written.
 */
package it.discovery.jasperreports.jasper2word.example;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import it.discovery.jasperreports.jasper2word.J2WAbstractJRExporter;
import it.discovery.jasperreports.jasper2word.J2WDocx4jJRExporter;
import it.discovery.jasperreports.jasper2word.J2WDocxPoiJRExporter;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.export.OutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;

/**
 * Compiles and fills the given JRXML reports, then exports them all, in order, into one .docx with
 * each exporter.
 */
public class J2WExample {

    public static void main(String[] args) {
        // A prefix, a record count and at least one report are required; with fewer the program
        // exits with status 2.
        if (args.length < 3) {
            System.err.println("Usage: J2WExample <output-prefix> <records> <report.jrxml>...");
            System.exit(2);
        }
        try {
            // A count that is not an integer throws NumberFormatException, which is caught below
            // and reported with exit status 1.
            int records = Integer.parseInt(args[1]);
            List<JasperPrint> prints = new ArrayList<>();
            for (int i = 2; i < args.length; i++) {
                JasperReport report = JasperCompileManager.compileReport(args[i]);
                prints.add(JasperFillManager.fillReport(report, new HashMap<String, Object>(), new JREmptyDataSource(records)));
            }
            JasperReportsContext jrContext = DefaultJasperReportsContext.getInstance();
            // The parent directory of the prefix is created so both output files can be opened;
            // taking the absolute file first gives a bare prefix such as "out" a parent too.
            new File(args[0]).getAbsoluteFile().getParentFile().mkdirs();

            export(new J2WDocxPoiJRExporter(jrContext), prints, args[0] + "-poi.docx");
            export(new J2WDocx4jJRExporter(jrContext), prints, args[0] + "-docx4j.docx");
        } catch (JRException | NumberFormatException e) {
            System.err.println("Export failed: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * The input and output are set on the exporter before exportReport, which reads both; the file
     * path is printed only if the export returns without throwing.
     */
    private static void export(J2WAbstractJRExporter<?, OutputStreamExporterOutput, ?, ?> exporter, List<JasperPrint> prints, String file) throws JRException {
        exporter.setExporterInput(SimpleExporterInput.getInstance(prints));
        exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(file));
        exporter.exportReport();
        System.out.println(file);
    }
}
