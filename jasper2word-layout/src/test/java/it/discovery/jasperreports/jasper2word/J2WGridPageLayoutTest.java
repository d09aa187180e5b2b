/*
 * Tests of the grid layout that turns one page's absolutely placed elements into tables, header,
 * body and footer parts, and positions within them. Each test adds text or frame elements to the
 * page with add, text and place, builds the layout with layout, and then reads tables, element
 * positions or page info. The report is 595 by 842 points with 20 point margins. Unless a test
 * passes its own simplifier, lines closer than 5 points are merged by GapSimplifierGrid.
 */
package it.discovery.jasperreports.jasper2word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JROrigin;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.base.JRBasePrintElement;
import net.sf.jasperreports.engine.base.JRBasePrintFrame;
import net.sf.jasperreports.engine.base.JRBasePrintPage;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.export.ExporterFilter;
import net.sf.jasperreports.engine.type.BandTypeEnum;
import net.sf.jasperreports.export.SimpleReportExportConfiguration;

public class J2WGridPageLayoutTest {

	/**
	 * JUnit makes a new instance for each test method, so each test starts from an empty page; add
	 * writes into it and layout reads it.
	 */
	private final JRBasePrintPage page = new JRBasePrintPage();

	private static JRBasePrintText text(BandTypeEnum band, int x, int y, int width, int height) {
		// The text has no template; the tests set only its origin, position and size.
		JRBasePrintText text = new JRBasePrintText(null);
		place(text, new JROrigin(band), x, y, width, height);
		return text;
	}

	private static void place(JRBasePrintElement element, JROrigin origin, int x, int y, int width, int height) {
		element.setOrigin(origin);
		element.setX(x);
		element.setY(y);
		element.setWidth(width);
		element.setHeight(height);
	}

	/**
	 * Unlike text, this also puts the element on the page, so the layout sees it.
	 */
	private JRBasePrintText add(BandTypeEnum band, int x, int y, int width, int height) {
		JRBasePrintText text = text(band, x, y, width, height);
		page.addElement(text);
		return text;
	}

	private J2WGridPageLayout layout(J2WGridPageLayout.ISimplifierGrid simplifier) {
		return layout(simplifier, new SimpleReportExportConfiguration());
	}

	private J2WGridPageLayout layout(J2WGridPageLayout.ISimplifierGrid simplifier, SimpleReportExportConfiguration configuration) {
		// 595 minus two 20 point margins leaves 555 points of width, which the rows below fill,
		// for example 100 + 200 + 255.
		JasperPrint report = new JasperPrint();
		report.setPageWidth(595);
		report.setPageHeight(842);
		report.setTopMargin(20);
		report.setBottomMargin(20);
		report.setLeftMargin(20);
		report.setRightMargin(20);
		return new J2WGridPageLayout(page, configuration, simplifier, report);
	}

	/**
	 * Lines under 5 points apart, across and down, are merged into one.
	 */
	private J2WGridPageLayout layout() {
		return layout(new J2WGridPageLayout.GapSimplifierGrid(5, 5));
	}

	@Test
	public void alignedRowsBecomeOneTableListedRowByRow() {
		List<JRBasePrintText> cells = new ArrayList<>();
		// Two rows at y 100 and 120, each with cells 100, 200 and 255 wide at x 20, 120 and 320,
		// so all edges line up into a grid of three columns and two rows.
		for (int y = 100; y <= 120; y += 20) {
			cells.add(add(BandTypeEnum.DETAIL, 20, y, 100, 20));
			cells.add(add(BandTypeEnum.DETAIL, 120, y, 200, 20));
			cells.add(add(BandTypeEnum.DETAIL, 320, y, 255, 20));
		}
		J2WGridPageLayout layout = layout();

		assertEquals(1, layout.listTables().size());
		J2WGridPageLayout.ComponentTableInfo table = layout.listTables().iterator().next();
		assertEquals("[100, 200, 255]", java.util.Arrays.toString(table.getColumns()));
		assertEquals("[20, 20]", java.util.Arrays.toString(table.getRows()));
		assertTrue(table.getMergedRegions().isEmpty());

		J2WGridPageLayout.ComponentPositionInTable cell =
				(J2WGridPageLayout.ComponentPositionInTable) layout.getElementPosition(cells.get(4));
		assertEquals(1, cell.getRow());
		assertEquals(1, cell.getCol());
		// The listing runs row by row and left to right, the same order the cells were added here.
		assertEquals(new ArrayList<JRPrintElement>(cells), new ArrayList<>(layout.listJRPrintElements(null)));
	}

