/*
 * Turns filled JasperReports pages into a docx4j WordprocessingML package. Static helpers prepare
 * each report and page: report styles are copied into the style part, and pages get a page size,
 * margins and their own header and footer parts, with section properties held in a paragraph that
 * finalizePage appends after the page content. The nested visitor receives print elements and,
 * using positions from J2WGridPageLayout, writes them as paragraphs and runs, cells of generated
 * tables, anchored pictures or VML shapes. State is shared through
 * J2WDocx4jPrintElementVisitorContext: the per-page table cache, the current header and footer,
 * the current section, the style-name remap and the last written Y per document part, which drives
 * the vertical spacing. Call prepareNewDocument once per report, then prepareNewPage, the element
 * visits and finalizePage for each page.
 */
package it.discovery.jasperreports.jasper2word;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.text.AttributedCharacterIterator;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.xml.bind.JAXBElement;

import net.sf.jasperreports.engine.JRBoxContainer;
import net.sf.jasperreports.engine.JRGenericPrintElement;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.JRParagraph;
import net.sf.jasperreports.engine.JRPen;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintEllipse;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintLine;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintRectangle;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.JRStyledTextAttributeSelector;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.PrintElementVisitor;
import net.sf.jasperreports.engine.Renderable;
import net.sf.jasperreports.engine.RenderableUtil;
import net.sf.jasperreports.engine.base.JRBaseStyle;
import net.sf.jasperreports.engine.base.JRBoxPen;
import net.sf.jasperreports.engine.fill.JRTemplatePrintElement;
import net.sf.jasperreports.engine.type.FillEnum;
import net.sf.jasperreports.engine.type.LineDirectionEnum;
import net.sf.jasperreports.engine.type.LineSpacingEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.RenderableTypeEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;
import net.sf.jasperreports.engine.util.JRStyledText;

import org.docx4j.dml.CTPositiveSize2D;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.wml.CTHeight;
import org.docx4j.wml.CTShd;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.Pict;

/**
 * Holds only static helpers and nested types; the private constructor keeps it from being
 * instantiated.
 */
class J2WDocx4jHelper {

	/**
	 * Written where no explicit color applies; stringToColorParse turns this value back into null,
	 * so the two helpers treat it as "no color".
	 */
	private static final String COLOR_AUTO = "auto";

	private J2WDocx4jHelper() {
	}

