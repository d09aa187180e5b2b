/*
 * Tests of the docx4j exporter that send a filled report through an in-memory .docx and inspect
 * the reloaded package. Each test fills a compiled JRXML with an empty data source and exports it
 * with export. It then checks body blocks through body, the marshalled XML as a string, table
 * cells through cell, or the header, footer and image parts. The report is compiled once per class
 * in compileReport and shared by the tests that call fill; the grid test compiles its own report.
 */
package it.discovery.jasperreports.jasper2word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.docx4j.TextUtils;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.wml.P;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tr;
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

public class J2WDocx4jJRExporterTest {

	private static JasperReport report;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void compileReport() throws Exception {
		// Runs once before any test, and fill depends on this static field being set.
		report = JasperCompileManager.compileReport(J2WDocx4jJRExporterTest.class.getResourceAsStream("/report.jrxml"));
	}

	/**
	 * The export goes into a byte buffer and is reloaded with docx4j, so the assertions see the
	 * document as a reader of the file would, not the exporter's in-memory objects.
	 */
	private static WordprocessingMLPackage export(JasperPrint print) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		J2WDocx4jJRExporter exporter = new J2WDocx4jJRExporter(DefaultJasperReportsContext.getInstance());
		exporter.setExporterInput(new SimpleExporterInput(print));
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
		exporter.exportReport();
		return WordprocessingMLPackage.load(new ByteArrayInputStream(out.toByteArray()));
	}

	private static JasperPrint fill(int records) throws Exception {
		return fill(records, new HashMap<String, Object>());
	}

	private static JasperPrint fill(int records, Map<String, Object> parameters) throws Exception {
		return JasperFillManager.fillReport(report, parameters, new JREmptyDataSource(records));
	}

	/**
	 * Gathers all text under a docx4j object, such as a paragraph, a row or a whole header, into
	 * one string with no separator between runs or cells; that is why the second row reads "Row
	 * 2Value 2".
	 */
	private static String text(Object content) throws Exception {
		StringWriter writer = new StringWriter();
		TextUtils.extractText(content, writer);
		return writer.toString();
	}

	/**
	 * The text of each body paragraph, and "table" for each table.
	 */
	private static List<String> body(WordprocessingMLPackage document) throws Exception {
		List<String> blocks = new ArrayList<>();
		for (Object block : document.getMainDocumentPart().getContent()) {
			// Body content may come wrapped in a JAXBElement, and unwrapping exposes the P or Tbl;
			// any other block is recorded as an empty string, the same as a paragraph with no
			// text.
			Object value = XmlUtils.unwrap(block);
			blocks.add(value instanceof P ? text(value) : value instanceof Tbl ? "table" : "");
		}
		return blocks;
	}

	@Test
	public void exportsTextTableHeaderAndFooter() throws Exception {
		WordprocessingMLPackage document = export(fill(3));

		List<String> blocks = body(document);
		assertTrue(blocks.toString(), blocks.contains("Report title"));
		assertTrue(blocks.toString(), blocks.contains("After the gap"));
		// The ellipse is outlined in its line colour and filled with its background colour.
		String xml = XmlUtils.marshaltoString(document.getMainDocumentPart().getJaxbElement(), true);
		assertTrue(xml, xml.contains("strokecolor=\"#0000ff\"") && xml.contains("fillcolor=\"#ffff00\""));
		// Proportional 1.5 is one and a half lines in Word's auto unit.
		assertTrue(xml, xml.contains("w:line=\"360\""));

		Tbl table = (Tbl) XmlUtils.unwrap(document.getMainDocumentPart().getContent().get(blocks.indexOf("table")));
		// fill(3) gives three records, so three rows are expected; index 1 is the row of the
		// second record.
		assertEquals(3, table.getContent().size());
		assertEquals("Row 2Value 2", text(table.getContent().get(1)).trim());

		StringBuilder headers = new StringBuilder();
		StringBuilder footers = new StringBuilder();
		// Header and footer text lives in separate parts, not in the main document, so it is
		// gathered from every header and footer part in the package.
		for (Part part : document.getParts().getParts().values()) {
			if (part instanceof HeaderPart) {
				headers.append(text(((HeaderPart) part).getJaxbElement()));
			} else if (part instanceof FooterPart) {
				footers.append(text(((FooterPart) part).getJaxbElement()));
			}
		}
		assertTrue(headers.toString(), headers.toString().contains("Page header"));
		assertTrue(footers.toString(), footers.toString().contains("Page 1"));
	}

	@Test
	public void exportsAnImage() throws Exception {
		File image = folder.newFile("image.png");
		// A 20 by 10 PNG written to a temporary folder; its path is passed as the report's IMAGE
		// parameter.
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", image);
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("IMAGE", image.getPath());

		WordprocessingMLPackage document = export(fill(1, parameters));
		// Outside a table the drawing is placed in EMU: x 20 points is 254000.
		String xml = XmlUtils.marshaltoString(document.getMainDocumentPart().getJaxbElement(), true);
		assertTrue(xml, xml.contains("<wp:simplePos x=\"254000\""));
		int images = 0;
		for (Part part : document.getParts().getParts().values()) {
			if (part instanceof BinaryPartAbstractImage) {
				// Each image part is checked for its content type, and the count afterwards shows
				// the picture was stored only once.
				assertEquals("image/png", part.getContentType());
				images++;
			}
		}
		assertEquals(1, images);
	}

	/**
	 * row and col are positions in the content lists of the table and the row, so they count only
	 * the cells present in that row.
	 */
	private static Object cell(Object table, int row, int col) {
		Tr tr = (Tr) XmlUtils.unwrap(((Tbl) XmlUtils.unwrap(table)).getContent().get(row));
		return XmlUtils.unwrap(tr.getContent().get(col));
	}

	@Test
	public void spanningCellsAndFramesKeepTheirPlaceInTheGrid() throws Exception {
		JasperReport grid = JasperCompileManager.compileReport(J2WDocx4jJRExporterTest.class.getResourceAsStream("/grid.jrxml"));
		// Two records give two detail rows, and so two frames and two nested tables.
		WordprocessingMLPackage document = export(JasperFillManager.fillReport(grid, new HashMap<String, Object>(), new JREmptyDataSource(2)));
		// The nested tables leave no spacer paragraph in the body.
		assertEquals(Arrays.asList("table", "", "table", "plain bold", "table"), body(document));
		// Blocks 0, 2 and 4 are the three tables in the list just asserted; 300 points are 6000
		// twentieths and 200 points are 4000, the values the next assertions read.
		List<Object> content = document.getMainDocumentPart().getContent();
		// The wide cell spans the 100 and 200 point columns.
		assertEquals(6000, ((Tc) cell(content.get(0), 0, 0)).getTcPr().getTcW().getW().intValue());
		// The framed table starts at the frame, 200 points from the left margin.
		assertEquals(4000, ((Tbl) XmlUtils.unwrap(content.get(2))).getTblPr().getTblInd().getW().intValue());
		// Each detail row's frame holds its own table in its cell.
		assertEquals("In 2Out 2", text(((Tc) cell(content.get(4), 1, 1)).getContent().get(0)).trim());
	}

	@Test
	public void spacingPolicyPropertyChoosesBlankParagraphsOrSpacingOnly() throws Exception {
		// With no property set the policy is EDITABLE, so the gap between the title and "After the
		// gap" should hold at least one blank paragraph.
		List<String> editable = body(export(fill(1)));
		List<String> between = editable.subList(editable.indexOf("Report title") + 1, editable.indexOf("After the gap"));
		assertTrue(between.toString(), between.contains(""));

		JasperPrint fixedPrint = fill(1);
		// The property is set on this print only, so it replaces the EDITABLE default for this
		// export alone.
		fixedPrint.setProperty(J2WReportConfiguration.PROPERTY_SPACING_POLICY, "FIXED");
		List<String> fixed = body(export(fixedPrint));
		// Under FIXED the gap is written as paragraph spacing only, so the two paragraphs are
		// adjacent blocks.
		assertEquals(fixed.indexOf("Report title") + 1, fixed.indexOf("After the gap"));
	}
}
