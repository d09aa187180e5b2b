/*
 * Tests the Word exporter end to end: each test fills a JasperReports template from an empty data
 * source, exports it into an in-memory byte stream, then reopens those bytes with Apache POI and
 * checks paragraphs, tables, headers, footers, pictures and raw XML. The main template is compiled
 * once per class and shared by the fill helpers, while the grid template is compiled anew on each
 * call. One test writes its image into a per-test temporary folder, and another swaps standard
 * output and restores it afterwards.
 */
package it.discovery.jasperreports.jasper2word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlOptions;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;

public class J2WDocxPoiJRExporterTest {

    /**
     * Set once in compileReport before any test runs; both fill overloads depend on it.
     */
    private static JasperReport report;

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void compileReport() throws Exception {
        // Loads /report.jrxml from the test classpath; if it is missing, class setup fails and so
        // does every test.
        report = JasperCompileManager.compileReport(J2WDocxPoiJRExporterTest.class.getResourceAsStream("/report.jrxml"));
    }

    private static JasperPrint fill(String title, int records) throws Exception {
        // A fresh mutable map is required because the three-argument overload writes TITLE into
        // it.
        return fill(title, records, new HashMap<String, Object>());
    }

    private static JasperPrint fill(String title, int records, Map<String, Object> parameters) throws Exception {
        // The caller's map is changed in place, so the map built in exportsAnImage also ends up
        // holding TITLE.
        parameters.put("TITLE", title);
        // JREmptyDataSource(records) yields that many rows with no field values, so the row count
        // alone drives the detail band; the three-row table check relies on three records here.
        return JasperFillManager.fillReport(report, parameters, new JREmptyDataSource(records));
    }

    private static J2WDocxPoiJRExporter exporter(JasperPrint... prints) {
        J2WDocxPoiJRExporter exporter = new J2WDocxPoiJRExporter(DefaultJasperReportsContext.getInstance());
        // Arrays.asList keeps the varargs order, which the multi-report test relies on to find
        // First before Second.
        exporter.setExporterInput(SimpleExporterInput.getInstance(Arrays.asList(prints)));
        return exporter;
    }