	/**
	 * Returns the docx table for the table that holds tablePos, building it on the first request.
	 * Results are cached in context.tables by table id, and resetPageStatus replaces that map, so
	 * each table is built at most once per page. A later call for another cell of the same table
	 * only marks TABLE as the last element and returns the cached entry.
	 */
	static TableDocInfo buildTables(J2WGridPageLayout.ComponentPositionInTable tablePos, J2WDocx4jPrintElementVisitorContext context) {
		Map<Integer, TableDocInfo> tables = context.tables;
		J2WGridPageLayout.ComponentTableInfo table = tablePos.getTableInfo();

		TableDocInfo res = tables.get(table.getTableId());

		if (res == null) {

			// A spacer paragraph comes before a new table in two cases. One is when the last thing
			// written was a table, so the two stay apart. The other is when there is vertical room
			// above the table for the spacer to take up. A nested table goes into its parent cell
			// and gets none.
			if (!(table.getParent() instanceof J2WGridPageLayout.ComponentPositionInTable) && (context.getLastDocxElement() == J2WAbstractPrintElementVisitorContext.LastDocxElement.TABLE || context.getLastY(tablePos.getDocumentPart()) < tablePos.getTableInfo().getY())) {
				org.docx4j.wml.R run = context.objectFactory.createR();
				org.docx4j.wml.P paragraph = context.objectFactory.createP();
				paragraph.setPPr(context.objectFactory.createPPr());
				org.docx4j.wml.PPr pPr = paragraph.getPPr();
				pPr.setPStyle(context.objectFactory.createPPrBasePStyle());
				pPr.getPStyle().setVal("Normal");
				run.setRPr(context.objectFactory.createRPr());
				pPr.setSpacing(context.objectFactory.createPPrBaseSpacing());
				PPrBase.Spacing spacing = pPr.getSpacing();

				spacing.setBefore(BigInteger.ZERO);
				spacing.setBeforeLines(BigInteger.ZERO);
				spacing.setAfterLines(BigInteger.ZERO);

				if (context.getLastY(tablePos.getDocumentPart()) < tablePos.getTableInfo().getY()) {
					// The distance from the last written Y to the table top is converted from
					// points and halved. For example, a table at y 130 after content ending at y
					// 100 gives the converted value of 30 points, divided by 2.
					BigInteger gap = EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, tablePos.getTableInfo().getY() - context.getLastY(tablePos.getDocumentPart())).divide(BigInteger.valueOf(2));

					// When the halved gap is 240 or more, spacing after is zero and the exact line
					// is twice the gap; otherwise after and line each take the gap. Either way
					// line plus after equals twice the halved gap, so the spacer fills about the
					// whole vertical distance, less any rounding from the division.
					BigInteger check = BigInteger.valueOf(240);
					if (gap.min(check).equals(check)) {
						spacing.setAfter(BigInteger.ZERO);
						spacing.setLine(gap.add(gap));
					} else {
						spacing.setAfter(gap);
						spacing.setLine(gap);
					}
					spacing.setLineRule(org.docx4j.wml.STLineSpacingRule.EXACT);
				} else {
					// Reached only when the previous element was a table and there is no vertical
					// room. An exact line height of one unit keeps the separating paragraph as
					// small as the rule allows.
					spacing.setAfter(BigInteger.ZERO);
					spacing.setLineRule(org.docx4j.wml.STLineSpacingRule.EXACT);
					spacing.setLine(BigInteger.ONE);
				}

				paragraph.getContent().add(run);

				// The spacer goes into the same part as the table that follows it, so header and
				// footer tables get their spacers inside their own parts.
				if (tablePos.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.HEADER) {
					context.headerContent.getContent().add(paragraph);
				} else if (tablePos.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.FOOTER) {
					context.footerContent.getContent().add(paragraph);
				} else {
					context.getDocument().getMainDocumentPart().getContent().add(paragraph);
				}
			}

			// A nested table is placed inside a cell of its parent, so the parent must exist
			// first. The recursive call returns the cached parent if it was already built, or
			// builds it, with its own spacer and lastY update.
			TableDocInfo parent = null;
			if (table.getParent() instanceof J2WGridPageLayout.ComponentPositionInTable) {
				parent = buildTables((J2WGridPageLayout.ComponentPositionInTable) table.getParent(), context);
			}

			int[] rowsHeight = table.getRows();
			int[] columnsWidth = table.getColumns();
			// Index 0 holds zero and index i+1 holds the right edge of column i.
			BigInteger[] columnsX = new BigInteger[columnsWidth.length + 1];
			columnsX[0] = BigInteger.ZERO;
			org.docx4j.wml.Tbl docxTable = context.objectFactory.createTbl();
			// One row per entry of getRows, each holding one cell per column. The height rule
			// chosen below depends on isForceRowHeight, and the value is converted from points.
			for (int rowHeight : rowsHeight) {
				org.docx4j.wml.Tr tr = context.objectFactory.createTr();
				org.docx4j.wml.TrPr trPr = tr.getTrPr();
				if (trPr == null) {
					trPr = context.objectFactory.createTrPr();
					tr.setTrPr(trPr);
				}
				CTHeight ctHeight = context.objectFactory.createCTHeight();
				// Forced rows keep their height exactly; otherwise the height rule is left to the
				// content.
				if (table.isForceRowHeight()) {
					ctHeight.setHRule(org.docx4j.wml.STHeightRule.EXACT);
				} else {
					ctHeight.setHRule(org.docx4j.wml.STHeightRule.AUTO);
				}
				ctHeight.setVal(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, rowHeight));
				trPr.getCnfStyleOrDivIdOrGridBefore().add(context.objectFactory.createCTTrPrBaseTrHeight(ctHeight));

				for (int columnWidth : columnsWidth) {
					org.docx4j.wml.Tc tc = context.objectFactory.createTc();

					tr.getContent().add(tc);
					// Each new cell starts with an empty paragraph, which findParagraph later
					// reuses as the place to write the element in that cell.
					tc.getContent().add(context.objectFactory.createP());
					org.docx4j.wml.TcPr tcPr = tc.getTcPr();
					if (tcPr == null) {
						tcPr = context.objectFactory.createTcPr();
						tc.setTcPr(tcPr);
					}
					org.docx4j.wml.TblWidth w = context.objectFactory.createTblWidth();
					w.setType("dxa");
					w.setW(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, columnWidth));
					tcPr.setTcW(w);
				}
				docxTable.getContent().add(tr);
			}

			// Table width and left indent use the "dxa" width type, with values converted from
			// points into th20_POINTS.
			org.docx4j.wml.TblWidth tblWidth = context.objectFactory.createTblWidth();
			tblWidth.setW(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, table.getWidth()));
			tblWidth.setType("dxa");

			org.docx4j.wml.TblWidth tblInd = context.objectFactory.createTblWidth();
			// A top-level table is indented from the page's left margin, one nested in a cell from
			// its frame's x.
			if (parent == null)
				tblInd.setW(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, table.getX() - context.getLayout().getPageInfo().getLeftMargin()));
			else
				tblInd.setW(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, table.getX() - table.getParent().getX()));
			tblInd.setType("dxa");

			org.docx4j.wml.TblPr tblPr = context.objectFactory.createTblPr();
			tblPr.setTblW(tblWidth);
			tblPr.setTblInd(tblInd);

			// A bordered table gets single black lines of size 1 on all six edges; otherwise every
			// edge is NONE. Borders for single cells are added later by setTableCellBorders.
			org.docx4j.wml.TblBorders tblBorders = context.objectFactory.createTblBorders();
			if (table.isBordered()) {
				tblBorders.setInsideH(createBorder(context.objectFactory, 1, 2, "000000", org.docx4j.wml.STBorder.SINGLE));
				tblBorders.setInsideV(createBorder(context.objectFactory, 1, 2, "000000", org.docx4j.wml.STBorder.SINGLE));
				tblBorders.setBottom(createBorder(context.objectFactory, 1, 2, "000000", org.docx4j.wml.STBorder.SINGLE));
				tblBorders.setLeft(createBorder(context.objectFactory, 1, 2, "000000", org.docx4j.wml.STBorder.SINGLE));
				tblBorders.setRight(createBorder(context.objectFactory, 1, 2, "000000", org.docx4j.wml.STBorder.SINGLE));
				tblBorders.setTop(createBorder(context.objectFactory, 1, 2, "000000", org.docx4j.wml.STBorder.SINGLE));
			} else {
				tblBorders.setInsideH(createBorder(context.objectFactory, 0, 0, "000000", org.docx4j.wml.STBorder.NONE));
				tblBorders.setInsideV(createBorder(context.objectFactory, 0, 0, "000000", org.docx4j.wml.STBorder.NONE));
				tblBorders.setBottom(createBorder(context.objectFactory, 0, 0, "000000", org.docx4j.wml.STBorder.NONE));
				tblBorders.setLeft(createBorder(context.objectFactory, 0, 0, "000000", org.docx4j.wml.STBorder.NONE));
				tblBorders.setRight(createBorder(context.objectFactory, 0, 0, "000000", org.docx4j.wml.STBorder.NONE));
				tblBorders.setTop(createBorder(context.objectFactory, 0, 0, "000000", org.docx4j.wml.STBorder.NONE));
			}

			tblPr.setTblBorders(tblBorders);

			org.docx4j.wml.TblGrid tblGrid = context.objectFactory.createTblGrid();
			// Fills the grid and the running column edges. For column widths 100, 50 and 80,
			// columnsX holds 0 and then the converted values of 100, 150 and 230.
			for (int i = 0; i < columnsWidth.length; i++) {
				int colWidth = columnsWidth[i];

				org.docx4j.wml.TblGridCol col = context.objectFactory.createTblGridCol();
				tblGrid.getGridCol().add(col);

				BigInteger width = EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, colWidth);
				col.setW(width);
				columnsX[i + 1] = columnsX[i].add(width);
			}

			docxTable.setTblPr(tblPr);
			docxTable.setTblGrid(tblGrid);

			// A top-level table is appended to the part of its position; a nested one replaces the
			// content of its parent's cell.
			if (parent == null) {
				if (tablePos.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.HEADER) {
					context.headerContent.getContent().add(docxTable);
				} else if (tablePos.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.FOOTER) {
					context.footerContent.getContent().add(docxTable);
				} else {
					context.getDocument().getMainDocumentPart().getContent().add(docxTable);
				}
			} else {
				J2WGridPageLayout.ComponentPositionInTable framePos = (J2WGridPageLayout.ComponentPositionInTable) table.getParent();
				// The parent cell is found by the frame's row and column in the parent table.
				// Clearing it drops that cell's starting empty paragraph, so the nested table is
				// its only content until findParagraph adds a paragraph after it.
				org.docx4j.wml.Tr row = (org.docx4j.wml.Tr) parent.table.getContent().get(framePos.getRow());
				org.docx4j.wml.Tc cell = (org.docx4j.wml.Tc) row.getContent().get(framePos.getCol());

				cell.getContent().clear();
				cell.getContent().add(docxTable);
			}

			res = new TableDocInfo(docxTable);
			// The comparator sorts by row, then by descending column, and treats equal points as
			// duplicates, so a cell queued by two regions is removed only once.
			SortedSet<Point> cellToRemove = new TreeSet<Point>(new CellToRemovePointComparator());

			// Merged regions are in grid coordinates: x and y are the first column and row, width
			// and height the number of columns and rows spanned.
			for (Rectangle mergedRegion : table.getMergedRegions()) {
				org.docx4j.wml.Tr row = (org.docx4j.wml.Tr) docxTable.getContent().get(mergedRegion.y);
				org.docx4j.wml.Tc cell = (org.docx4j.wml.Tc) row.getContent().get(mergedRegion.x);

				org.docx4j.wml.TcPr tcPr = cell.getTcPr();
				if (tcPr == null) {
					tcPr = context.objectFactory.createTcPr();
					cell.setTcPr(tcPr);
				}

				// gridSpan widens the first cell across the region's columns; vMerge "restart"
				// opens a vertical merge that the later rows continue.
				if (mergedRegion.width > 1) {
					org.docx4j.wml.TcPrInner.GridSpan gridSpan = context.objectFactory.createTcPrInnerGridSpan();
					gridSpan.setVal(BigInteger.valueOf(mergedRegion.width));
					tcPr.setGridSpan(gridSpan);
				}

				if (mergedRegion.height > 1) {
					org.docx4j.wml.TcPrInner.VMerge vMerge = context.objectFactory.createTcPrInnerVMerge();
					vMerge.setVal("restart");
					tcPr.setVMerge(vMerge);
				}

				org.docx4j.wml.TblWidth tcW = context.objectFactory.createTblWidth();
				// The merged cell width is the distance between column edges. With edges 0, 100,
				// 150 and 230 in converted units, a region at x 1 with width 2 gets columnsX[3]
				// minus columnsX[1], the converted value of 130.
				tcW.setW(columnsX[mergedRegion.x + mergedRegion.width].subtract(columnsX[mergedRegion.x]));
				tcW.setType("dxa");
				tcPr.setTcW(tcW);

				// Walks every cell of the region once to queue removals and mark the continuing
				// cells.
				for (int rowIndex = mergedRegion.y; rowIndex < mergedRegion.height + mergedRegion.y; rowIndex++) {
					org.docx4j.wml.Tr rowSpan = (org.docx4j.wml.Tr) docxTable.getContent().get(rowIndex);

					for (int columnIndex = mergedRegion.x; columnIndex < mergedRegion.x + mergedRegion.width; columnIndex++) {
						// Every cell right of the region's first column is queued for removal, in
						// every row of the region, because gridSpan on the first cell already
						// covers those columns.
						if (columnIndex > mergedRegion.x)
							cellToRemove.add(new Point(columnIndex, rowIndex));

						// The first-column cell of each later row stays and gets the same span, a
						// vMerge of "continue" and the shared width object.
						if (rowIndex > mergedRegion.y && columnIndex == mergedRegion.x) {
							cell = (org.docx4j.wml.Tc) rowSpan.getContent().get(columnIndex);

							tcPr = cell.getTcPr();
							if (tcPr == null) {
								tcPr = context.objectFactory.createTcPr();
								cell.setTcPr(tcPr);
							}

							if (mergedRegion.width > 1) {
								org.docx4j.wml.TcPrInner.GridSpan gridSpan = context.objectFactory.createTcPrInnerGridSpan();
								gridSpan.setVal(BigInteger.valueOf(mergedRegion.width));
								tcPr.setGridSpan(gridSpan);
							}

							if (mergedRegion.height > 1) {
								org.docx4j.wml.TcPrInner.VMerge vMerge = context.objectFactory.createTcPrInnerVMerge();
								vMerge.setVal("continue");
								tcPr.setVMerge(vMerge);
							}

							tcPr.setTcW(tcW);
						}
					}
				}
			}

			// Removal follows the comparator order, so within a row the highest column goes first
			// and the indexes still to remove stay valid. For points (1,0) and (2,0), index 2 is
			// removed before index 1.
			for (Point cellCoord : cellToRemove) {
				org.docx4j.wml.Tr rowSpan = (org.docx4j.wml.Tr) docxTable.getContent().get(cellCoord.y);

				rowSpan.getContent().remove(cellCoord.x);
			}

			// After caching, lastY of the part moves to the table's bottom edge, so the next
			// element measures its gap from there.
			tables.put(table.getTableId(), res);

			context.setLastY(tablePos.getDocumentPart(), table.getY() + table.getHeight());
		}

		// Set on every call, cached tables included, so a new top-level table after this one gets
		// a separating spacer paragraph.
		context.setLastDocxElement(J2WAbstractPrintElementVisitorContext.LastDocxElement.TABLE);

		return res;
	}

	/**
	 * Builds a border with the given color and style; size and space are passed as plain integers.
	 */
	private static org.docx4j.wml.CTBorder createBorder(org.docx4j.wml.ObjectFactory factory, int size, int space, String color, org.docx4j.wml.STBorder type) {
		org.docx4j.wml.CTBorder ctBorder = factory.createCTBorder();
		ctBorder.setColor(color);
		ctBorder.setVal(type);
		ctBorder.setSz(BigInteger.valueOf(size));
		ctBorder.setSpace(BigInteger.valueOf(space));
		return ctBorder;
	}

	/**
	 * Drops the alpha channel and writes six hex digits. The mask is the RGB value of white with
	 * zero alpha. For Color(0, 0, 255) the masked value is 0xff, toHexString gives "ff", "%6s"
	 * pads it to four spaces plus "ff", and replacing spaces gives "0000ff".
	 */
	static String colorToStringFormat(java.awt.Color color) {
		java.awt.Color base = new java.awt.Color(255, 255, 255, 0);
		return String.format("%6s", Integer.toHexString(color.getRGB() & base.getRGB())).replaceAll(" ", "0");
	}

	/**
	 * Reverses colorToStringFormat for values read back from docx properties. Null and "auto" give
	 * null; a hex string is split into two-character tokens, so "1a2b3c" becomes 26, 43 and 60
	 * with alpha 0; a byte array supplies the three components directly. Any other type throws.
	 */
	static java.awt.Color stringToColorParse(Object color) {
		if (color == null)
			return null;
		if (color instanceof String) {
			String s_color = (String) color;
			if (s_color.equals(COLOR_AUTO))
				return null;
			String[] tokens = s_color.split("(?<=\\G.{2})", 3);
			return new java.awt.Color(Integer.parseInt(tokens[0], 16), Integer.parseInt(tokens[1], 16), Integer.parseInt(tokens[2], 16), 0);
		}

		if (color instanceof byte[]) {
			byte[] c = (byte[]) color;
			return new java.awt.Color(c[0], c[1], c[2]);
		}

		throw new JRRuntimeException("Unknown color type: " + color.getClass().getName());
	}

	/**
	 * Resets the style remap for the new report. The first report resets the counter and section
	 * state; later ones increment reportCount, which keeps the header and footer part names of
	 * different reports apart.
	 */
	static void prepareNewDocument(boolean firstReport, J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext context, JasperPrint report) {
		context.resetDocumentStatus();
		context.setReport(report);

		if (firstReport) {
			context.reportCount = 0;
			context.currentSection = null;
			context.sectionParagraph = null;
		} else {
			context.reportCount++;
		}

		// Styles are built before any page is visited, so findParagraph and visit(JRPrintFrame)
		// can look up remapped names.
		buildStyles(context, report.getStylesList());
	}

	/**
	 * Starts a page. When this is not the first page and no section was opened during the previous
	 * page, a paragraph with a page break run separates the pages. When a section was opened, the
	 * section paragraph that finalizePage appended ends the previous page instead.
	 */
	static void prepareNewPage(J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext context, JRPrintPage jrPage, int pageNumber, J2WAbstractJRExporter.PageOrder pageOrder) {
		if (!pageOrder.isFirstestPage()) {
			if (context.currentSection == null) {
				org.docx4j.wml.ObjectFactory factory = context.objectFactory;

				org.docx4j.openpackaging.packages.WordprocessingMLPackage document = context.getDocument();

				org.docx4j.wml.Br breakObj = context.objectFactory.createBr();
				breakObj.setType(org.docx4j.wml.STBrType.PAGE);
				breakObj.setClear(org.docx4j.wml.STBrClear.ALL);
				org.docx4j.wml.P paragraph = factory.createP();
				org.docx4j.wml.R run = factory.createR();
				run.getContent().add(breakObj);
				paragraph.getContent().add(run);

				document.getMainDocumentPart().getContent().add(paragraph);
			}
		}

		// Cleared so that page size, margins and header references of this page go into a fresh
		// section, not the one used by the previous page.
		context.currentSection = null;
		context.sectionParagraph = null;
		setPageSizeAndMargins(context, pageOrder);
		buildHeaderFooter(context, pageNumber, pageOrder);
	}

	/**
	 * Appends the section paragraph created during this page, if any, after the page's content, so
	 * its section properties cover everything written since the previous section.
	 */
	static void finalizePage(J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext context, JRPrintPage jrPage, int pageNumber, J2WAbstractJRExporter.PageOrder pageOrder) {
		org.docx4j.openpackaging.packages.WordprocessingMLPackage document = context.getDocument();

		if (context.sectionParagraph != null)
			document.getMainDocumentPart().addObject(context.sectionParagraph);
	}

	/**
	 * Returns the section properties for the current page. Both setPageSizeAndMargins and
	 * buildHeaderFooter call this, and the second call gets the same object back through
	 * currentSection.
	 */
	private static org.docx4j.wml.SectPr getOrCreateCurrentSection(J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext context, J2WAbstractJRExporter.PageOrder pageOrder) {
		org.docx4j.openpackaging.packages.WordprocessingMLPackage document = context.getDocument();
		List<org.docx4j.model.structure.SectionWrapper> sections = document.getDocumentModel().getSections();

		org.docx4j.wml.SectPr sectPr;

		// The last page writes into the document's final section properties, creating them if
		// absent, instead of adding another section paragraph.
		if (pageOrder.isLastestPage()) {
			sectPr = sections.get(sections.size() - 1).getSectPr();
			if (sectPr == null) {
				sectPr = context.objectFactory.createSectPr();
				sections.get(sections.size() - 1).setSectPr(sectPr);
			}
		} else {
			// Other pages get a new SectPr inside the paragraph properties of sectionParagraph.
			// The paragraph also carries a run with a LastRenderedPageBreak.
			sectPr = context.currentSection;
			if (sectPr == null) {
				sectPr = context.objectFactory.createSectPr();
				context.sectionParagraph = context.objectFactory.createP();
				org.docx4j.wml.PPr pPr = context.objectFactory.createPPr();
				pPr.setSectPr(sectPr);
				context.sectionParagraph.setPPr(pPr);

				org.docx4j.wml.R.LastRenderedPageBreak breakObj = context.objectFactory.createRLastRenderedPageBreak();
				org.docx4j.wml.R run = context.objectFactory.createR();
				run.getContent().add(breakObj);
				context.sectionParagraph.getContent().add(run);
			}
		}

		context.currentSection = sectPr;

		return sectPr;
	}

	/**
	 * Writes page size and margins only when there is no previous page info, when the previous or
	 * current page has a header or footer, or on the last page. Otherwise no section is created
	 * here and the pages share the section that follows them.
	 */
	private static void setPageSizeAndMargins(J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext context, J2WAbstractJRExporter.PageOrder pageOrder) {
		JasperPrint report = context.getReport();
		J2WGridPageLayout.HeaderFooterPageInfo pageInfo = context.getLayout().getPageInfo();

		if (context.getLastPageInfo() == null || context.getLastPageInfo().containsHeaderFooter() || pageInfo.containsHeaderFooter() || pageOrder.isLastestPage()) {
			org.docx4j.wml.SectPr.PgSz ctPageSz = context.objectFactory.createSectPrPgSz();

			ctPageSz.setH(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, report.getPageHeight()));
			ctPageSz.setW(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, report.getPageWidth()));

			org.docx4j.wml.SectPr sectPr = getOrCreateCurrentSection(context, pageOrder);
			sectPr.setPgSz(ctPageSz);

			// Left, right, top and bottom fall back to 5 points when the layout gives no positive
			// margin; header and footer distances default to zero.
			int right = 5;
			int left = 5;
			int top;
			int header = 0;
			int bottom;
			int footer = 0;

			if (pageInfo.getRightMargin() > 0) {
				right = pageInfo.getRightMargin();
			}
			if (pageInfo.getLeftMargin() > 0) {
				left = pageInfo.getLeftMargin();
			}

			// With a header, the top margin adds the header height and the header distance is that
			// height. For example, a top margin of 20 and a minimum header of 30 give a top of 50
			// and a header distance of 30.
			if (pageInfo.getMinHeader() != null) {
				top = pageInfo.getTopMargin() + pageInfo.getMinHeader();
				header = pageInfo.getMinHeader();
			} else if (pageInfo.getTopMargin() > 0) {
				top = pageInfo.getTopMargin();
			} else {
				top = 5;
			}

			// The bottom mirrors the top: a maximum footer of 25 with a bottom margin of 15 gives
			// a bottom of 40 and a footer distance of 25.
			if (pageInfo.getMaxFooter() != null) {
				bottom = pageInfo.getMaxFooter() + pageInfo.getBottomMargin();
				footer = pageInfo.getMaxFooter();
			} else if (pageInfo.getBottomMargin() > 0) {
				bottom = pageInfo.getBottomMargin();
			} else {
				bottom = 5;
			}

			org.docx4j.wml.SectPr.PgMar ctPageMar = context.objectFactory.createSectPrPgMar();
			ctPageMar.setBottom(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, bottom));
			ctPageMar.setTop(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, top));
			ctPageMar.setLeft(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, left));
			ctPageMar.setRight(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, right));
			ctPageMar.setHeader(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, header));
			ctPageMar.setFooter(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, footer));
			ctPageMar.setGutter(BigInteger.ZERO);

			sectPr.setPgMar(ctPageMar);
		}
	}

	/**
	 * Creates new header and footer parts for the page when needed and links them from the current
	 * section. context.headerContent and context.footerContent become the targets that
	 * buildTables, findParagraph and the text visitor append to for HEADER and FOOTER positions.
	 */
	static void buildHeaderFooter(J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext context, int pageNumber, J2WAbstractJRExporter.PageOrder pageOrder) {
		try {

			J2WGridPageLayout.HeaderFooterPageInfo pageInfo = context.getLayout().getPageInfo();

			// Same test as in setPageSizeAndMargins but without the last-page case, so a last page
			// without headers or footers after such a page keeps the existing references.
			if (context.getLastPageInfo() == null || context.getLastPageInfo().containsHeaderFooter() || context.getLayout().getPageInfo().containsHeaderFooter()) {
				org.docx4j.openpackaging.packages.WordprocessingMLPackage document = context.getDocument();
				org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart mainPart = document.getMainDocumentPart();

				org.docx4j.wml.SectPr sectPr = getOrCreateCurrentSection(context, pageOrder);
				org.docx4j.wml.ObjectFactory factory = context.objectFactory;

				org.docx4j.relationships.Relationship content_hdr_rel = null;
				org.docx4j.relationships.Relationship content_ftr_rel = null;

				if (pageInfo.getHeaderHeight() != null) {
					// The part name carries reportCount and pageNumber, so report 1, page 3 gets
					// "/word/header_1_3.xml" and parts of different pages and reports do not
					// collide.
					org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart headerContent = new org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart(new org.docx4j.openpackaging.parts.PartName(MessageFormat.format("/word/header_{0,number,0}_{1,number,0}.xml", context.reportCount, pageNumber)));
					document.getParts().put(headerContent);
					context.headerContent = factory.createHdr();
					headerContent.setJaxbElement(context.headerContent);
					content_hdr_rel = mainPart.addTargetPart(headerContent);
				} else {
					// Reset to null when the page has no header, so content from the previous
					// page's header part is not extended.
					context.headerContent = null;
				}

				if (pageInfo.getFooterHeight() != null) {
					org.docx4j.openpackaging.parts.WordprocessingML.FooterPart footerContent = new org.docx4j.openpackaging.parts.WordprocessingML.FooterPart(new org.docx4j.openpackaging.parts.PartName(MessageFormat.format("/word/footer_{0,number,0}_{1,number,0}.xml", context.reportCount, pageNumber)));
					document.getParts().put(footerContent);
					context.footerContent = factory.createFtr();
					footerContent.setJaxbElement(context.footerContent);
					content_ftr_rel = mainPart.addTargetPart(footerContent);
				} else {
					context.footerContent = null;
				}

				// titlePg is set to false, so the section has no distinct first-page header and
				// the default references below apply to all its pages.
				org.docx4j.wml.BooleanDefaultTrue titlePg = new org.docx4j.wml.BooleanDefaultTrue();
				titlePg.setVal(false);
				sectPr.setTitlePg(titlePg);

				if (content_hdr_rel != null) {
					org.docx4j.wml.HeaderReference hdr_ref = factory.createHeaderReference();
					hdr_ref.setId(content_hdr_rel.getId());
					hdr_ref.setType(org.docx4j.wml.HdrFtrRef.DEFAULT);
					sectPr.getEGHdrFtrReferences().add(hdr_ref);
				}
				if (content_ftr_rel != null) {
					org.docx4j.wml.FooterReference ftr_ref = factory.createFooterReference();
					ftr_ref.setId(content_ftr_rel.getId());
					ftr_ref.setType(org.docx4j.wml.HdrFtrRef.DEFAULT);
					sectPr.getEGHdrFtrReferences().add(ftr_ref);
				}
			}
		} catch (org.docx4j.openpackaging.exceptions.InvalidFormatException e) {
			throw new JRRuntimeException(e);
		}
	}

	/**
	 * Finds the style definitions part linked from the main document part. A new
	 * StyleDefinitionsPart is created only to learn the default part name; it is attached only
	 * when no relationship exists and createIfNull is true. Otherwise a missing part gives null.
	 */
	private static org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart buildStylePart(J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext context, boolean createIfNull) {
		org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart wordDocumentPart = context.getDocument().getMainDocumentPart();
		try {
			org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart stylesPart = new org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart();

			org.docx4j.relationships.Relationship rel = wordDocumentPart.getRelationshipsPart().getRel(stylesPart.getPartName());
			if (rel != null) {
				stylesPart = (org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart) wordDocumentPart.getRelationshipsPart().getPart(rel);
			} else if (createIfNull) {
				wordDocumentPart.addTargetPart(stylesPart);
			} else
				stylesPart = null;

			if (stylesPart != null) {
				org.docx4j.wml.Styles styles = stylesPart.getContents();

				// A newly attached part has no contents, so the default styles are loaded into it;
				// this happens only when creating is allowed.
				if (styles == null && createIfNull) {
					styles = (org.docx4j.wml.Styles) stylesPart.unmarshalDefaultStyles();
					stylesPart.setContents(styles);
				}
			}

			return stylesPart;
		} catch (Exception e) {
			throw new JRRuntimeException(e);
		}

	}

	/**
	 * Copies the JR style's own properties into a docx paragraph style. With update false the
	 * style is also named and typed; with update true only properties are merged into an existing
	 * style. Returns the docx style name, which can differ from the JR name.
	 */
	private static String updateStyle(org.docx4j.wml.Style ctStyle, JRStyle jrStyle, J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext context, boolean update) {
		JRPen linePen = jrStyle.getLinePen();
		org.docx4j.wml.BooleanDefaultTrue ctOnOff_ON = context.objectFactory.createBooleanDefaultTrue();
		org.docx4j.wml.BooleanDefaultTrue ctOnOff_OFF = context.objectFactory.createBooleanDefaultTrue();

		ctOnOff_ON.setVal(Boolean.TRUE);
		ctOnOff_OFF.setVal(Boolean.FALSE);

		String styleName = jrStyle.getName();

		// Names are made unique against every style built so far, ignoring case. If "Title" is
		// taken, the loop tries "Title1", then "Title2", and so on, and records the chosen one.
		if (!update) {
			int styleCount = 1;
			while (context.allStyles.contains(styleName)) {
				styleName = jrStyle.getName() + styleCount;
				styleCount++;
			}
			context.allStyles.add(styleName);

			org.docx4j.wml.Style.Name name = context.objectFactory.createStyleName();
			name.setVal(styleName);
			ctStyle.setName(name);

			ctStyle.setStyleId(styleName);

			// A renamed style keeps its JR name as an alias, so it can still be recognized by that
			// name.
			if (!styleName.equals(jrStyle.getName())) {
				org.docx4j.wml.Style.Aliases aliases = context.objectFactory.createStyleAliases();

				aliases.setVal(jrStyle.getName());

				ctStyle.setAliases(aliases);

			}

			ctStyle.setType("paragraph");
			ctStyle.setQFormat(ctOnOff_ON);
		}

		org.docx4j.wml.RPr ctrPr = ctStyle.getRPr();
		if (ctrPr == null) {
			ctrPr = context.objectFactory.createRPr();
			ctStyle.setRPr(ctrPr);
		}

		org.docx4j.wml.PPr ctpPr = ctStyle.getPPr();
		if (ctpPr == null) {
			ctpPr = context.objectFactory.createPPr();
			ctStyle.setPPr(ctpPr);
		}

		// Only the JR style's own values are copied; inherited values reach the document through
		// the basedOn link set at the end.
		if (jrStyle.isOwnBold() != null)
			ctrPr.setB(jrStyle.isOwnBold() ? ctOnOff_ON : ctOnOff_OFF);
		if (jrStyle.isOwnItalic() != null)
			ctrPr.setI(jrStyle.isOwnItalic() ? ctOnOff_ON : ctOnOff_OFF);
		// Underline style and color come from the line pen when there is one. Without own pen
		// values, the underline is single and takes the line color, then the forecolor, then
		// black.
		if (jrStyle.isOwnUnderline() != null && jrStyle.isOwnUnderline()) {
			org.docx4j.wml.U ctUnderline = context.objectFactory.createU();

			if (linePen == null) {
				ctUnderline.setVal(org.docx4j.wml.UnderlineEnumeration.SINGLE);
				if (jrStyle.getForecolor() != null)
					ctUnderline.setColor(colorToStringFormat(jrStyle.getForecolor()));
				else
					ctUnderline.setColor(COLOR_AUTO);
			} else {
				if (linePen.getOwnLineStyleValue() != null)
					switch (linePen.getOwnLineStyleValue()) {
						case SOLID:
							ctUnderline.setVal(org.docx4j.wml.UnderlineEnumeration.SINGLE);
							break;
						case DASHED:
							ctUnderline.setVal(org.docx4j.wml.UnderlineEnumeration.DASH);
							break;
						case DOTTED:
							ctUnderline.setVal(org.docx4j.wml.UnderlineEnumeration.DOTTED);
							break;
						case DOUBLE:
							ctUnderline.setVal(org.docx4j.wml.UnderlineEnumeration.DOUBLE);
							break;
						default:
							ctUnderline.setVal(org.docx4j.wml.UnderlineEnumeration.SINGLE);
					}
				else
					ctUnderline.setVal(org.docx4j.wml.UnderlineEnumeration.SINGLE);

				if (linePen.getLineColor() != null)
					ctUnderline.setColor(colorToStringFormat(linePen.getLineColor()));
				else if (jrStyle.getForecolor() != null)
					ctUnderline.setColor(colorToStringFormat(jrStyle.getForecolor()));
				else
					ctUnderline.setColor(colorToStringFormat(java.awt.Color.black));
			}

			ctrPr.setU(ctUnderline);
		}
		if (jrStyle.isOwnStrikeThrough() != null)
			ctrPr.setStrike(jrStyle.isOwnStrikeThrough() ? ctOnOff_ON : ctOnOff_OFF);
		// The run color is written even without an own forecolor, using "auto" in that case.
		org.docx4j.wml.Color foreColor = context.objectFactory.createColor();
		if (jrStyle.getOwnForecolor() != null) {
			foreColor.setVal(colorToStringFormat(jrStyle.getOwnForecolor()));
		} else {
			foreColor.setVal(COLOR_AUTO);
		}
		ctrPr.setColor(foreColor);

		CTShd shdp = context.objectFactory.createCTShd();

		shdp.setVal(org.docx4j.wml.STShd.CLEAR);

		if (jrStyle.getOwnBackcolor() != null) {
			shdp.setFill(colorToStringFormat(jrStyle.getOwnBackcolor()));
		} else {
			shdp.setFill(COLOR_AUTO);
		}

		// A new style always gets shading, "auto" when no own backcolor. An update writes it only
		// with an own backcolor, so the shading inherited from the base style stays visible.
		if (jrStyle.getOwnBackcolor() != null || !update)
			ctpPr.setShd(shdp);

		// Vertical alignment maps TOP, MIDDLE and BOTTOM directly and JUSTIFIED to "baseline"; no
		// own value gives "auto".
		PPrBase.TextAlignment alignment = context.objectFactory.createPPrBaseTextAlignment();

		if (jrStyle.getOwnVerticalAlignmentValue() != null)
			switch (jrStyle.getOwnVerticalAlignmentValue()) {
				case TOP:
					alignment.setVal("top");
					break;
				case MIDDLE:
					alignment.setVal("center");
					break;
				case BOTTOM:
					alignment.setVal("bottom");
					break;
				case JUSTIFIED:
					alignment.setVal("baseline");
					break;
				default:
					alignment.setVal("auto");
			}
		else
			alignment.setVal("auto");

		ctpPr.setTextAlignment(alignment);

		// Horizontal alignment is written only when the style has its own value; JUSTIFIED becomes
		// BOTH.
		if (jrStyle.getOwnHorizontalAlignmentValue() != null) {
			org.docx4j.wml.Jc ctJc = context.objectFactory.createJc();
			ctpPr.setJc(ctJc);

			switch (jrStyle.getOwnHorizontalAlignmentValue()) {
				case LEFT:
					ctJc.setVal(org.docx4j.wml.JcEnumeration.LEFT);
					break;
				case CENTER:
					ctJc.setVal(org.docx4j.wml.JcEnumeration.CENTER);
					break;
				case RIGHT:
					ctJc.setVal(org.docx4j.wml.JcEnumeration.RIGHT);
					break;
				case JUSTIFIED:
					ctJc.setVal(org.docx4j.wml.JcEnumeration.BOTH);
					break;
				default:
					ctJc.setVal(org.docx4j.wml.JcEnumeration.LEFT);
			}
		}

		if (jrStyle.getOwnFontName() != null) {
			org.docx4j.wml.RFonts ctFonts = context.objectFactory.createRFonts();
			ctrPr.setRFonts(ctFonts);

			ctFonts.setAscii(jrStyle.getOwnFontName());
			ctFonts.setHAnsi(jrStyle.getOwnFontName());
		}

		// Font size is converted from points into HALF_POINTS, the unit docx run sizes use.
		if (jrStyle.getOwnFontsize() != null) {
			org.docx4j.wml.HpsMeasure ctHpsMeasure = context.objectFactory.createHpsMeasure();
			ctHpsMeasure.setVal(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.HALF_POINTS, jrStyle.getOwnFontsize()));
			ctrPr.setSz(ctHpsMeasure);
		}

		JRParagraph paragraph = jrStyle.getParagraph();

		// Indents come from own values only. Spacing is built with the update flag as
		// useOverriding, so a new style uses the effective spacing values and an update prefers
		// own ones.
		if (paragraph != null) {
			PPrBase.Ind ctInd = ctpPr.getInd();
			if (ctInd == null) {
				ctInd = context.objectFactory.createPPrBaseInd();
				ctpPr.setInd(ctInd);
			}

			if (paragraph.getOwnFirstLineIndent() != null) {
				ctInd.setFirstLine(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, paragraph.getOwnFirstLineIndent()));
			}
			if (paragraph.getOwnLeftIndent() != null) {
				ctInd.setLeft(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, paragraph.getOwnLeftIndent()));
			}
			if (paragraph.getOwnRightIndent() != null)
				ctInd.setRight(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, paragraph.getOwnRightIndent()));

			ctpPr.setSpacing(buildParagraphSpacing(paragraph, ctpPr.getSpacing(), context, update));
		}

		// The base style is named after the JR parent style, and only when none was set, so the
		// basedOn chosen in visit(JRPrintFrame) is kept.
		if (jrStyle.getStyle() != null && ctStyle.getBasedOn() == null) {
			org.docx4j.wml.Style.BasedOn basedOn = context.objectFactory.createStyleBasedOn();
			basedOn.setVal(jrStyle.getStyle().getName());
			ctStyle.setBasedOn(basedOn);
		}
		return styleName;
	}

	/**
	 * Builds one docx style per JR style and appends it to the style part, created if needed. An
	 * empty list does nothing and never touches the style part.
	 */
	private static void buildStyles(J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext context, List<JRStyle> stylesList) {
		if (!stylesList.isEmpty()) {

			org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart stylesPart = buildStylePart(context, true);

			org.docx4j.wml.Styles styles;
			try {
				styles = stylesPart.getContents();
			} catch (Docx4JException e) {
				throw new JRRuntimeException(e);
			}

			for (JRStyle jrStyle : stylesList) {
				org.docx4j.wml.Style ctStyle = context.objectFactory.createStyle();

				String styleName = updateStyle(ctStyle, jrStyle, context, false);

				styles.getStyle().add(ctStyle);

				// Maps the JR name to the unique docx name; findParagraph and visit(JRPrintFrame)
				// look names up here.
				context.remapStylesNameByJrStyle.put(jrStyle.getName(), styleName);
			}
		}
	}

	/**
	 * With overriding on, an own value wins and the general value is the fallback; with overriding
	 * off, the general value is returned. For val 10 and valOverride 14, the result is 14 when
	 * overriding and 10 otherwise; a null override gives 10 either way.
	 */
	static <T> T getOverridingValue(T val, T valOverride, boolean useOverriding) {
		if (useOverriding) {
			return valOverride != null ? valOverride : val;
		} else {
			return val;
		}
	}

	/**
	 * Fills docx spacing from a JR paragraph, updating from when it is given. Returns null only
	 * when from was null and nothing was set, so callers can leave spacing absent.
	 */
	static PPrBase.Spacing buildParagraphSpacing(JRParagraph paragraph, PPrBase.Spacing from, J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext context, boolean useOverriding) {
		boolean setSpacing = false;

		PPrBase.Spacing ctSpacing = from;
		if (ctSpacing == null)
			ctSpacing = context.objectFactory.createPPrBaseSpacing();
		else
			setSpacing = true;

		Integer spacingAfter = getOverridingValue(paragraph.getSpacingAfter(), paragraph.getOwnSpacingAfter(), useOverriding);

		if (spacingAfter != null) {
			ctSpacing.setAfter(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, spacingAfter));
			setSpacing = true;
		} else if (paragraph.getStyle() == null && useOverriding) {
			ctSpacing.setAfter(BigInteger.ZERO);
			ctSpacing.setAfterLines(BigInteger.ZERO);
			setSpacing = true;
		}

		Integer spacingBefore = getOverridingValue(paragraph.getSpacingBefore(), paragraph.getOwnSpacingBefore(), useOverriding);

		if (spacingBefore != null) {
			ctSpacing.setBefore(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, spacingBefore));
			setSpacing = true;
		} else if (paragraph.getStyle() == null && useOverriding) {
			ctSpacing.setBefore(BigInteger.ZERO);
			ctSpacing.setBeforeLines(BigInteger.ZERO);
			setSpacing = true;
		}

		// SINGLE, ONE_AND_HALF and DOUBLE use automatic spacing with factors 1, 1.5 and 2.
		LineSpacingEnum lineSpacingEnum = getOverridingValue(paragraph.getLineSpacing(), paragraph.getOwnLineSpacing(), useOverriding);

		if (lineSpacingEnum != null) {
			Float lineSpacingSize = getOverridingValue(paragraph.getLineSpacingSize(), paragraph.getOwnLineSpacingSize(), useOverriding);
			switch (lineSpacingEnum) {
				case SINGLE:
					ctSpacing.setLineRule(org.docx4j.wml.STLineSpacingRule.AUTO);
					ctSpacing.setLine(EConvertMisure.toLineSpacing(null, 1.0));
					break;
				case ONE_AND_HALF:
					ctSpacing.setLineRule(org.docx4j.wml.STLineSpacingRule.AUTO);
					ctSpacing.setLine(EConvertMisure.toLineSpacing(null, 1.5));
					break;
				case DOUBLE:
					ctSpacing.setLineRule(org.docx4j.wml.STLineSpacingRule.AUTO);
					ctSpacing.setLine(EConvertMisure.toLineSpacing(null, 2.0));
					break;
				// AT_LEAST and FIXED pass the size as an absolute value with factor 1;
				// PROPORTIONAL passes it as the factor. A missing size falls back to factor 1 in
				// each case.
				case AT_LEAST:
					ctSpacing.setLineRule(org.docx4j.wml.STLineSpacingRule.AT_LEAST);
					if (lineSpacingSize != null)
						ctSpacing.setLine(EConvertMisure.toLineSpacing(lineSpacingSize.doubleValue(), 1.0));
					else
						ctSpacing.setLine(EConvertMisure.toLineSpacing(null, 1.0));
					break;
				case FIXED:
					ctSpacing.setLineRule(org.docx4j.wml.STLineSpacingRule.EXACT);
					if (lineSpacingSize != null)
						ctSpacing.setLine(EConvertMisure.toLineSpacing(lineSpacingSize.doubleValue(), 1.0));
					else
						ctSpacing.setLine(EConvertMisure.toLineSpacing(null, 1.0));
					break;
				case PROPORTIONAL:
					ctSpacing.setLineRule(org.docx4j.wml.STLineSpacingRule.AUTO);
					if (lineSpacingSize != null)
						ctSpacing.setLine(EConvertMisure.toLineSpacing(null, lineSpacingSize));
					else
						ctSpacing.setLine(EConvertMisure.toLineSpacing(null, 1.0));
					break;
				default:
					break;
			}
			setSpacing = true;
		}

		// Any from that was passed in counts as set, so it is returned even when nothing changed.
		if (setSpacing)
			return ctSpacing;
		else
			return null;
	}

	/**
	 * Indents a paragraph so it covers the element's horizontal span inside the page margins.
	 * Nothing is done when x or width is null.
	 */
	static void setParagraphMargins(org.docx4j.wml.P paragraph, Integer x, Integer width, J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext context) {
		if (x != null && width != null) {

			org.docx4j.wml.PPr pPr = paragraph.getPPr();
			if (pPr == null) {
				pPr = context.objectFactory.createPPr();
				paragraph.setPPr(pPr);
			}

			PPrBase.Ind ind = pPr.getInd();

			if (ind == null) {
				ind = context.objectFactory.createPPrBaseInd();
				pPr.setInd(ind);
			}

			J2WGridPageLayout.HeaderFooterPageInfo pageInfo = context.getLayout().getPageInfo();
			// Left indent is x minus the left margin, right indent is the page width minus right
			// margin, x and width, both clamped at zero. With page width 595, margins 20, x 50 and
			// width 200, left is 30 and right 325 before conversion.
			ind.setLeft(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, Math.max(x - pageInfo.getLeftMargin(), 0)));

			ind.setRight(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, Math.max(pageInfo.getPageSize().width - pageInfo.getRightMargin() - x - width, 0)));

			// Remembered for createBeforeNewLinesParagraphs, which gives its empty paragraphs the
			// same horizontal span.
			context.setLastParagraphX(x);
			context.setLastParagraphWidth(width);

		}
	}

	/**
	 * Copies the four pens of an element's line box to paragraph borders. A side whose pen is null
	 * or of zero width gets null from buildBorder and is cleared.
	 */
	static void setParagraphBorders(org.docx4j.wml.P paragraph, JRBoxContainer element, J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext context) {
		if (element != null) {

			JRLineBox lineBox = element.getLineBox();
			if (lineBox != null) {
				org.docx4j.wml.PPr pPr = paragraph.getPPr();
				if (pPr == null) {
					pPr = context.objectFactory.createPPr();
					paragraph.setPPr(pPr);
				}

				PPrBase.PBdr pBdr = pPr.getPBdr();
				if (pBdr == null) {
					pBdr = context.objectFactory.createPPrBasePBdr();
					pPr.setPBdr(pBdr);
				}

				pBdr.setBottom(buildBorder(lineBox.getBottomPen(), context));
				pBdr.setTop(buildBorder(lineBox.getTopPen(), context));
				pBdr.setRight(buildBorder(lineBox.getRightPen(), context));
				pBdr.setLeft(buildBorder(lineBox.getLeftPen(), context));
			}
		}
	}

	/**
	 * Copies an element's line box to the borders of its table cell. For a merged cell, each edge
	 * is written to every cell along that edge of the region, so vertically merged rows show
	 * continuous left and right borders.
	 */
	static void setTableCellBorders(J2WGridPageLayout.ComponentPositionInTable position, org.docx4j.wml.Tbl docxTable, org.docx4j.wml.Tc cell, JRBoxContainer element, J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext context) {
		if (element != null) {
			JRLineBox lineBox = element.getLineBox();
			if (lineBox != null) {
				final org.docx4j.wml.Tc[] cellTop;
				final org.docx4j.wml.Tc[] cellBottom;
				final org.docx4j.wml.Tc[] cellLeft;
				final org.docx4j.wml.Tc[] cellRight;
				// A cell that spans more than one column or row belongs to a merged region, which
				// must be looked up in the table's merged regions.
				if (position.getColSpan() > 1 || position.getRowSpan() > 1) {
					List<Rectangle> mergedRegions = position.getTableInfo().getMergedRegions();

					Rectangle region = null;
					// The cell's content position is mapped back to grid coordinates and the
					// region containing it is searched; finding none throws.
					Point coord = position.getTableInfo().getInverseCellCoordinate(position.getCol(), position.getRow());
					for (Rectangle mergedRegion : mergedRegions) {
						if (mergedRegion.x <= coord.x && mergedRegion.y <= coord.y && mergedRegion.x + mergedRegion.width - 1 >= coord.x && mergedRegion.y + mergedRegion.height - 1 >= coord.y) {
							region = mergedRegion;
							break;
						}
					}

					if (region == null)
						throw new JRRuntimeException("Merged region not found for cell");

					// The region's top-left and bottom-right grid cells are mapped to content
					// indexes for the top and bottom edges; the element's own cell is added to
					// both lists.
					coord = position.getTableInfo().getCellCoordinate(region.x, region.y);
					org.docx4j.wml.Tr row = (org.docx4j.wml.Tr) docxTable.getContent().get(coord.y);
					cellTop = new org.docx4j.wml.Tc[] { (org.docx4j.wml.Tc) row.getContent().get(coord.x), cell };

					coord = position.getTableInfo().getCellCoordinate(region.x + region.width - 1, region.y + region.height - 1);
					row = (org.docx4j.wml.Tr) docxTable.getContent().get(coord.y);
					cellBottom = new org.docx4j.wml.Tc[] { (org.docx4j.wml.Tc) row.getContent().get(coord.x), cell };

					// One slot for the element's cell plus one per row of the region, filled with
					// the cells at the region's first and last column.
					cellLeft = new org.docx4j.wml.Tc[region.height + 1];
					cellRight = new org.docx4j.wml.Tc[region.height + 1];

					cellRight[0] = cell;
					cellLeft[0] = cell;
					for (int r = region.y, i = 1; r < region.y + region.height; r++, i++) {
						coord = position.getTableInfo().getCellCoordinate(region.x + region.width - 1, r);
						row = (org.docx4j.wml.Tr) docxTable.getContent().get(coord.y);
						cellRight[i] = (org.docx4j.wml.Tc) row.getContent().get(coord.x);

						coord = position.getTableInfo().getCellCoordinate(region.x, r);
						cellLeft[i] = (org.docx4j.wml.Tc) row.getContent().get(coord.x);
					}
				} else {
					// A single cell gets all four edges itself; the arrays can be shared because
					// they are only read.
					cellTop = cellBottom = new org.docx4j.wml.Tc[] { cell };
					cellLeft = cellRight = new org.docx4j.wml.Tc[] { cell };
				}

				// Edges are visited in the order top, left, bottom, right; the same index picks
				// the pen in the inner switch.
				for (int edge = 0; edge < 4; edge++) {
					final org.docx4j.wml.Tc[] cells;
					switch (edge) {
						case 0:
							cells = cellTop;
							break;
						case 1:
							cells = cellLeft;
							break;
						case 2:
							cells = cellBottom;
							break;
						case 3:
							cells = cellRight;
							break;
						default:
							continue;
					}

					for (org.docx4j.wml.Tc borderCell : cells) {
						org.docx4j.wml.TcPr tcPr = borderCell.getTcPr();
						if (tcPr == null) {
							tcPr = context.objectFactory.createTcPr();
							borderCell.setTcPr(tcPr);
						}

						org.docx4j.wml.TcPrInner.TcBorders tcBorders = tcPr.getTcBorders();
						if (tcBorders == null) {
							tcBorders = context.objectFactory.createTcPrInnerTcBorders();
							tcPr.setTcBorders(tcBorders);
						}

						switch (edge) {
							case 0:
								tcBorders.setTop(buildBorder(lineBox.getTopPen(), context));
								break;
							case 1:
								tcBorders.setLeft(buildBorder(lineBox.getLeftPen(), context));
								break;
							case 2:
								tcBorders.setBottom(buildBorder(lineBox.getBottomPen(), context));
								break;
							case 3:
								tcBorders.setRight(buildBorder(lineBox.getRightPen(), context));
								break;
							default:
								break;

						}
					}
				}
			}
		}
	}

	/**
	 * Builds a docx border from a JR box pen, or null when the pen is null or has zero width. Size
	 * is converted from points into EIGHTS_POINTS and spacing is zero.
	 */
	static org.docx4j.wml.CTBorder buildBorder(JRBoxPen pen, J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext context) {
		if (pen != null && pen.getLineWidth() != 0) {
			org.docx4j.wml.CTBorder ctBorder = context.objectFactory.createCTBorder();
			ctBorder.setColor(colorToStringFormat(pen.getPen(pen.getBox()).getLineColor()));

			ctBorder.setSz(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.EIGHTS_POINTS, pen.getLineWidth()));
			ctBorder.setSpace(BigInteger.ZERO);
			// SOLID, DASHED, DOTTED and DOUBLE map to the border style of the same kind; anything
			// else is drawn as SINGLE.
			switch (pen.getLineStyleValue()) {
				case SOLID:
					ctBorder.setVal(org.docx4j.wml.STBorder.SINGLE);
					break;
				case DASHED:
					ctBorder.setVal(org.docx4j.wml.STBorder.DASHED);
					break;
				case DOTTED:
					ctBorder.setVal(org.docx4j.wml.STBorder.DOTTED);
					break;
				case DOUBLE:
					ctBorder.setVal(org.docx4j.wml.STBorder.DOUBLE);
					break;
				default:
					ctBorder.setVal(org.docx4j.wml.STBorder.SINGLE);
			}
			ctBorder.setColor(colorToStringFormat(pen.getLineColor()));

			return ctBorder;
		} else {
			return null;
		}
	}

	/**
	 * Carries all state the helpers and the visitor share while a package is written: per-report,
	 * per-page and per-section values plus the docx4j object factories.
	 */
	static class J2WDocx4jPrintElementVisitorContext extends J2WAbstractPrintElementVisitorContext<org.docx4j.openpackaging.packages.WordprocessingMLPackage> {

		/**
		 * Counts reports written into the same package; used in header and footer part names.
		 */
		private int reportCount = 0;

		/**
		 * Table cache of the current page, keyed by table id; replaced by resetPageStatus.
		 */
		private Map<Integer, TableDocInfo> tables;

		/**
		 * JR style name to docx style name; rebuilt for each report by resetDocumentStatus.
		 */
		private Map<String, String> remapStylesNameByJrStyle;
		/**
		 * Every docx style name created so far, compared without case; resetDocumentStatus does
		 * not clear it, so names stay unique across reports in the same context.
		 */
		private final Set<String> allStyles = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

		/**
		 * Current page's header and footer contents, or null when the page has none.
		 */
		private Hdr headerContent;
		private Ftr footerContent;

		/**
		 * Section properties of the current page and the paragraph carrying them; finalizePage
		 * appends the paragraph.
		 */
		private org.docx4j.wml.SectPr currentSection;
		private org.docx4j.wml.P sectionParagraph;

		/**
		 * WML elements come from the shared docx4j factory; VML and DrawingML factories are
		 * created per context.
		 */
		private final org.docx4j.wml.ObjectFactory objectFactory = org.docx4j.jaxb.Context.getWmlObjectFactory();
		private final org.docx4j.vml.ObjectFactory picObjectFactory = new org.docx4j.vml.ObjectFactory();
		private final org.docx4j.dml.ObjectFactory drawingObjectFactory = new org.docx4j.dml.ObjectFactory();

		public J2WDocx4jPrintElementVisitorContext() {
			super();
		}

		/**
		 * Only the style remap is reset; tables and page state are reset per page.
		 */
		private void resetDocumentStatus() {

			this.remapStylesNameByJrStyle = new TreeMap<String, String>();
		}

		/**
		 * Clearing the last element also drops the spacer logic's link to a table written on the
		 * previous page.
		 */
		public void resetPageStatus() {
			this.tables = new TreeMap<Integer, TableDocInfo>();

			setLastDocxElement(null);
		}

	}

	/**
	 * Wraps the built docx table so findParagraph and setTableCellBorders can index its rows and
	 * cells.
	 */
	private static class TableDocInfo {
		private final org.docx4j.wml.Tbl table;

		public TableDocInfo(org.docx4j.wml.Tbl table) {
			this.table = table;
		}
	}

	/**
	 * Orders points by row ascending, then column descending, so buildTables removes cells from
	 * right to left within a row.
	 */
	private static class CellToRemovePointComparator implements Comparator<Point> {

		@Override
		public int compare(Point o1, Point o2) {
			if (o1.y > o2.y)
				return 1;
			if (o1.y < o2.y)
				return -1;
			if (o1.x > o2.x)
				return -1;
			if (o1.x < o2.x)
				return 1;
			return 0;
		}

	}

	/**
	 * Visits print elements and writes each one into the document of the context. Text, images,
	 * rectangles, lines, ellipses and frames are written; generic elements are skipped.
	 */
	protected static class J2WDocxPrintElementVisitor implements PrintElementVisitor<J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext> {

		/**
		 * Selector passed to getFullStyledText, so the styled text carries all attributes that
		 * setRunFontStyle compares.
		 */
		protected JRStyledTextAttributeSelector allSelector;
		protected JasperReportsContext jasperReportsContext;

		public J2WDocxPrintElementVisitor(JRStyledTextAttributeSelector allSelector, JasperReportsContext jasperReportsContext) {
			this.allSelector = allSelector;
			this.jasperReportsContext = jasperReportsContext;
		}

		/**
		 * Finds or creates the paragraph an element is written into. Ancestors are resolved first
		 * with createParagraph false, so they only contribute their table cell or paragraph. For a
		 * table position, the first paragraph of the cell is used. The index returned
		 * is -1 in a table cell; otherwise it is the last index of the part's content, which is
		 * the paragraph when it has just been appended.
		 */
		protected FoundDocParagraph findParagraph(J2WGridPageLayout.ComponentPosition compPosition, JRBoxContainer container, J2WDocx4jPrintElementVisitorContext arg, boolean createParagraph) {
			org.docx4j.wml.P paragraph = null;
			FoundDocParagraph parent = null;
			if (compPosition.getParent() != null) {
				// Ancestors only supply their cell or paragraph; passing false keeps them from
				// appending their own empty paragraph.
				parent = findParagraph(compPosition.getParent(), container, arg, false);
			}

			org.docx4j.wml.Tc cell = null;

			if (compPosition instanceof J2WGridPageLayout.ComponentPositionInTable) {
				final J2WGridPageLayout.ComponentPositionInTable position = (J2WGridPageLayout.ComponentPositionInTable) compPosition;

				// Building the table here means the first element in any cell creates the whole
				// table, nested ones included.
				J2WDocx4jHelper.TableDocInfo tableDocInfo = buildTables(position, arg);

				org.docx4j.wml.Tbl docxTable = tableDocInfo.table;

				org.docx4j.wml.Tr row = (org.docx4j.wml.Tr) docxTable.getContent().get(position.getRow());
				cell = (org.docx4j.wml.Tc) row.getContent().get(position.getCol());

				// The cell's first paragraph is reused. A cell that holds only a nested table gets
				// a new one after it.
				for (Object item : cell.getContent()) {
					if (paragraph == null && item instanceof org.docx4j.wml.P) {
						paragraph = (org.docx4j.wml.P) item;
					}
				}
				if (paragraph == null) {
					paragraph = arg.objectFactory.createP();
					cell.getContent().add(paragraph);
				}

				org.docx4j.wml.TcPr tcPr = cell.getTcPr();
				if (tcPr == null) {
					tcPr = arg.objectFactory.createTcPr();
					cell.setTcPr(tcPr);
				}

				// Each visited cell gets clear "auto" shading and centered vertical alignment,
				// overwriting any earlier values on that cell.
				CTShd ctShd = arg.objectFactory.createCTShd();
				ctShd.setFill(COLOR_AUTO);
				ctShd.setVal(org.docx4j.wml.STShd.CLEAR);
				tcPr.setShd(ctShd);

				org.docx4j.wml.CTVerticalJc ctVerticalJc = arg.objectFactory.createCTVerticalJc();
				ctVerticalJc.setVal(org.docx4j.wml.STVerticalJc.CENTER);
				tcPr.setVAlign(ctVerticalJc);

				if (container != null) {

					setTableCellBorders(position, docxTable, cell, container, arg);

					JRLineBox lineBox = container.getLineBox();
					if (lineBox != null) {

						org.docx4j.wml.TcMar ctTcMar = tcPr.getTcMar();

						if (ctTcMar == null) {
							ctTcMar = arg.objectFactory.createTcMar();
							tcPr.setTcMar(ctTcMar);
						}

						// Cell margins come from the line box paddings. A null padding leaves that
						// side null, which clears any margin set before on the cell.
						org.docx4j.wml.TblWidth b = arg.objectFactory.createTblWidth();
						org.docx4j.wml.TblWidth t = arg.objectFactory.createTblWidth();
						org.docx4j.wml.TblWidth l = arg.objectFactory.createTblWidth();
						org.docx4j.wml.TblWidth r = arg.objectFactory.createTblWidth();

						b.setType("dxa");
						t.setType("dxa");
						l.setType("dxa");
						r.setType("dxa");

						if (lineBox.getBottomPadding() != null)
							b.setW(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, lineBox.getBottomPadding()));
						else
							b = null;

						if (lineBox.getTopPadding() != null)
							t.setW(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, lineBox.getTopPadding()));
						else
							t = null;

						if (lineBox.getLeftPadding() != null)
							l.setW(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, lineBox.getLeftPadding()));
						else
							l = null;

						if (lineBox.getRightPadding() != null)
							r.setW(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, lineBox.getRightPadding()));
						else
							r = null;

						ctTcMar.setBottom(b);
						ctTcMar.setTop(t);
						ctTcMar.setLeft(l);
						ctTcMar.setRight(r);
					}
				}
			}

			// Without a cell of its own, a position inherits the paragraph and cell found for its
			// parent.
			if (paragraph == null && parent != null)
				paragraph = parent.getParagraph();

			if (cell == null && parent != null)
				cell = parent.getCell();

			// Outside tables, a new paragraph is appended to the part of the position when nothing
			// was found and the caller asked for one.
			if (paragraph == null && createParagraph) {
				paragraph = arg.objectFactory.createP();
				if (compPosition.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.HEADER) {
					arg.headerContent.getContent().add(paragraph);
				} else if (compPosition.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.FOOTER) {
					arg.footerContent.getContent().add(paragraph);
				} else {
					arg.getDocument().getMainDocumentPart().getContent().add(paragraph);
				}
			}

			if (paragraph != null) {
				// Paragraph borders are set only outside table cells; cells get borders through
				// setTableCellBorders.
				if (container != null && cell == null) {
					setParagraphBorders(paragraph, container, arg);
				}

				org.docx4j.wml.PPr pPr = paragraph.getPPr();
				if (pPr == null) {
					pPr = arg.objectFactory.createPPr();
					paragraph.setPPr(pPr);
				}

				org.docx4j.wml.ParaRPr rPr = pPr.getRPr();
				if (rPr == null) {
					rPr = arg.objectFactory.createParaRPr();
					pPr.setRPr(rPr);
				}

				// The paragraph style is the remapped docx name; a JR style missing from the remap
				// yields a null value.
				if (container != null && container.getStyle() != null) {
					PPrBase.PStyle pStyle = arg.objectFactory.createPPrBasePStyle();
					pStyle.setVal(arg.remapStylesNameByJrStyle.get(container.getStyle().getName()));
					pPr.setPStyle(pStyle);
				}

				// Outside cells the paragraph is indented to the element's span, narrowed by the
				// paddings. For x 40, width 200 and paddings of 5 each side, setParagraphMargins
				// gets x 40 and width 190.
				if (cell == null) {
					int leftPadding = 0;
					int rightPadding = 0;
					if (container != null && container.getLineBox() != null) {
						JRLineBox lineBox = container.getLineBox();
						if (lineBox.getLeftPadding() != null)
							leftPadding = lineBox.getLeftPadding();
						if (lineBox.getRightPadding() != null)
							rightPadding = lineBox.getRightPadding();
					}

					setParagraphMargins(paragraph, compPosition.getX(), compPosition.getWidth() - rightPadding - leftPadding, arg);
				}

			}

			// In cells the index stays -1. Outside cells it is the part's last index, which
			// matches the paragraph only if it was the last thing appended.
			int pIndex = -1;
			if (paragraph != null && cell == null) {
				if (compPosition.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.HEADER)
					pIndex = arg.headerContent.getContent().size() - 1;
				else if (compPosition.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.FOOTER)
					pIndex = arg.footerContent.getContent().size() - 1;
				else
					pIndex = arg.getDocument().getMainDocumentPart().getContent().size() - 1;
			}

			return new FoundDocParagraph(cell, paragraph, pIndex);
		}

		/**
		 * Writes a text element as one or more paragraphs. Paragraph properties come from the
		 * element's own values, runs follow the styled text's attribute runs, a newline starts a
		 * new paragraph, and outside table cells spacing and empty paragraphs fill the element's
		 * height and the gap above it.
		 */
		@Override
		public void visit(JRPrintText textElement, J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext arg) {

			J2WGridPageLayout.ComponentPosition compPosition = arg.getLayout().getElementPosition(textElement);
			FoundDocParagraph foundDocParagraph = findParagraph(compPosition, textElement, arg, true);

			org.docx4j.wml.P paragraph = foundDocParagraph.getParagraph();

			// Paragraph properties are built on a fresh object when absent and attached only if
			// something is set; pCount counts the paragraphs added for newlines.
			boolean setInd = false;
			boolean setPPr = false;
			int pCount = 0;

			org.docx4j.wml.PPr pPr = paragraph.getPPr();
			if (pPr == null)
				pPr = arg.objectFactory.createPPr();

			PPrBase.Ind ind = pPr.getInd();

			if (ind == null)
				ind = arg.objectFactory.createPPrBaseInd();

			// Spacing prefers the element's own paragraph values and falls back to the inherited
			// ones.
			PPrBase.Spacing spacing = buildParagraphSpacing(textElement.getParagraph(), pPr.getSpacing(), arg, true);

			if (textElement.getOwnHorizontalAlignmentValue() != null) {

				org.docx4j.wml.Jc jc = arg.objectFactory.createJc();
				pPr.setJc(jc);

				switch (textElement.getOwnHorizontalAlignmentValue()) {
					case LEFT:
						jc.setVal(org.docx4j.wml.JcEnumeration.LEFT);
						break;
					case CENTER:
						jc.setVal(org.docx4j.wml.JcEnumeration.CENTER);
						break;
					case RIGHT:
						jc.setVal(org.docx4j.wml.JcEnumeration.RIGHT);
						break;
					case JUSTIFIED:
						jc.setVal(org.docx4j.wml.JcEnumeration.BOTH);
						break;
					default:
						break;
				}

				setPPr = true;
			}

			// Vertical alignment maps TOP, MIDDLE and BOTTOM directly; JUSTIFIED becomes "auto"
			// here.
			if (textElement.getOwnVerticalAlignmentValue() != null) {

				PPrBase.TextAlignment alignment = arg.objectFactory.createPPrBaseTextAlignment();
				pPr.setTextAlignment(alignment);

				switch (textElement.getOwnVerticalAlignmentValue()) {
					case TOP:
						alignment.setVal("top");
						break;
					case MIDDLE:
						alignment.setVal("center");
						break;
					case BOTTOM:
						alignment.setVal("bottom");
						break;
					case JUSTIFIED:
						alignment.setVal("auto");
						break;
					default:
						break;
				}

				setPPr = true;
			}

			JRParagraph jrParagraph = textElement.getParagraph();

			// Only the element's own indents are written; indents from setParagraphMargins stay
			// when none is set, because ind is the existing object.
			if (jrParagraph.getOwnFirstLineIndent() != null) {
				ind.setFirstLine(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, jrParagraph.getOwnFirstLineIndent()));
				setInd = true;
			}
			if (jrParagraph.getOwnLeftIndent() != null) {
				ind.setLeft(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, jrParagraph.getOwnLeftIndent()));
				setInd = true;
			}
			if (jrParagraph.getOwnRightIndent() != null) {
				ind.setRight(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, jrParagraph.getOwnRightIndent()));
				setInd = true;
			}

			// An own backcolor becomes clear shading with that fill on the paragraph.
			if (textElement.getOwnBackcolor() != null) {
				CTShd shd = pPr.getShd();
				if (shd == null) {
					shd = arg.objectFactory.createCTShd();
					pPr.setShd(shd);
				}

				shd.setFill(colorToStringFormat(textElement.getOwnBackcolor()));
				shd.setVal(org.docx4j.wml.STShd.CLEAR);

				setPPr = true;
			}

			if (setPPr || setInd || spacing != null) {
				paragraph.setPPr(pPr);
			}

			if (setInd) {
				pPr.setInd(ind);
			}

			// Set even when null, which removes spacing the paragraph had when
			// buildParagraphSpacing found nothing.
			pPr.setSpacing(spacing);

			JRStyledText styledText = textElement.getFullStyledText(this.allSelector);
			String fullText = styledText.getText();
			AttributedCharacterIterator iterator = styledText.getAttributedString().getIterator();

			int runLimit = 0;

			boolean lastNewLine = false;

			// Each pass writes one attribute run. runLimit is the end of the run at the iterator's
			// index, and the iterator is moved to it at the end of the pass.
			while (runLimit < styledText.length() && (runLimit = iterator.getRunLimit()) <= styledText.length()) {
				org.docx4j.wml.R docRun = arg.objectFactory.createR();
				paragraph.getContent().add(docRun);

				setRunFontStyle(docRun, textElement, iterator.getAttributes(), arg);

				String value = fullText.substring(iterator.getIndex(), runLimit);

				// Delimiters are returned as tokens, so "a\nb" gives "a", "\n" and "b".
				StringTokenizer tkzer = new StringTokenizer(value, "\n", true);

				while (tkzer.hasMoreTokens()) {
					String token = tkzer.nextToken();
					boolean isNewLine = "\n".equals(token);
					// A newline that is the last token of a run is deferred through lastNewLine
					// and applied when the next token arrives. So "a\nb" splits into two
					// paragraphs, while "ab\n" at the end of the text leaves no empty trailing
					// paragraph.
					if (lastNewLine || isNewLine) {

						if (!tkzer.hasMoreTokens() && !lastNewLine) {
							lastNewLine = true;
						} else {
							org.docx4j.wml.P newParagraph = arg.objectFactory.createP();
							pCount++;
							if (foundDocParagraph.isTableCell()) {
								foundDocParagraph.getCell().getContent().add(newParagraph);
							} else if (compPosition.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.HEADER) {
								arg.headerContent.getContent().add(newParagraph);
							} else if (compPosition.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.FOOTER) {
								arg.footerContent.getContent().add(newParagraph);
							} else {
								arg.getDocument().getMainDocumentPart().getContent().add(newParagraph);

							}

							// The new paragraph copies the properties of the first one. Spacing
							// after on the first and spacing before on the copy are zeroed, so the
							// split lines sit together.
							org.docx4j.wml.PPr newPPr = cloneParagraphProperties(arg, pPr);
							if (pPr.getSpacing() != null)
								pPr.getSpacing().setAfter(BigInteger.ZERO);
							if (newPPr.getSpacing() != null)
								newPPr.getSpacing().setBefore(BigInteger.ZERO);

							newParagraph.setPPr(newPPr);
							paragraph = newParagraph;
							docRun = arg.objectFactory.createR();
							paragraph.getContent().add(docRun);
							setRunFontStyle(docRun, textElement, iterator.getAttributes(), arg);

							lastNewLine = false;

						}
					}

					if (!isNewLine) {
						org.docx4j.wml.Text text = arg.objectFactory.createText();
						text.setValue(token);
						text.setSpace("preserve");
						docRun.getContent().add(text);
					}
				}
				iterator.setIndex(runLimit);
			}

			// The vertical fitting below runs only outside table cells, where elements are stacked
			// as paragraphs.
			if (!foundDocParagraph.isTableCell()) {
				float textHeight = textElement.getTextHeight();

				// realHeight estimates the height the text takes: spacing after and before, top
				// and bottom padding and the text height. For example, spacing 4 and 2, paddings 1
				// and 1 and text height 20.5 give 28.
				int realHeight = 0;
				int topMargin = 0;
				if (jrParagraph.getSpacingAfter() != null)
					realHeight = realHeight + jrParagraph.getSpacingAfter();
				if (jrParagraph.getSpacingBefore() != null) {
					realHeight = realHeight + jrParagraph.getSpacingBefore();
					topMargin = jrParagraph.getSpacingBefore();
				}
				JRLineBox lineBox = textElement.getLineBox();
				if (lineBox != null) {
					if (lineBox.getBottomPadding() != null)
						realHeight = realHeight + lineBox.getBottomPadding();
					if (lineBox.getTopPadding() != null)
						realHeight = realHeight + lineBox.getTopPadding();
				}

				realHeight = (int) (realHeight + textHeight);

				// default font size 12

				org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart stylePart = buildStylePart(arg, false);
				// Defaults to 12 and Times New Roman, replaced by the Normal style's font name and
				// size when the style part defines them.
				org.docx4j.wml.Style style = stylePart.getStyleById("Normal");

				int defaultFontSize = 12;
				String defaultFontName = "Times New Roman";
				if (style != null && style.getPPr() != null && style.getPPr().getRPr() != null) {
					org.docx4j.wml.ParaRPr defaultRPr = style.getPPr().getRPr();

					if (defaultRPr.getRFonts() != null && defaultRPr.getRFonts().getAscii() != null) {
						defaultFontName = defaultRPr.getRFonts().getAscii();
					}

					if (defaultRPr.getSz() != null && defaultRPr.getSz().getVal() != null) {
						defaultFontSize = (int) EConvertMisure.HALF_POINTS.convertInto(EConvertMisure.POINTS, defaultRPr.getSz().getVal().doubleValue());
					}
				}

				Font newLineFont = new Font(defaultFontName, Font.PLAIN, defaultFontSize);
				// The line height of the default font decides how many empty paragraphs fit into a
				// gap.
				java.awt.font.LineMetrics lineMetrics = newLineFont.getLineMetrics("\n", new java.awt.font.FontRenderContext(null, false, true));

				if (realHeight < compPosition.getHeight()) {

					int gap = compPosition.getHeight() - realHeight;
					int newLines = 0;

					// Only the EDITABLE policy fills gaps with empty line paragraphs; otherwise
					// newLines stays 0 and the whole gap becomes spacing.
					if (arg.getConfiguration().getSpacingPolicy() == J2WReportConfiguration.ESpacingPolicy.EDITABLE) {
						newLines = (int) (gap / lineMetrics.getHeight());
					}

					// Each empty line removes the default font size from the gap. With a height of
					// 100, realHeight 40, font size 12 and a line height of say 14, newLines is 4
					// and the gap drops to 60 minus 48, i.e. 12, which is not above 12, so no
					// extra spacing is added.
					gap = gap - newLines * defaultFontSize;

					if (gap > defaultFontSize) {
						PPrBase.Spacing spacingLast = paragraph.getPPr().getSpacing();
						if (spacingLast == null) {
							spacingLast = arg.objectFactory.createPPrBaseSpacing();
							paragraph.getPPr().setSpacing(spacingLast);
						}

						PPrBase.Spacing spacingFirst = foundDocParagraph.getParagraph().getPPr().getSpacing();
						if (spacingFirst == null) {
							spacingFirst = arg.objectFactory.createPPrBaseSpacing();
							foundDocParagraph.getParagraph().getPPr().setSpacing(spacingFirst);
						}

						BigInteger bigGap = EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, gap);
						VerticalAlignEnum alignmentValue = textElement.getVerticalAlignmentValue();

						if (alignmentValue == null) {
							alignmentValue = VerticalAlignEnum.JUSTIFIED;
						}

						// A missing vertical alignment counts as JUSTIFIED. TOP adds the gap after
						// the last paragraph, BOTTOM before the first, MIDDLE and JUSTIFIED half
						// to each.
						switch (alignmentValue) {
							case TOP:
								spacingLast.setAfter(spacingLast.getAfter() != null ? spacingLast.getAfter().add(bigGap) : bigGap);
								break;
							case MIDDLE:
							case JUSTIFIED:
								bigGap = bigGap.divide(BigInteger.valueOf(2));
								spacingLast.setAfter(spacingLast.getAfter() != null ? spacingLast.getAfter().add(bigGap) : bigGap);
								spacingFirst.setBefore(spacingFirst.getBefore() != null ? spacingFirst.getBefore().add(bigGap) : bigGap);
								break;
							case BOTTOM:
								spacingFirst.setBefore(spacingFirst.getBefore() != null ? spacingFirst.getBefore().add(bigGap) : bigGap);
								break;
							default:
								break;
						}

					}

					// Empty paragraphs go after the first paragraph and the pCount paragraphs made
					// from newlines, that is, below the text.
					createBeforeNewLinesParagraphs(arg, newLines, defaultFontSize, defaultFontName, foundDocParagraph.getParagraphIndexInDoc() + pCount + 1, compPosition.getDocumentPart());
				}

				// Fills the distance between the last written Y and this element's top with
				// spacing before the first paragraph and, under EDITABLE, empty paragraphs.
				if (arg.getLastY(compPosition.getDocumentPart()) < compPosition.getY()) {
					int gap = compPosition.getY() - arg.getLastY(compPosition.getDocumentPart());
					int newLines = 0;
					if (arg.getConfiguration().getSpacingPolicy() == J2WReportConfiguration.ESpacingPolicy.EDITABLE) {
						newLines = (int) (gap / lineMetrics.getHeight());
					}

					gap = gap - newLines * defaultFontSize;

					if (gap > 0) {
						PPrBase.Spacing spacingFirst = foundDocParagraph.getParagraph().getPPr().getSpacing();

						if (spacingFirst == null) {
							spacingFirst = arg.objectFactory.createPPrBaseSpacing();
							foundDocParagraph.getParagraph().getPPr().setSpacing(spacingFirst);
						}

						// The element's spacing before is added to the gap. With lastY 50, y 80,
						// no empty lines and a spacing before of 4, the first paragraph gets 34
						// points before it, converted.
						BigInteger bigGap = EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, gap + topMargin);

						spacingFirst.setBefore(spacingFirst.getBefore() != null ? spacingFirst.getBefore().add(bigGap) : bigGap);

					}

					// Inserted at the first paragraph's index, so the empty paragraphs end up
					// above the text.
					createBeforeNewLinesParagraphs(arg, newLines, defaultFontSize, defaultFontName, foundDocParagraph.getParagraphIndexInDoc(), compPosition.getDocumentPart());
				}

				// The whole element box now counts as written, whatever height the text really
				// took.
				arg.setLastY(compPosition.getDocumentPart(), compPosition.getY() + compPosition.getHeight());

				arg.setLastDocxElement(J2WAbstractPrintElementVisitorContext.LastDocxElement.TEXT_PARAGRAPH);
			}

		}

		/**
		 * Inserts newLines empty paragraphs at startIndex of the given part, each with the default
		 * font and an exact line height of the font size, so each adds one font-size line of
		 * height.
		 */
		protected void createBeforeNewLinesParagraphs(J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext arg, int newLines, final int defaultFontSize, String defaultFontName, int startIndex, J2WAbstractPrintElementVisitorContext.DocxDocumentPart part) {
			for (int i = 0; i < newLines; i++) {
				org.docx4j.wml.P newLineP = arg.objectFactory.createP();

				org.docx4j.wml.PPr pPr = arg.objectFactory.createPPr();
				pPr.setRPr(arg.objectFactory.createParaRPr());

				org.docx4j.wml.HpsMeasure hpsMeasure = arg.objectFactory.createHpsMeasure();
				hpsMeasure.setVal(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.HALF_POINTS, defaultFontSize));
				pPr.getRPr().setSz(hpsMeasure);

				pPr.getRPr().setRFonts(arg.objectFactory.createRFonts());
				pPr.getRPr().getRFonts().setAscii(defaultFontName);

				PPrBase.Spacing spacing = arg.objectFactory.createPPrBaseSpacing();
				spacing.setAfter(BigInteger.ZERO);
				spacing.setBefore(BigInteger.ZERO);
				spacing.setBeforeLines(BigInteger.ZERO);
				spacing.setLine(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, defaultFontSize));
				spacing.setLineRule(org.docx4j.wml.STLineSpacingRule.EXACT);
				pPr.setSpacing(spacing);

				newLineP.setPPr(pPr);
				// Uses the last recorded paragraph span, so the empty lines share the indentation
				// of the text they pad.
				J2WDocx4jHelper.setParagraphMargins(newLineP, arg.getLastParagraphX(), arg.getLastParagraphWidth(), arg);

				org.docx4j.wml.R newLineR = arg.objectFactory.createR();
				newLineR.setRPr(arg.objectFactory.createRPr());

				org.docx4j.wml.Text text = arg.objectFactory.createText();
				text.setSpace("preserve");
				text.setValue("");

				newLineR.getContent().add(text);
				newLineP.getContent().add(newLineR);

				List<Object> content;
				switch (part) {
					case HEADER:
						content = arg.headerContent.getContent();
						break;
					case FOOTER:
						content = arg.footerContent.getContent();
						break;
					default:
						content = arg.getDocument().getMainDocumentPart().getContent();
						break;
				}

				// Every paragraph is inserted at the same index; since they are identical, their
				// order does not matter.
				content.add(startIndex, newLineP);
			}
		}

		/**
		 * Copies paragraph properties for a paragraph split at a newline. Indent, alignment,
		 * borders, style, run properties and shading objects are shared, while spacing is copied
		 * into a new object so the caller can zero before and after separately.
		 */
		protected org.docx4j.wml.PPr cloneParagraphProperties(J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext arg, org.docx4j.wml.PPr pPr) {
			PPrBase.Spacing spacing = pPr.getSpacing();
			org.docx4j.wml.PPr newPPr = arg.objectFactory.createPPr();

			newPPr.setInd(pPr.getInd());
			newPPr.setJc(pPr.getJc());
			newPPr.setPBdr(pPr.getPBdr());
			newPPr.setPStyle(pPr.getPStyle());
			newPPr.setRPr(pPr.getRPr());
			newPPr.setShd(pPr.getShd());
			if (spacing != null) {
				PPrBase.Spacing newSpacing = arg.objectFactory.createPPrBaseSpacing();

				newSpacing.setAfter(spacing.getAfter());
				newSpacing.setAfterAutospacing(spacing.isAfterAutospacing());
				newSpacing.setAfterLines(spacing.getAfterLines());
				newSpacing.setBefore(spacing.getBefore());
				newSpacing.setBeforeAutospacing(spacing.isBeforeAutospacing());
				newSpacing.setBeforeLines(spacing.getBeforeLines());
				newSpacing.setLine(spacing.getLine());
				newSpacing.setLineRule(spacing.getLineRule());

				newPPr.setSpacing(newSpacing);
			}
			newPPr.setTextAlignment(pPr.getTextAlignment());
			newPPr.setTextDirection(pPr.getTextDirection());

			return newPPr;
		}

		/**
		 * Sets run properties first from the element's own values, then from the attribute run of
		 * the styled text. An attribute is written only where it differs from what the run or its
		 * style already gives.
		 */
		protected void setRunFontStyle(org.docx4j.wml.R docRun, JRPrintText textElement, Map<AttributedCharacterIterator.Attribute, Object> attributes, J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext arg) {
			String styleName = textElement.getStyle() != null ? textElement.getStyle().getName() : null;

			boolean setRPr = false;

			org.docx4j.wml.RPr ctrPr = docRun.getRPr();
			if (ctrPr == null)
				ctrPr = arg.objectFactory.createRPr();

			// Bold, forecolor, font, size, italic and strike-through are written only when the
			// element has own values.
			if (textElement.isOwnBold() != null) {
				org.docx4j.wml.BooleanDefaultTrue value = arg.objectFactory.createBooleanDefaultTrue();
				value.setVal(textElement.isOwnBold());
				ctrPr.setB(value);

				setRPr = true;
			}
			if (textElement.getOwnForecolor() != null) {
				org.docx4j.wml.Color color = arg.objectFactory.createColor();
				color.setVal(colorToStringFormat(textElement.getOwnForecolor()));
				ctrPr.setColor(color);

				setRPr = true;
			}

			if (textElement.getOwnFontName() != null) {
				org.docx4j.wml.RFonts rFonts = ctrPr.getRFonts();
				if (rFonts == null) {
					rFonts = arg.objectFactory.createRFonts();
					ctrPr.setRFonts(rFonts);
				}

				rFonts.setAscii(textElement.getOwnFontName());
				rFonts.setHAnsi(textElement.getOwnFontName());

				setRPr = true;
			}

			if (textElement.getOwnFontsize() != null) {
				org.docx4j.wml.HpsMeasure sz = ctrPr.getSz();
				if (sz == null) {
					sz = arg.objectFactory.createHpsMeasure();
					ctrPr.setSz(sz);
				}

				sz.setVal(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.HALF_POINTS, textElement.getOwnFontsize()));

				setRPr = true;
			}
			if (textElement.isOwnItalic() != null) {
				org.docx4j.wml.BooleanDefaultTrue i = arg.objectFactory.createBooleanDefaultTrue();
				ctrPr.setI(i);

				i.setVal(textElement.isOwnItalic());

				setRPr = true;
			}
			if (textElement.isOwnStrikeThrough() != null) {
				org.docx4j.wml.BooleanDefaultTrue strike = arg.objectFactory.createBooleanDefaultTrue();
				ctrPr.setStrike(strike);

				strike.setVal(textElement.isOwnStrikeThrough());

				setRPr = true;
			}
			// Underline style follows the style's line pen when one is set; otherwise it is
			// single.
			if (textElement.isOwnUnderline() != null && textElement.isOwnUnderline()) {
				org.docx4j.wml.U value = arg.objectFactory.createU();
				ctrPr.setU(value);

				if (textElement.getStyle() != null && textElement.getStyle().getLinePen() != null && textElement.getStyle().getLinePen().getLineStyleValue() != null) {
					switch (textElement.getStyle().getLinePen().getLineStyleValue()) {
						case SOLID:
							value.setVal(org.docx4j.wml.UnderlineEnumeration.SINGLE);
							break;
						case DASHED:
							value.setVal(org.docx4j.wml.UnderlineEnumeration.DASH);
							break;
						case DOTTED:
							value.setVal(org.docx4j.wml.UnderlineEnumeration.DOTTED);
							break;
						case DOUBLE:
							value.setVal(org.docx4j.wml.UnderlineEnumeration.DOUBLE);
							break;
						default:
							value.setVal(org.docx4j.wml.UnderlineEnumeration.SINGLE);
					}

					if (textElement.getStyle().getLinePen().getOwnLineColor() != null) {
						value.setColor(colorToStringFormat(textElement.getStyle().getLinePen().getOwnLineColor()));
					}
				} else {
					value.setVal(org.docx4j.wml.UnderlineEnumeration.SINGLE);
				}

				setRPr = true;
			}

			// Values the run already shows, read back from its properties and its style, are used
			// below to skip repeats.
			Map<AttributedCharacterIterator.Attribute, Object> docRunAttributes = buildDocRunAttributes(docRun, styleName, arg);

			if (attributes != null) {
				String fontFamily = readAttribute(attributes, docRunAttributes, TextAttribute.FAMILY);
				if (fontFamily != null) {

					org.docx4j.wml.RFonts rFonts = ctrPr.getRFonts();
					if (rFonts == null) {
						rFonts = arg.objectFactory.createRFonts();
						ctrPr.setRFonts(rFonts);
					}

					rFonts.setAscii(fontFamily);
					rFonts.setHAnsi(fontFamily);

					setRPr = true;
				}

				// Weights at or above WEIGHT_BOLD become bold, others explicitly not bold.
				Number weight = readAttribute(attributes, docRunAttributes, TextAttribute.WEIGHT);
				if (weight != null) {
					org.docx4j.wml.BooleanDefaultTrue value = arg.objectFactory.createBooleanDefaultTrue();
					value.setVal(weight.floatValue() >= TextAttribute.WEIGHT_BOLD);
					ctrPr.setB(value);

					setRPr = true;
				}

				Paint color = readAttribute(attributes, docRunAttributes, TextAttribute.FOREGROUND);

				if (color instanceof java.awt.Color) {
					org.docx4j.wml.Color color2 = arg.objectFactory.createColor();
					color2.setVal(colorToStringFormat((java.awt.Color) color));
					ctrPr.setColor(color2);

					setRPr = true;
				}

				Number size = readAttribute(attributes, docRunAttributes, TextAttribute.SIZE);

				if (size != null) {
					org.docx4j.wml.HpsMeasure sz = ctrPr.getSz();
					if (sz == null) {
						sz = arg.objectFactory.createHpsMeasure();
						ctrPr.setSz(sz);
					}

					sz.setVal(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.HALF_POINTS, size.doubleValue()));

					setRPr = true;
				}

				// Postures at or above POSTURE_OBLIQUE become italic.
				Number posture = readAttribute(attributes, docRunAttributes, TextAttribute.POSTURE);
				if (posture != null) {
					org.docx4j.wml.BooleanDefaultTrue i = arg.objectFactory.createBooleanDefaultTrue();
					ctrPr.setI(i);

					i.setVal(posture.floatValue() >= TextAttribute.POSTURE_OBLIQUE);

					setRPr = true;
				}

				Boolean strikeThrough = readAttribute(attributes, docRunAttributes, TextAttribute.STRIKETHROUGH);
				if (strikeThrough != null) {
					org.docx4j.wml.BooleanDefaultTrue strike = arg.objectFactory.createBooleanDefaultTrue();
					ctrPr.setStrike(strike);

					strike.setVal(strikeThrough);

					setRPr = true;
				}

				// UNDERLINE_ON maps to single, the low one-pixel to thick, two-pixel to double,
				// dotted to heavy dotted, gray to dotted and dashed to dash; other values give
				// single.
				Integer underline = readAttribute(attributes, docRunAttributes, TextAttribute.UNDERLINE);
				if (underline != null) {
					org.docx4j.wml.U value = arg.objectFactory.createU();
					ctrPr.setU(value);

					if (underline.equals(TextAttribute.UNDERLINE_ON))
						value.setVal(org.docx4j.wml.UnderlineEnumeration.SINGLE);
					else if (underline.equals(TextAttribute.UNDERLINE_LOW_ONE_PIXEL))
						value.setVal(org.docx4j.wml.UnderlineEnumeration.THICK);
					else if (underline.equals(TextAttribute.UNDERLINE_LOW_TWO_PIXEL))
						value.setVal(org.docx4j.wml.UnderlineEnumeration.DOUBLE);
					else if (underline.equals(TextAttribute.UNDERLINE_LOW_DOTTED))
						value.setVal(org.docx4j.wml.UnderlineEnumeration.DOTTED_HEAVY);
					else if (underline.equals(TextAttribute.UNDERLINE_LOW_GRAY))
						value.setVal(org.docx4j.wml.UnderlineEnumeration.DOTTED);
					else if (underline.equals(TextAttribute.UNDERLINE_LOW_DASHED))
						value.setVal(org.docx4j.wml.UnderlineEnumeration.DASH);
					else
						value.setVal(org.docx4j.wml.UnderlineEnumeration.SINGLE);

					setRPr = true;
				}

				Paint background = readAttribute(attributes, docRunAttributes, TextAttribute.BACKGROUND);
				if (background instanceof java.awt.Color) {
					CTShd shd = ctrPr.getShd();
					if (shd == null) {
						shd = arg.objectFactory.createCTShd();
						ctrPr.setShd(shd);
					}

					shd.setFill(colorToStringFormat((java.awt.Color) background));
					shd.setVal(org.docx4j.wml.STShd.CLEAR);

					setRPr = true;
				}
			}

			// The text locale becomes the run language tag, for example "en-US".
			Locale locale = JRStyledTextAttributeSelector.getTextLocale(textElement);
			if (locale != null) {
				org.docx4j.wml.CTLanguage language = arg.objectFactory.createCTLanguage();
				language.setVal(locale.toLanguageTag());
				ctrPr.setLang(language);

				setRPr = true;
			}

			// Properties are attached only if something was set, so runs without styling carry no
			// empty properties.
			if (setRPr) {
				docRun.setRPr(ctrPr);
			}
		}

		/**
		 * Reads back the run's effective attributes as java.awt TextAttribute values. Run
		 * properties win over those of the docx style looked up by styleName; for background,
		 * paragraph shading of that style is the last fallback. The underline mapping reverses the
		 * one in setRunFontStyle, and NONE adds no entry.
		 */
		protected Map<AttributedCharacterIterator.Attribute, Object> buildDocRunAttributes(org.docx4j.wml.R docRun, String styleName, J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext arg) {
			Map<AttributedCharacterIterator.Attribute, Object> res = new HashMap<AttributedCharacterIterator.Attribute, Object>();

			org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart stylePart = buildStylePart(arg, false);
			org.docx4j.wml.PPr stylePPr = null;
			org.docx4j.wml.RPr styleRPr = null;
			org.docx4j.wml.RPr rPr = docRun.getRPr();
			if (stylePart != null) {
				org.docx4j.wml.Style style = stylePart.getStyleById(styleName);
				if (style != null) {
					stylePPr = style.getPPr();
					styleRPr = style.getRPr();
				}
			}

			if (rPr != null && rPr.getRFonts() != null) {
				res.put(TextAttribute.FAMILY, rPr.getRFonts().getAscii());
			} else if (styleRPr != null && styleRPr.getRFonts() != null && styleRPr.getRFonts().getAscii() != null) {
				res.put(TextAttribute.FAMILY, styleRPr.getRFonts().getAscii());
			}

			if (rPr != null && rPr.getB() != null) {
				res.put(TextAttribute.WEIGHT, rPr.getB().isVal() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
			} else if (styleRPr != null && styleRPr.getB() != null) {
				res.put(TextAttribute.WEIGHT, styleRPr.getB().isVal() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
			}

			if (rPr != null && rPr.getColor() != null) {
				res.put(TextAttribute.FOREGROUND, stringToColorParse(rPr.getColor().getVal()));
			} else if (styleRPr != null && styleRPr.getColor() != null) {
				res.put(TextAttribute.FOREGROUND, stringToColorParse(styleRPr.getColor().getVal()));
			}

			if (rPr != null && rPr.getSz() != null) {
				res.put(TextAttribute.SIZE, EConvertMisure.HALF_POINTS.convertInto(EConvertMisure.POINTS, rPr.getSz().getVal().doubleValue()));
			} else if (styleRPr != null && styleRPr.getSz() != null) {
				res.put(TextAttribute.SIZE, EConvertMisure.HALF_POINTS.convertInto(EConvertMisure.POINTS, styleRPr.getSz().getVal().doubleValue()));
			}

			if (rPr != null && rPr.getI() != null) {
				res.put(TextAttribute.POSTURE, rPr.getI().isVal() ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
			} else if (styleRPr != null && styleRPr.getI() != null) {
				res.put(TextAttribute.POSTURE, styleRPr.getI().isVal() ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
			}

			if (rPr != null && rPr.getStrike() != null) {
				res.put(TextAttribute.STRIKETHROUGH, rPr.getStrike().isVal());
			} else if (styleRPr != null && styleRPr.getStrike() != null) {
				res.put(TextAttribute.STRIKETHROUGH, styleRPr.getStrike().isVal());
			}

			org.docx4j.wml.U ctUnderline = null;
			if (rPr != null && rPr.getU() != null) {
				ctUnderline = rPr.getU();
			} else if (styleRPr != null && styleRPr.getU() != null) {
				ctUnderline = styleRPr.getU();
			}

			if (ctUnderline != null) {
				org.docx4j.wml.UnderlineEnumeration val = ctUnderline.getVal();
				switch (val) {
					case SINGLE: {
						res.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
						break;
					}
					case DOUBLE: {
						res.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_TWO_PIXEL);
						break;
					}
					case THICK: {
						res.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
						break;
					}
					case DOTTED_HEAVY: {
						res.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_DOTTED);
						break;
					}
					case DOTTED: {
						res.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_GRAY);
						break;
					}
					case DASH: {
						res.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_DASHED);
						break;
					}
					case NONE: {
						// SKIP
						break;
					}
					default: {
						res.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
						break;
					}
				}
			}

			if (rPr != null && rPr.getShd() != null) {
				res.put(TextAttribute.BACKGROUND, stringToColorParse(rPr.getShd().getColor()));
			} else if (styleRPr != null && styleRPr.getShd() != null) {
				res.put(TextAttribute.BACKGROUND, stringToColorParse(styleRPr.getShd().getColor()));
			} else if (stylePPr != null && stylePPr.getShd() != null) {
				res.put(TextAttribute.BACKGROUND, stringToColorParse(stylePPr.getShd().getColor()));
			}
			return res;
		}

		/**
		 * Decides whether a styled-text attribute must be written. With no run value the
		 * styled-text value is returned; with no styled-text value, null; equal values give null;
		 * different ones give the styled-text value. A size of 10 over a run size of 10 gives
		 * null; 12 gives 12.
		 */
		private <V> V readAttribute(Map<AttributedCharacterIterator.Attribute, Object> jasperAttributes, Map<AttributedCharacterIterator.Attribute, Object> runAttributes, AttributedCharacterIterator.Attribute attributeName) {
			@SuppressWarnings("unchecked")
			V jasperValue = (V) jasperAttributes.get(attributeName);
			@SuppressWarnings("unchecked")
			V runValue = (V) runAttributes.get(attributeName);

			if (runValue == null)
				return jasperValue;
			else if (jasperValue == null)
				return null;
			if (!jasperValue.equals(runValue))
				return jasperValue;
			else
				return null;
		}

		/**
		 * Writes an image as an anchored DrawingML picture. The image data is decoded and
		 * re-encoded in its own format, stored as an image part, and the generated inline is
		 * turned into an anchor. The anchor is then sized, cropped and placed in the element's
		 * paragraph.
		 */
		@Override
		public void visit(JRPrintImage image, J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext arg) {
			Renderable renderable = image.getRenderable();

			if (renderable != null) {
				String imageMimeType;
				String imageType;

				// GIF, JPEG, PNG and TIFF are written; unknown and other types throw.
				switch (renderable.getImageTypeValue()) {
					case UNKNOWN:
						throw new JRRuntimeException("Unknown image type: " + image.getOrigin());
					case GIF:
						imageMimeType = "image/gif";
						imageType = "gif";
						break;
					case JPEG:
						imageMimeType = "image/jpeg";
						imageType = "jpeg";
						break;
					case PNG:
						imageMimeType = "image/png";
						imageType = "png";
						break;
					case TIFF:
						imageMimeType = "image/tiff";
						imageType = "tiff";
						break;
					default:
						throw new JRRuntimeException("Unknown image type: (" + renderable.getImageTypeValue() + ") " + image.getOrigin());
				}

				try {
					BufferedImage bImage = ImageIO.read(new ByteArrayInputStream(renderable.getImageData(jasperReportsContext)));

					J2WGridPageLayout.ComponentPosition position = arg.getLayout().getElementPosition(image);

					// The image size is computed from the decoded pixels and attached to the part
					// before the inline is created.
					org.apache.xmlgraphics.image.loader.ImageInfo imageInfo = new org.apache.xmlgraphics.image.loader.ImageInfo(null, imageMimeType);
					org.apache.xmlgraphics.image.loader.ImageSize size = new org.apache.xmlgraphics.image.loader.ImageSize(bImage.getWidth(), bImage.getHeight(), bImage.getColorModel().getPixelSize());
					size.calcSizeFromPixels();
					imageInfo.setSize(size);

					java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
					ImageIO.write(bImage, imageType, bytes);

					org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage imagePart = org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage.createImagePart(arg.getDocument(), arg.getDocument().getMainDocumentPart(),
							bytes.toByteArray(), imageMimeType);
					imagePart.setImageInfo(imageInfo);

					Inline imageInline = imagePart.createImageInline(image.getRenderable().getId(), image.getKey(), image.getPrintElementId(), image.getSourceElementId(), false);

					int leftPadding = image.getLineBox().getLeftPadding();
					int topPadding = image.getLineBox().getTopPadding();
					int rightPadding = image.getLineBox().getRightPadding();
					int bottomPadding = image.getLineBox().getBottomPadding();

					// The space left after padding is clamped at zero; with no space the renderer
					// is dropped and nothing is written.
					int availableImageWidth = position.getWidth() - leftPadding - rightPadding;
					availableImageWidth = availableImageWidth < 0 ? 0 : availableImageWidth;
					int availableImageHeight = position.getHeight() - topPadding - bottomPadding;
					availableImageHeight = availableImageHeight < 0 ? 0 : availableImageHeight;

					Renderable renderer = image.getRenderable();

					if (renderer != null && availableImageWidth > 0 && availableImageHeight > 0) {
						if (renderer.getTypeValue() == RenderableTypeEnum.IMAGE) {
							renderer = RenderableUtil.getInstance(jasperReportsContext).getOnErrorRendererForImageData(renderer, image.getOnErrorTypeValue());
						}
					} else {
						renderer = null;
					}

					if (renderer != null) {
						// A paragraph is looked up only when the image will be written, so an
						// empty image adds no paragraph.
						FoundDocParagraph foundDocParagraph = findParagraph(position, image, arg, true);

						int width = availableImageWidth;
						int height = availableImageHeight;

						double normalWidth = availableImageWidth;
						double normalHeight = availableImageHeight;

						double cropTop = 0;
						double cropLeft = 0;
						double cropBottom = 0;
						double cropRight = 0;

						// The renderer's own dimension replaces the box size only when the error
						// handler returned the same renderer.
						Renderable tmpRenderer = RenderableUtil.getInstance(jasperReportsContext).getOnErrorRendererForDimension(renderer, image.getOnErrorTypeValue());

						Dimension2D dimension = tmpRenderer == null ? null : tmpRenderer.getDimension(jasperReportsContext);
						if (tmpRenderer == renderer && dimension != null) {
							normalWidth = dimension.getWidth();
							normalHeight = dimension.getHeight();
						}

						// Every scale other than FILL_FRAME and CLIP keeps the aspect ratio. For a
						// 200 by 100 image in a 100 by 100 box the ratio 2 exceeds 1, so the width
						// is 100 and the height 50.
						switch (image.getScaleImageValue()) {
							default: {
								if (availableImageHeight > 0) {
									double ratio = normalWidth / normalHeight;
									if (ratio > (double) availableImageWidth / (double) availableImageHeight) {
										width = availableImageWidth;
										height = (int) (width / ratio);
									} else {
										height = availableImageHeight;
										width = (int) (ratio * height);
									}
								}
								break;
							}
							case FILL_FRAME: {
								width = availableImageWidth;
								height = availableImageHeight;
								break;
							}
							// An image larger than the box keeps the box size and crops by a
							// fraction proportional to the overflow; horizontal alignment picks
							// the side for columns, vertical alignment for rows. A smaller image
							// keeps its own size and is not cropped.
							case CLIP: {
								if (normalWidth > availableImageWidth) {
									switch (image.getHorizontalAlignmentValue()) {
										case CENTER:
											cropLeft = 0x10000 * (normalWidth - availableImageWidth) / normalWidth / 2;
											cropRight = cropLeft;
											break;
										case RIGHT:
											cropLeft = 0x10000 * (normalWidth - availableImageWidth) / normalWidth;
											cropRight = 0;
											break;
										case LEFT:
										default:
											cropLeft = 0;
											cropRight = 0x10000 * (normalWidth - availableImageWidth) / normalWidth;
									}

									width = availableImageWidth;
									cropLeft = cropLeft / 0.75;
									cropRight = cropRight / 0.75;
								} else {
									width = (int) normalWidth;
								}

								if (normalHeight > availableImageHeight) {
									switch (image.getVerticalAlignmentValue()) {
										case TOP:
											cropTop = 0;
											cropBottom = 0x10000 * (normalHeight - availableImageHeight) / normalHeight;
											break;
										case MIDDLE:
											cropTop = 0x10000 * (normalHeight - availableImageHeight) / normalHeight / 2;
											cropBottom = cropTop;
											break;
										case BOTTOM:
										default:
											cropTop = 0x10000 * (normalHeight - availableImageHeight) / normalHeight;
											cropBottom = 0;
									}

									height = availableImageHeight;
									cropTop = cropTop / 0.75;
									cropBottom = cropBottom / 0.75;
								} else {
									height = (int) normalHeight;
								}
								break;
							}
						}

						// The inline is written as XML under the name "anchor" and read back as an
						// Anchor, reusing the generated graphic for a floating picture.
						String anchorXml = org.docx4j.XmlUtils.marshaltoString(imageInline, true, false, org.docx4j.jaxb.Context.jc, "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
								"anchor", Inline.class);

						org.docx4j.dml.ObjectFactory dmlFactory = arg.drawingObjectFactory;
						org.docx4j.dml.wordprocessingDrawing.ObjectFactory wordDmlFactory = new org.docx4j.dml.wordprocessingDrawing.ObjectFactory();

						org.docx4j.dml.wordprocessingDrawing.Anchor anchor = (org.docx4j.dml.wordprocessingDrawing.Anchor) org.docx4j.XmlUtils.unmarshalString(anchorXml, org.docx4j.jaxb.Context.jc, org.docx4j.dml.wordprocessingDrawing.Anchor.class);

						anchor.setDistT(0L);
						anchor.setDistB(0L);
						anchor.setDistL(0L);
						anchor.setDistR(0L);

						// Outside table cells the picture is placed by simple position at the
						// element's x and y in EMU; in cells it is placed at zero.
						anchor.setSimplePosAttr(!foundDocParagraph.isTableCell());
						anchor.setRelativeHeight(0L);
						anchor.setBehindDoc(false);
						anchor.setLocked(true);
						anchor.setLayoutInCell(true);
						anchor.setAllowOverlap(true);

						anchor.setSimplePos(dmlFactory.createCTPoint2D());

						if (!foundDocParagraph.isTableCell()) {
							anchor.getSimplePos().setX((long) EConvertMisure.POINTS.convertInto(EConvertMisure.EMU, position.getX()));
							anchor.getSimplePos().setY((long) EConvertMisure.POINTS.convertInto(EConvertMisure.EMU, position.getY()));
						} else {
							anchor.getSimplePos().setX(0);
							anchor.getSimplePos().setY(0);
						}

						// Horizontal position is relative to the column and set only by alignment,
						// and only when the image has one.
						anchor.setPositionH(wordDmlFactory.createCTPosH());
						anchor.getPositionH().setRelativeFrom(org.docx4j.dml.wordprocessingDrawing.STRelFromH.COLUMN);
						if (image.getHorizontalAlignmentValue() != null) {
							switch (image.getHorizontalAlignmentValue()) {
								case CENTER:
									anchor.getPositionH().setAlign(org.docx4j.dml.wordprocessingDrawing.STAlignH.CENTER);
									break;
								case LEFT:
									anchor.getPositionH().setAlign(org.docx4j.dml.wordprocessingDrawing.STAlignH.LEFT);
									break;
								case RIGHT:
									anchor.getPositionH().setAlign(org.docx4j.dml.wordprocessingDrawing.STAlignH.RIGHT);
									break;
								case JUSTIFIED:
									anchor.getPositionH().setAlign(org.docx4j.dml.wordprocessingDrawing.STAlignH.INSIDE);
									break;
								default:
									anchor.getPositionH().setAlign(org.docx4j.dml.wordprocessingDrawing.STAlignH.LEFT);
									break;
							}
						}

						// Vertical position is relative to the line; alignment is set only when
						// the image has one, and MIDDLE falls to CENTER.
						anchor.setPositionV(wordDmlFactory.createCTPosV());
						anchor.getPositionV().setPosOffset(null);
						anchor.getPositionV().setRelativeFrom(org.docx4j.dml.wordprocessingDrawing.STRelFromV.LINE);

						if (image.getVerticalAlignmentValue() != null) {
							switch (image.getVerticalAlignmentValue()) {
								case TOP:
									anchor.getPositionV().setAlign(org.docx4j.dml.wordprocessingDrawing.STAlignV.TOP);
									break;
								case BOTTOM:
									anchor.getPositionV().setAlign(org.docx4j.dml.wordprocessingDrawing.STAlignV.BOTTOM);
									break;
								case JUSTIFIED:
									anchor.getPositionV().setAlign(org.docx4j.dml.wordprocessingDrawing.STAlignV.INSIDE);
									break;
								default:
									anchor.getPositionV().setAlign(org.docx4j.dml.wordprocessingDrawing.STAlignV.CENTER);
									break;
							}
						}

						anchor.setWrapNone(wordDmlFactory.createCTWrapNone());

						org.docx4j.dml.picture.Pic pic = anchor.getGraphic().getGraphicData().getPic();

						final org.docx4j.dml.CTBlipFillProperties blipFill = pic.getBlipFill();

						// The crop values computed above are stored as the source rectangle; the
						// stretch fills the frame with what remains.
						org.docx4j.dml.CTRelativeRect srcRect = dmlFactory.createCTRelativeRect();
						srcRect.setB((int) cropBottom);
						srcRect.setL((int) cropLeft);
						srcRect.setR((int) cropRight);
						srcRect.setT((int) cropTop);
						blipFill.setSrcRect(srcRect);

						org.docx4j.dml.CTStretchInfoProperties stretch = dmlFactory.createCTStretchInfoProperties();
						stretch.setFillRect(dmlFactory.createCTRelativeRect());
						blipFill.setStretch(stretch);

						CTPositiveSize2D extent = anchor.getExtent();

						org.docx4j.dml.CTShapeProperties spPr = pic.getSpPr();
						if (spPr == null) {
							spPr = arg.drawingObjectFactory.createCTShapeProperties();
							pic.setSpPr(spPr);
						}

						spPr.setBwMode(org.docx4j.dml.STBlackWhiteMode.AUTO);
						org.docx4j.dml.CTTransform2D xfrm = spPr.getXfrm();
						if (xfrm == null) {
							xfrm = arg.drawingObjectFactory.createCTTransform2D();
							spPr.setXfrm(xfrm);
						}

						CTPositiveSize2D ext = xfrm.getExt();
						if (ext == null) {
							ext = arg.drawingObjectFactory.createCTPositiveSize2D();
							xfrm.setExt(ext);
						}

						// The anchor extent and the shape transform get the same size, both
						// converted from points into EMU.
						extent.setCx((long) EConvertMisure.POINTS.convertInto(EConvertMisure.EMU, width));
						extent.setCy((long) EConvertMisure.POINTS.convertInto(EConvertMisure.EMU, height));

						ext.setCx(extent.getCx());
						ext.setCy(extent.getCy());

						org.docx4j.dml.CTPoint2D off = dmlFactory.createCTPoint2D();
						off.setX(0);
						off.setY(0);
						xfrm.setOff(off);

						org.docx4j.dml.CTPresetGeometry2D prstGeom = spPr.getPrstGeom();
						if (prstGeom == null) {
							prstGeom = arg.drawingObjectFactory.createCTPresetGeometry2D();
							spPr.setPrstGeom(prstGeom);
						}

						prstGeom.setPrst(org.docx4j.dml.STShapeType.RECT);

						if (prstGeom.getAvLst() == null) {
							prstGeom.setAvLst(arg.drawingObjectFactory.createCTGeomGuideList());
						}

						org.docx4j.wml.Drawing drawing = arg.objectFactory.createDrawing();
						drawing.getAnchorOrInline().add(anchor);

						org.docx4j.wml.P paragraph = foundDocParagraph.getParagraph();
						org.docx4j.wml.R run = arg.objectFactory.createR();
						run.setRPr(arg.objectFactory.createRPr());
						paragraph.getContent().add(run);
						run.getContent().add(drawing);
					}
				} catch (net.sf.jasperreports.engine.JRException e) {
					throw new JRRuntimeException("Unreadable image", e);
				} catch (Exception e) {
					throw new JRRuntimeException("Write image error", e);
				}
			}
		}

		/**
		 * Appends a VML shape run to the paragraph and sets the paragraph to the Normal style,
		 * centered. Spacing before ends at zero with an exact line height of zero.
		 */
		protected void visitDrawingShape(JAXBElement<Pict> drawingShape, org.docx4j.wml.P paragraph, J2WGridPageLayout.ComponentPosition position, int realHeight, J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext arg) {

			org.docx4j.wml.R run = arg.objectFactory.createR();

			paragraph.getContent().add(run);
			run.getContent().add(drawingShape);

			org.docx4j.wml.PPr pPr = paragraph.getPPr();
			if (pPr == null) {
				pPr = arg.objectFactory.createPPr();
				paragraph.setPPr(pPr);
			}

			pPr.setRPr(arg.objectFactory.createParaRPr());

			pPr.setPStyle(arg.objectFactory.createPPrBasePStyle());
			pPr.getPStyle().setVal("Normal");

			pPr.setJc(arg.objectFactory.createJc());
			pPr.getJc().setVal(org.docx4j.wml.JcEnumeration.CENTER);

			pPr.setTextAlignment(arg.objectFactory.createPPrBaseTextAlignment());
			pPr.getTextAlignment().setVal("center");

			PPrBase.Spacing spacing = pPr.getSpacing();
			if (spacing == null) {
				spacing = arg.objectFactory.createPPrBaseSpacing();
				pPr.setSpacing(spacing);
			}

			// The callers in this class pass the element height as realHeight, so for them the
			// else branch runs and spacing after is zero.
			if ((position.getHeight() > realHeight)) {
				BigInteger gap = EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, position.getHeight() - realHeight).divide(BigInteger.valueOf(2));
				spacing.setAfter(gap);
				spacing.setBefore(gap);

			} else {
				spacing.setAfter(BigInteger.ZERO);
				spacing.setAfterLines(BigInteger.ZERO);
			}

			spacing.setBefore(BigInteger.ZERO);
			spacing.setBeforeLines(BigInteger.ZERO);
			spacing.setLineRule(org.docx4j.wml.STLineSpacingRule.EXACT);
			spacing.setLine(BigInteger.ZERO);
		}

		/**
		 * Draws a rectangle as an absolutely positioned VML rect, and only when it has a visible
		 * border or an opaque, solid, non-white fill.
		 */
		@Override
		public void visit(JRPrintRectangle rectangle, J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext arg) {
			if ((rectangle.getLinePen() != null) && ((rectangle.getLinePen().getLineWidth() > 0) || (rectangle.getModeValue() == ModeEnum.OPAQUE && rectangle.getFillValue() == FillEnum.SOLID && rectangle.getBackcolor() != null && !rectangle.getBackcolor().equals(java.awt.Color.white)))) {
				J2WGridPageLayout.ComponentPosition position = arg.getLayout().getElementPosition(rectangle);
				FoundDocParagraph foundDocParagraph = findParagraph(position, rectangle.getStyle(), arg, true);
				org.docx4j.wml.P paragraph = foundDocParagraph.getParagraph();

				org.docx4j.vml.CTRect ctRect = arg.picObjectFactory.createCTRect();
				JAXBElement<org.docx4j.vml.CTRect> rect = arg.picObjectFactory.createRect(ctRect);

				Pict pict = arg.objectFactory.createPict();
				pict.getAnyAndAny().add(rect);

				visitDrawingShape(arg.objectFactory.createRPict(pict), paragraph, position, position.getHeight(), arg);

				// Fill is written for opaque, solid rectangles, with the color prefixed by "#".
				if (rectangle.getModeValue() == ModeEnum.OPAQUE && rectangle.getFillValue() == FillEnum.SOLID) {
					ctRect.setFillcolor("#" + colorToStringFormat(rectangle.getBackcolor()));
					ctRect.setFilled(org.docx4j.vml.STTrueFalse.TRUE);
				}

				// The forecolor sets all four border colors and the stroke color.
				if (rectangle.getForecolor() != null) {
					String color = colorToStringFormat(rectangle.getForecolor());

					ctRect.setBorderbottomcolor(color);
					ctRect.setBorderleftcolor(color);
					ctRect.setBorderrightcolor(color);
					ctRect.setBordertopcolor(color);
					ctRect.setStrokecolor("#" + color);
				}

				Float lineWidth = rectangle.getLinePen().getLineWidth();

				ctRect.setStrokeweight(String.valueOf(lineWidth) + "pt");

				// A positive radius selects a curved connector type, otherwise straight.
				if (rectangle.getRadius() > 0)
					ctRect.setConnectortype(org.docx4j.vml.officedrawing.STConnectorType.CURVED);
				else
					ctRect.setConnectortype(org.docx4j.vml.officedrawing.STConnectorType.STRAIGHT);

				ctRect.setVmlId("Rectangle " + rectangle.getKey());

				// Position and size are formatted with two decimals in the US locale, so the
				// decimal separator is a dot whatever the default locale is.
				MessageFormat format = new MessageFormat("position:absolute;margin-left:{0,number,0.00}pt;margin-top:{1,number,0.00}pt;width:{2,number,0.00}pt;height:{3,number,0.00}pt;z-index:251661312;visibility:visible;mso-wrap-style:square;mso-wrap-distance-left:0pt;mso-wrap-distance-top:0;mso-wrap-distance-right:0pt;mso-wrap-distance-bottom:0;mso-position-horizontal:absolute;mso-position-horizontal-relative:text;mso-position-vertical:absolute;mso-position-vertical-relative:text;v-text-anchor:middle", Locale.US);
				ctRect.setStyle(format.format(new Object[] { position.getX(), position.getY(), position.getWidth(), position.getHeight() }));

				ctRect.setSpid("_x0000_s1026");
				ctRect.setInsetmode(org.docx4j.vml.officedrawing.STInsetMode.CUSTOM);
				ctRect.setHralign(org.docx4j.vml.officedrawing.STHrAlign.LEFT);

				// Shapes in table cells leave lastY alone; elsewhere lastY moves to the
				// rectangle's bottom edge.
				if (!foundDocParagraph.isTableCell())
					arg.setLastY(position.getDocumentPart(), position.getY() + position.getHeight());
			}
		}

		/**
		 * Draws a line as a VML line when its pen has a positive width, computing end points from
		 * the element's box and direction.
		 */
		@Override
		public void visit(JRPrintLine line, J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext arg) {
			if ((line.getLinePen() != null) && (line.getLinePen().getLineWidth() > 0)) {
				J2WGridPageLayout.ComponentPosition position = arg.getLayout().getElementPosition(line);
				FoundDocParagraph foundDocParagraph = findParagraph(position, line.getStyle(), arg, true);
				org.docx4j.wml.P paragraph = foundDocParagraph.getParagraph();

				org.docx4j.vml.CTLine ctLine = arg.picObjectFactory.createCTLine();

				JAXBElement<org.docx4j.vml.CTLine> lin = arg.picObjectFactory.createLine(ctLine);

				Pict pict = arg.objectFactory.createPict();
				pict.getAnyAndAny().add(lin);

				visitDrawingShape(arg.objectFactory.createRPict(pict), paragraph, position, position.getHeight(), arg);

				final float lineWidth = line.getLinePen().getLineWidth();
				final int x1;
				final int y1;
				final int x2;
				final int y2;

				// A line one unit high is horizontal and starts at x 0, shifted up by half the pen
				// width. With y 100 and a pen of 2, both ends sit at 99.
				if (line.getHeight() == 1) {
					x1 = 0;
					y1 = (int) (position.getY() - lineWidth / 2f);

					x2 = x1 + position.getWidth();
					y2 = y1;
				} else if (line.getWidth() == 1) {
					x1 = (int) (position.getX() - lineWidth / 2f);
					y1 = position.getY();
					x2 = x1;
					y2 = y1 + position.getHeight();
				} else {
					// Other lines are diagonals: TOP_DOWN runs from top-left to bottom-right, the
					// other direction from top-right to bottom-left.
					if (line.getDirectionValue() == LineDirectionEnum.TOP_DOWN) {
						x1 = position.getX();
						y1 = position.getY();
						x2 = x1 + position.getWidth();
						y2 = y1 + position.getHeight();

					} else {
						x2 = position.getX();
						x1 = x2 + position.getWidth();
						y1 = position.getY();
						y2 = y1 + position.getHeight();
					}
				}

				String color = colorToStringFormat(line.getLinePen().getLineColor());

				ctLine.setFilled(org.docx4j.vml.STTrueFalse.TRUE);

				// End points and stroke weight use two decimals in the US locale.
				MessageFormat format = new MessageFormat("{0,number,0.00}pt,{1,number,0.00}pt", Locale.US);
				ctLine.setFrom(format.format(new Object[] { x1, y1 }));
				ctLine.setTo(format.format(new Object[] { x2, y2 }));

				ctLine.setStyle("position:absolute;z-index:251661312;visibility:visible;mso-wrap-style:square;mso-width-percent:0;mso-height-percent:0;mso-wrap-distance-left:0pt;mso-wrap-distance-top:0;mso-wrap-distance-right:0pt;mso-wrap-distance-bottom:0;mso-position-horizontal:absolute;mso-position-horizontal-relative:text;mso-position-vertical:absolute;mso-position-vertical-relative:text;mso-width-percent:0;mso-height-percent:0;mso-width-relative:margin;mso-height-relative:margin");
				ctLine.setVmlId("Line " + line.getKey());

				ctLine.setSpid("_x0000_s1026");
				ctLine.setStrokecolor("#" + color);
				ctLine.setStroked(org.docx4j.vml.STTrueFalse.TRUE);

				format = new MessageFormat("{0,number,0.00}pt", Locale.US);
				ctLine.setStrokeweight(format.format(new Object[] { lineWidth }));

				// lastY takes the lower end of the line, unless the line is in a table cell.
				if (!foundDocParagraph.isTableCell())
					arg.setLastY(position.getDocumentPart(), Math.max(y1, y2));
			}
		}

		/**
		 * Draws an ellipse as a VML oval under the same visibility test as rectangles: a positive
		 * border width or an opaque, solid, non-white fill.
		 */
		@Override
		public void visit(JRPrintEllipse ellipse, J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext arg) {
			if ((ellipse.getLinePen() != null) && ((ellipse.getLinePen().getLineWidth() > 0) || (ellipse.getModeValue() == ModeEnum.OPAQUE && ellipse.getFillValue() == FillEnum.SOLID && ellipse.getBackcolor() != null && !ellipse.getBackcolor().equals(java.awt.Color.white)))) {

				J2WGridPageLayout.ComponentPosition position = arg.getLayout().getElementPosition(ellipse);
				FoundDocParagraph foundDocParagraph = findParagraph(position, ellipse.getStyle(), arg, true);
				org.docx4j.wml.P paragraph = foundDocParagraph.getParagraph();

				org.docx4j.vml.CTOval ctOval = arg.picObjectFactory.createCTOval();
				JAXBElement<org.docx4j.vml.CTOval> oval = arg.picObjectFactory.createOval(ctOval);

				Pict pict = arg.objectFactory.createPict();
				pict.getAnyAndAny().add(oval);

				visitDrawingShape(arg.objectFactory.createRPict(pict), paragraph, position, position.getHeight(), arg);

				String color = colorToStringFormat(ellipse.getLinePen().getLineColor());
				ctOval.setStrokecolor("#" + color);

				// The stroke weight is formatted with two decimals in the US locale.
				MessageFormat format = new MessageFormat("{0,number,0.00}", Locale.US);

				ctOval.setStrokeweight(format.format(new Object[] { ellipse.getLinePen().getLineWidth() }));

				if (ellipse.getModeValue() == ModeEnum.OPAQUE && ellipse.getFillValue() == FillEnum.SOLID) {
					ctOval.setFillcolor("#" + colorToStringFormat(ellipse.getBackcolor()));
					ctOval.setFilled(org.docx4j.vml.STTrueFalse.TRUE);
				}

				ctOval.setConnectortype(org.docx4j.vml.officedrawing.STConnectorType.STRAIGHT);
				ctOval.setVmlId("Oval " + ellipse.getKey());
				format = new MessageFormat("position:absolute;margin-left:{0,number,0.00}pt;margin-top:{1,number,0.00}pt;width:{2,number,0.00}pt;height:{3,number,0.00}pt;z-index:251660288;visibility:visible;mso-wrap-style:square;mso-wrap-distance-left:0pt;mso-wrap-distance-top:0;mso-wrap-distance-right:0pt;mso-wrap-distance-bottom:0;mso-position-horizontal:absolute;mso-position-horizontal-relative:text;mso-position-vertical:absolute;mso-position-vertical-relative:text;v-text-anchor:middle", Locale.US);

				ctOval.setStyle(format.format(new Object[] { position.getX(), position.getY(), position.getWidth(), position.getHeight() }));

				ctOval.setSpid("_x0000_s1026");
				ctOval.setInsetmode(org.docx4j.vml.officedrawing.STInsetMode.CUSTOM);
				ctOval.setHralign(org.docx4j.vml.officedrawing.STHrAlign.LEFT);

				if (!foundDocParagraph.isTableCell())
					arg.setLastY(position.getDocumentPart(), position.getY() + position.getHeight());
			}
		}

		/**
		 * Visits the frame's children in layout order. Each child is given a style combined with
		 * the frame's style for the visit, and its original style is restored afterwards.
		 */
		@Override
		public void visit(JRPrintFrame frame, J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext arg) {

			java.util.Collection<JRPrintElement> elements = arg.getLayout().listJRPrintElements(frame);

			JRStyle frameStyle = frame.getStyle();

			for (JRPrintElement element : elements) {
				JRStyle elementStyle = element.getStyle();

				// A child without a style takes the frame's style directly.
				if (elementStyle == null) {
					element.setStyle(frameStyle);
				} else if (frameStyle != null && arg.getReport().getStylesMap().containsKey(elementStyle.getName())) {

					// A child with a report style gets a copy of the frame style, renamed after
					// both docx names. For child style "Bold" and frame style "Box", the name is
					// "BoldBasedOnBox".
					JRStyle newElementStyle = (JRStyle) frameStyle.clone();
					String newStyleName = arg.remapStylesNameByJrStyle.get(elementStyle.getName()) + "BasedOn" + arg.remapStylesNameByJrStyle.get(frameStyle.getName());

					if (newElementStyle instanceof JRBaseStyle) {
						((JRBaseStyle) newElementStyle).rename(newStyleName);
					} else {
						throw new JRRuntimeException("Operation not supported");
					}

					// The combined docx style is built once: based on the frame's docx style, then
					// updated with the child's own properties.
					if (!arg.allStyles.contains(newStyleName)) {
						buildStyles(arg, Collections.singletonList(newElementStyle));

						org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart stylePart = buildStylePart(arg, false);

						org.docx4j.wml.Style style = stylePart.getStyleById(newStyleName);

						org.docx4j.wml.Style.BasedOn styleBasedOn = arg.objectFactory.createStyleBasedOn();

						styleBasedOn.setVal(arg.remapStylesNameByJrStyle.get(frameStyle.getName()));

						style.setBasedOn(styleBasedOn);

						updateStyle(style, elementStyle, arg, true);
					}

					// Template elements are styled through their template.
					if (element instanceof JRTemplatePrintElement) {
						((JRTemplatePrintElement) element).getTemplate().setStyle(newElementStyle);
					} else {
						element.setStyle(newElementStyle);
					}
				}

				// The restore after the visit keeps the combined style from leaking into other
				// uses of the element or template.
				element.accept(this, arg);

				if (element instanceof JRTemplatePrintElement) {
					((JRTemplatePrintElement) element).getTemplate().setStyle(elementStyle);
				} else {
					element.setStyle(elementStyle);
				}
			}
		}

		/**
		 * Generic elements produce no output.
		 */
		@Override
		public void visit(JRGenericPrintElement printElement, J2WDocx4jHelper.J2WDocx4jPrintElementVisitorContext arg) {
			// generic elements are not exported
			return;
		}

		/**
		 * Result of findParagraph: the paragraph to write into, its table cell or null outside
		 * tables, and its index in the part's content, or -1 in a cell.
		 */
		protected static class FoundDocParagraph {
			private final org.docx4j.wml.P paragraph;
			private final org.docx4j.wml.Tc cell;
			private final int paragraphIndexInDoc;

			public FoundDocParagraph(org.docx4j.wml.Tc cell, org.docx4j.wml.P paragraph, int paragraphIndexInDoc) {
				this.paragraph = paragraph;
				this.cell = cell;
				this.paragraphIndexInDoc = paragraphIndexInDoc;
			}

			public org.docx4j.wml.P getParagraph() {
				return paragraph;
			}

			public org.docx4j.wml.Tc getCell() {
				return cell;
			}

			public boolean isTableCell() {
				return cell != null;
			}

			public int getParagraphIndexInDoc() {
				return paragraphIndexInDoc;
			}

		}

	}
}