	@Test
	public void elementsStackedInOneColumnMakeNoTable() {
		// Both sit in one 100 point column and overlap between y 120 and 130; the test expects no
		// table from them.
		add(BandTypeEnum.DETAIL, 20, 100, 100, 30);
		JRBasePrintText lower = add(BandTypeEnum.DETAIL, 20, 120, 100, 30);
		J2WGridPageLayout layout = layout();

		assertTrue(layout.listTables().isEmpty());
		assertFalse(layout.getElementPosition(lower) instanceof J2WGridPageLayout.ComponentPositionInTable);
	}

	@Test
	public void spanningElementMergesCellsAndRenumbersTheRow() {
		// The 300 point element covers x 20 to 320, the span of the 100 and 200 point columns of
		// the row below, so its cell spans two grid columns.
		JRBasePrintText wide = add(BandTypeEnum.DETAIL, 20, 100, 300, 20);
		JRBasePrintText right = add(BandTypeEnum.DETAIL, 320, 100, 100, 20);
		add(BandTypeEnum.DETAIL, 20, 120, 100, 20);
		add(BandTypeEnum.DETAIL, 120, 120, 200, 20);
		JRBasePrintText lastCell = add(BandTypeEnum.DETAIL, 320, 120, 100, 20);
		J2WGridPageLayout layout = layout();

		J2WGridPageLayout.ComponentTableInfo table = layout.listTables().iterator().next();
		assertEquals(1, table.getMergedRegions().size());
		// The region starts at column 0, row 0, and is two columns wide and one row high.
		assertEquals(new Rectangle(0, 0, 2, 1), table.getMergedRegions().get(0));
		assertEquals(2, ((J2WGridPageLayout.ComponentPositionInTable) layout.getElementPosition(wide)).getColSpan());
		// Grid column 2 is Word cell 1 in the merged row, and stays cell 2 in the full row.
		assertEquals(1, ((J2WGridPageLayout.ComponentPositionInTable) layout.getElementPosition(right)).getCol());
		assertEquals(2, ((J2WGridPageLayout.ComponentPositionInTable) layout.getElementPosition(lastCell)).getCol());
		// getCellCoordinate maps grid column 2 of row 0 to cell 1 of that row, and
		// getInverseCellCoordinate maps cell 1 back to column 2.
		assertEquals(new Point(1, 0), table.getCellCoordinate(2, 0));
		assertEquals(new Point(2, 0), table.getInverseCellCoordinate(1, 0));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownMergedCellIsRejected() {
		// The merged row has only cells 0 and 1, so asking for cell 2 of row 0 must throw.
		add(BandTypeEnum.DETAIL, 20, 100, 300, 20);
		add(BandTypeEnum.DETAIL, 320, 100, 100, 20);
		layout().listTables().iterator().next().getInverseCellCoordinate(2, 0);
	}

	@Test
	public void namedGridJoinsElementsThatDoNotOverlap() {
		// The two share no row band (y 100 to 120 against 200 to 220) or column band (x 20 to 120
		// against 120 to 220), so they make no table until both carry the same grid name.
		JRBasePrintText first = add(BandTypeEnum.DETAIL, 20, 100, 100, 20);
		JRBasePrintText second = add(BandTypeEnum.DETAIL, 120, 200, 100, 20);
		assertTrue(layout().listTables().isEmpty());

		first.getPropertiesMap().setProperty("jasper2docx.grid.name", "grid");
		second.getPropertiesMap().setProperty("jasper2docx.grid.name", "grid");
		J2WGridPageLayout layout = layout();
		assertEquals(1, layout.listTables().size());
		// Row edges at 100, 120, 200 and 220 give three rows, the middle one with no element.
		assertEquals(3, layout.listTables().iterator().next().getRows().length);
	}

	@Test
	public void headerAndFooterBandsSetTheirPartsAndHeights() {
		JRBasePrintText header = add(BandTypeEnum.PAGE_HEADER, 20, 20, 555, 20);
		JRBasePrintText body = add(BandTypeEnum.DETAIL, 20, 60, 555, 20);
		JRBasePrintText footer = add(BandTypeEnum.PAGE_FOOTER, 20, 802, 555, 20);
		// Built with text first so its origin can be replaced with one that names a subreport; the
		// assertions below expect that page header in the body.
		JRBasePrintText subreportHeader = text(BandTypeEnum.PAGE_HEADER, 20, 100, 555, 20);
		subreportHeader.setOrigin(new JROrigin("sub", BandTypeEnum.PAGE_HEADER));
		page.addElement(subreportHeader);
		J2WGridPageLayout layout = layout();

		J2WGridPageLayout.HeaderFooterPageInfo info = layout.getPageInfo();
		assertTrue(info.containsHeaderFooter());
		assertEquals(Integer.valueOf(20), info.getHeaderHeight());
		assertEquals(Integer.valueOf(20), info.getMinHeader());
		assertEquals(Integer.valueOf(20), info.getFooterHeight());
		assertEquals(Integer.valueOf(20), info.getMaxFooter());

		assertEquals(J2WAbstractPrintElementVisitorContext.DocxDocumentPart.HEADER, layout.getElementPosition(header).getDocumentPart());
		assertEquals(J2WAbstractPrintElementVisitorContext.DocxDocumentPart.FOOTER, layout.getElementPosition(footer).getDocumentPart());
		assertEquals(J2WAbstractPrintElementVisitorContext.DocxDocumentPart.BODY, layout.getElementPosition(subreportHeader).getDocumentPart());
		// y within each part: the header and footer start at their first element, the body below
		// the header.
		assertEquals(0, layout.getElementPosition(header).getY());
		// The header runs from y 20 to 40, so the body element at y 60 lies 20 points below it.
		assertEquals(20, layout.getElementPosition(body).getY());
		assertEquals(0, layout.getElementPosition(footer).getY());
	}

	@Test
	public void pageHeaderBelowTheTitleStartsAtTheHeadersTop() {
		// The title fills y 20 to 140, so the page header begins at 140, which is what minHeader
		// reports.
		add(BandTypeEnum.TITLE, 20, 20, 555, 120);
		JRBasePrintText header = add(BandTypeEnum.PAGE_HEADER, 20, 140, 555, 20);
		J2WGridPageLayout layout = layout();

		assertEquals(Integer.valueOf(140), layout.getPageInfo().getMinHeader());
		assertEquals(0, layout.getElementPosition(header).getY());
	}

	@Test
	public void headerBodyAndFooterRowsMakeATableEach() {
		// Two header cells, two detail rows at y 40 and 60, and two footer cells, each group
		// placed only in its own band.
		add(BandTypeEnum.PAGE_HEADER, 20, 20, 200, 20);
		add(BandTypeEnum.PAGE_HEADER, 375, 20, 200, 20);
		for (int y = 40; y <= 60; y += 20) {
			add(BandTypeEnum.DETAIL, 20, y, 100, 20);
			add(BandTypeEnum.DETAIL, 120, y, 455, 20);
		}
		add(BandTypeEnum.PAGE_FOOTER, 20, 802, 200, 20);
		add(BandTypeEnum.PAGE_FOOTER, 375, 802, 200, 20);

		List<J2WAbstractPrintElementVisitorContext.DocxDocumentPart> parts = new ArrayList<>();
		List<Integer> rows = new ArrayList<>();
		for (J2WGridPageLayout.ComponentTableInfo table : layout().listTables()) {
			parts.add(table.getDocumentPart());
			rows.add(table.getRows().length);
		}
		assertEquals(Arrays.asList(J2WAbstractPrintElementVisitorContext.DocxDocumentPart.HEADER,
				J2WAbstractPrintElementVisitorContext.DocxDocumentPart.BODY,
				J2WAbstractPrintElementVisitorContext.DocxDocumentPart.FOOTER), parts);
		// One header row, two body rows and one footer row, listed in header, body, footer order.
		assertEquals(Arrays.asList(1, 2, 1), rows);
	}

	@Test
	public void groupHeadersBetweenRowsLeaveNoEmptyTableRows() {
		// The group headers are lower than the top margin, so a group measured from the body's
		// top would start above its own header.
		for (int group = 0; group < 3; group++) {
			// Groups start at y 40, 110 and 180; each has a 10 point header and then detail rows
			// at top + 10, + 30 and + 50, three per group.
			int top = 40 + group * 70;
			add(BandTypeEnum.GROUP_HEADER, 20, top, 555, 10);
			for (int y = top + 10; y < top + 70; y += 20) {
				add(BandTypeEnum.DETAIL, 20, y, 100, 20);
				add(BandTypeEnum.DETAIL, 120, y, 455, 20);
			}
		}
		List<Integer> rows = new ArrayList<>();
		for (J2WGridPageLayout.ComponentTableInfo table : layout().listTables()) {
			rows.add(table.getRows().length);
		}
		// Each group's three detail rows make their own three-row table, with no empty rows where
		// the group headers sit.
		assertEquals(Arrays.asList(3, 3, 3), rows);
	}

	@Test
	public void elementsTheConfiguredFilterRejectsAreNotLaidOut() {
		JRBasePrintText kept = add(BandTypeEnum.DETAIL, 20, 100, 100, 20);
		final JRBasePrintText rejected = add(BandTypeEnum.DETAIL, 120, 100, 100, 20);
		SimpleReportExportConfiguration configuration = new SimpleReportExportConfiguration();
		// The filter drops the second element by identity, so only the first is laid out.
		configuration.setExporterFilter(new ExporterFilter() {
			@Override
			public boolean isToExport(JRPrintElement element) {
				return element != rejected;
			}
		});
		J2WGridPageLayout layout = layout(new J2WGridPageLayout.GapSimplifierGrid(5, 5), configuration);

		assertEquals(Collections.<JRPrintElement>singletonList(kept), new ArrayList<>(layout.listJRPrintElements(null)));
		// The rejected element gets no position at all, not a position outside any table.
		assertNull(layout.getElementPosition(rejected));
		assertTrue(layout.listTables().isEmpty());
	}

	@Test
	public void pageWithoutHeaderOrFooterHasNoHeights() {
		add(BandTypeEnum.DETAIL, 20, 60, 555, 20);
		J2WGridPageLayout.HeaderFooterPageInfo info = layout().getPageInfo();
		assertFalse(info.containsHeaderFooter());
		assertNull(info.getMinHeader());
		assertNull(info.getMaxFooter());
	}

	@Test
	public void gapSimplifierSnapsCloseLinesToTheLastKeptOne() {
		J2WGridPageLayout.GapSimplifierGrid gap = new J2WGridPageLayout.GapSimplifierGrid(5, 5);
		assertTrue(gap.canSimplifyRows(10, 14));
		assertFalse(gap.canSimplifyRows(10, 15));

		JRBasePrintText upper = add(BandTypeEnum.DETAIL, 20, 100, 100, 20);
		// This element starts 3 points right of the upper one and 2 points below its bottom at
		// 120, both under 5, so its x snaps to 20 and its y lands 20 below the upper element's.
		JRBasePrintText lower = add(BandTypeEnum.DETAIL, 23, 122, 97, 20);
		J2WGridPageLayout layout = layout(gap);
		assertEquals(20, layout.getElementPosition(lower).getX());
		assertEquals(layout.getElementPosition(upper).getOriginalY() + 20, layout.getElementPosition(lower).getOriginalY());
	}

	@Test
	public void percentageSimplifierMeasuresRowsOnHeightAndColumnsOnWidth() {
		// The row limit is 1 % of 842, about 8.4 points, and the column limit 1 % of 595, about
		// 5.95 points; a 7 point gap fits only the first.
		J2WGridPageLayout.PercentageSimplifierGrid percent = new J2WGridPageLayout.PercentageSimplifierGrid(0.01, 0.01, 595, 842);
		// 7 points is under 1 % of the 842 high page, but not of the 595 wide one.
		assertTrue(percent.canSimplifyRows(100, 107));
		assertFalse(percent.canSimplifyColumns(100, 107));
		assertTrue(percent.canSimplifyColumns(100, 100));
	}

	@Test
	public void tableInAFrameCellHangsOffThatCell() {
		add(BandTypeEnum.DETAIL, 20, 100, 100, 20);
		JRBasePrintFrame frame = new JRBasePrintFrame(null);
		// The frame at x 120 and the text at x 20 share y 100 and height 20, so they form one row;
		// the frame's two children, 100 and 200 wide, form a table of their own in the frame's
		// cell.
		place(frame, new JROrigin(BandTypeEnum.DETAIL), 120, 100, 300, 20);
		JRBasePrintText inner = text(BandTypeEnum.DETAIL, 0, 0, 100, 20);
		frame.addElement(inner);
		frame.addElement(text(BandTypeEnum.DETAIL, 100, 0, 200, 20));
		page.addElement(frame);
		J2WGridPageLayout layout = layout();

		J2WGridPageLayout.ComponentPositionInTable frameCell = (J2WGridPageLayout.ComponentPositionInTable) layout.getElementPosition(frame);
		J2WGridPageLayout.ComponentPositionInTable innerCell = (J2WGridPageLayout.ComponentPositionInTable) layout.getElementPosition(inner);
		// The inner table's parent is the frame's cell position, which ties the nested table to
		// that cell.
		assertEquals(frameCell, innerCell.getTableInfo().getParent());
	}

	@Test
	public void nestedFrameChildrenKeepTheirPagePosition() {
		JRBasePrintFrame outer = new JRBasePrintFrame(null);
		// Child coordinates are relative to their frame: the inner frame at 10 inside the outer at
		// 100 lands at 110, and the text at 5 inside that lands at 115.
		place(outer, new JROrigin(BandTypeEnum.DETAIL), 100, 100, 300, 100);
		JRBasePrintFrame inner = new JRBasePrintFrame(null);
		place(inner, new JROrigin(BandTypeEnum.DETAIL), 10, 10, 200, 50);
		JRBasePrintText text = text(BandTypeEnum.DETAIL, 5, 5, 100, 20);
		inner.addElement(text);
		outer.addElement(inner);
		page.addElement(outer);
		J2WGridPageLayout layout = layout();

		assertEquals(110, layout.getElementPosition(inner).getX());
		assertEquals(115, layout.getElementPosition(text).getX());
		assertEquals(115, layout.getElementPosition(text).getOriginalY());
		assertEquals(layout.getElementPosition(inner), layout.getElementPosition(text).getParent());
		// Passing a frame lists the elements inside it; here that is the inner frame's single
		// text.
		assertEquals(1, layout.listJRPrintElements(inner).size());
	}
}