    /**
     * Parsing the exported bytes back means the assertions see the document as a reader of the
     * file would, not the exporter's internal state.
     */
    private static XWPFDocument export(JasperPrint... prints) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        J2WDocxPoiJRExporter exporter = exporter(prints);
        exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
        exporter.exportReport();
        return new XWPFDocument(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * getParagraphs returns top-level body paragraphs only, so text inside table cells is not
     * collected, and an empty paragraph adds "".
     */
    private static List<String> bodyTexts(XWPFDocument document) {
        List<String> texts = new ArrayList<>();
        for (XWPFParagraph paragraph : document.getParagraphs()) {
            texts.add(paragraph.getText());
        }
        return texts;
    }

    @Test
    public void exportsTextTableHeaderAndFooter() throws Exception {
        XWPFDocument document = export(fill("Report title", 3));

        List<String> texts = bodyTexts(document);
        assertTrue(texts.toString(), texts.contains("Report title"));
        assertTrue(texts.toString(), texts.contains("After the gap"));
        // The ellipse is outlined in its line colour and filled with its background colour.
        String xml = document.getDocument().xmlText();
        assertTrue(xml, xml.contains("strokecolor=\"#0000ff\"") && xml.contains("fillcolor=\"#ffff00\""));
        // Proportional 1.5 is one and a half lines in Word's auto unit.
        assertTrue(xml, xml.contains("w:line=\"360\""));
        // The shapes and the two-line text give a valid WordprocessingML body.
        List<XmlError> errors = new ArrayList<>();
        // Schema validation collects its errors into the list, so a failure message shows each
        // error.
        boolean valid = document.getDocument().validate(new XmlOptions().setErrorListener(errors));
        assertTrue(errors.toString(), valid);

        assertEquals(1, document.getTables().size());
        XWPFTable table = document.getTables().get(0);
        // Three rows for three records: one row per detail band.
        assertEquals(3, table.getRows().size());
        // Rows and cells are zero-based, so getRow(1) is the second record, labelled "Row 2".
        assertEquals("Row 2", table.getRow(1).getCell(0).getText());
        assertEquals("Value 3", table.getRow(2).getCell(1).getText());

        assertEquals(1, document.getHeaderList().size());
        assertTrue(document.getHeaderList().get(0).getText().contains("Page header"));
        assertEquals(1, document.getFooterList().size());
        assertTrue(document.getFooterList().get(0).getText().contains("Page 1"));

        // The title's 1 point box is written in eighths of a point.
        XWPFParagraph title = document.getParagraphs().get(texts.indexOf("Report title"));
        // Border sizes are in eighths of a point, so 1 point × 8 = 8.
        assertEquals(BigInteger.valueOf(8), title.getCTP().getPPr().getPBdr().getTop().getSz());
    }

    private static XWPFDocument exportGrid() throws Exception {
        // Compiled on every call, unlike the shared report, because only the grid tests use it.
        JasperReport grid = JasperCompileManager.compileReport(J2WDocxPoiJRExporterTest.class.getResourceAsStream("/grid.jrxml"));
        // Two records give two detail rows in the third table.
        return export(JasperFillManager.fillReport(grid, new HashMap<String, Object>(), new JREmptyDataSource(2)));
    }

    @Test
    public void spanningCellsAndFramesKeepTheirPlaceInTheGrid() throws Exception {
        // Widths are in twentieths of a point: the spanned columns give (100 + 200) × 20 = 6000,
        // and the frame offset gives 200 × 20 = 4000.
        XWPFDocument document = exportGrid();
        List<XWPFTable> tables = document.getTables();
        // getTables lists only top-level tables in body order; tables nested inside cells are not
        // counted.
        assertEquals(3, tables.size());
        // The wide cell spans the 100 and 200 point columns.
        assertEquals(BigInteger.valueOf(6000), tables.get(0).getRow(0).getCell(0).getCTTc().getTcPr().getTcW().getW());
        // The framed table starts at the frame, 200 points from the left margin.
        assertEquals(BigInteger.valueOf(4000), tables.get(1).getCTTbl().getTblPr().getTblInd().getW());
        // Each detail row's frame holds its own table in its cell, and the body ends with the
        // detail table: the nested tables leave no spacer paragraph in it.
        XWPFTable rows = tables.get(2);
        // Row 1 is the second detail record; its frame's table is reached through getTables on the
        // cell, not on the document.
        assertEquals("In 2", rows.getRow(1).getCell(1).getTables().get(0).getRow(0).getCell(0).getText());
        List<?> body = document.getBodyElements();
        // The last body element must be the detail table itself, so a trailing paragraph would
        // fail this check.
        assertEquals(rows, body.get(body.size() - 1));
    }

    @Test
    public void regularWeightInStyledTextIsNotBold() throws Exception {
        XWPFDocument document = exportGrid();
        List<String> texts = bodyTexts(document);
        // The first run comes from the regular-weight styled text and the last from the bold part.
        List<XWPFRun> runs = document.getParagraphs().get(texts.indexOf("plain bold")).getRuns();
        assertFalse(runs.get(0).isBold());
        assertTrue(runs.get(runs.size() - 1).isBold());
    }

    @Test
    public void exportsAnImage() throws Exception {
        File image = folder.newFile("image.png");
        // A new BufferedImage starts all black; only its PNG format matters to the check below.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", image);
        Map<String, Object> parameters = new HashMap<>();
        // The template reads the image from this file path.
        parameters.put("IMAGE", image.getPath());

        XWPFDocument document = export(fill("Report title", 1, parameters));
        assertEquals(1, document.getAllPictures().size());
        assertEquals(XWPFDocument.PICTURE_TYPE_PNG, document.getAllPictures().get(0).getPictureType());
    }

    @Test
    public void severalReportsGoIntoOneDocumentInOrder() throws Exception {
        XWPFDocument document = export(fill("First", 1), fill("Second", 1));

        List<String> texts = bodyTexts(document);
        assertTrue(texts.indexOf("First") >= 0);
        assertTrue(texts.indexOf("First") < texts.indexOf("Second"));
        // Each report brings its own detail table and its own page header.
        assertEquals(2, document.getTables().size());
        assertEquals(2, document.getHeaderList().size());
        // The first report's page closes its own section; the last page uses the body's.
        XWPFParagraph sectionEnd = null;
        for (XWPFParagraph paragraph : document.getParagraphs()) {
            // A section break in paragraph properties closes a section; the loop keeps the last
            // such paragraph.
            if (paragraph.getCTP().getPPr() != null && paragraph.getCTP().getPPr().getSectPr() != null) {
                sectionEnd = paragraph;
            }
        }
        assertNotNull(sectionEnd);
        // The break must come before the second report's title, so each report gets its own
        // section.
        assertTrue(document.getParagraphs().indexOf(sectionEnd) < texts.indexOf("Second"));
        // The final section's settings sit directly on the body rather than on a paragraph.
        assertNotNull(document.getDocument().getBody().getSectPr());
    }

    @Test
    public void spacingPolicyPropertyChoosesBlankParagraphsOrSpacingOnly() throws Exception {
        List<String> editable = bodyTexts(export(fill("Report title", 1)));
        // With the default policy, the gap between the two texts is filled with blank paragraphs,
        // which show up here as "".
        List<String> between = editable.subList(editable.indexOf("Report title") + 1, editable.indexOf("After the gap"));
        assertTrue(between.toString(), between.contains(""));

        JasperPrint fixedPrint = fill("Report title", 1);
        // With FIXED, the gap is kept as spacing only, so "After the gap" is the very next body
        // paragraph.
        fixedPrint.setProperty(J2WReportConfiguration.PROPERTY_SPACING_POLICY, "FIXED");
        List<String> fixed = bodyTexts(export(fixedPrint));
        assertEquals(fixed.indexOf("Report title") + 1, fixed.indexOf("After the gap"));
    }

    @Test
    public void withoutOutputTheDocumentGoesToStandardOutput() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is restored in finally so that a failing export cannot leave later tests
        // writing into this buffer.
        PrintStream standardOutput = System.out;
        System.setOut(new PrintStream(out));
        try {
            // No exporter output is set, so the exporter writes the document to standard output.
            exporter(fill("To standard output", 1)).exportReport();
        } finally {
            System.setOut(standardOutput);
        }
        // The captured bytes must parse as a complete document, not just contain the text.
        XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(out.toByteArray()));
        assertTrue(bodyTexts(document).contains("To standard output"));
    }
}
