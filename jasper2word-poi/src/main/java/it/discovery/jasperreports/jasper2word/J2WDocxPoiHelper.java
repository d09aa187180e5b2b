/*
 * Turns a filled JasperReports print into a Word document through Apache POI. The visitor takes
 * each print element, looks up its place in the grid layout, and writes it as paragraphs and runs,
 * table cells, a picture or a VML shape. The static helpers set up each document and page: styles,
 * section size and margins, header and footer parts and page breaks. They also build layout tables
 * on their first use, with parent tables first, then merged cells and borders. One context object
 * carries the per-page table cache, the map from report style names to document style names, the
 * current section, the header and footer containers, and the last vertical position and last kind
 * of element written in each document part. The expected order is prepareNewDocument, then for
 * each page resetPageStatus and prepareNewPage, then the page's elements, then finalizePage.
 */
package it.discovery.jasperreports.jasper2word;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.AttributedCharacterIterator;
import java.text.MessageFormat;
import java.util.Collection;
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

import net.sf.jasperreports.engine.JRBoxContainer;
import net.sf.jasperreports.engine.JRCommonElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRGenericPrintElement;
import net.sf.jasperreports.engine.JRIdentifiable;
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
import net.sf.jasperreports.engine.base.JRBaseStyle;
import net.sf.jasperreports.engine.base.JRBoxPen;
import net.sf.jasperreports.engine.fill.JRTemplatePrintElement;
import net.sf.jasperreports.engine.type.FillEnum;
import net.sf.jasperreports.engine.type.LineSpacingEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;
import net.sf.jasperreports.engine.util.JRStyledText;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.xb.xmlschema.SpaceAttribute;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtrRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHeight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTInd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLanguage;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPBdr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTParaRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPicture;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyles;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGridCol;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTextAlignment;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVerticalJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrClear;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHeightRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextAlignment;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * J2W util class that gives method used to export jasper print object into Microsoft Word DOCX document.
 *
 */
class J2WDocxPoiHelper {

    /**
     * Word colour value meaning automatic colour. updateStyle writes it when a style has no own
     * forecolor, and stringToColorParse maps it back to null.
     */
    private static final String COLOR_AUTO = "auto";

    /**
     * Has no instances: everything outside the nested classes is a static helper that works on the
     * context passed in.
     */
    private J2WDocxPoiHelper() {
    }

    /**
     * Look for table into document exporter cache. Used by "findParagraph()" method.
     * If the table into cache cannot be found (because is the first cell used in this table
     * into the current session), create the table and all its ancestors (from the direct parent
     * to the master parent).
     *
     * @see J2WDocxPrintElementVisitorContext
     *
     * @param tablePos the parent {@link ComponentPositionInTable} of selected {@link ComponentPosition} that must be a cell of a {@link ComponentTableInfo}.
     * @param context the visitor context
     * @return the {@link TableDocInfo} informations of built table or found in session cache.
     */
    @SuppressWarnings("unchecked")
    static TableDocInfo buildTables(J2WGridPageLayout.ComponentPositionInTable tablePos, J2WDocxPrintElementVisitorContext context ) {
        // Tables are cached by table id in context.tables, which resetPageStatus creates fresh for
        // each page. The first cell of a table on a page builds the whole table, and every later
        // cell of that table gets the cached TableDocInfo. A nested table also builds or fetches
        // its parent first, through the recursive call below.
        Map<Integer,TableDocInfo> tables = context.tables;
        J2WGridPageLayout.ComponentTableInfo table = tablePos.getTableInfo();
        // A null result means this table id has not been built on the current page yet, so
        // everything up to the cache put below runs once per table and page.
        TableDocInfo res = tables.get(table.getTableId());

        // Top-level body tables and body spacer paragraphs are created through the document.
        // Header and footer content goes to the containers that buildHeaderFooter set up for this
        // page.
        XWPFDocument document = context.getDocument();

        if (res == null) {

            // A spacer paragraph goes before a new table when the last thing written was also a
            // table, or when the table starts below the last content in its document part. It
            // keeps the table apart from what comes before it and carries the vertical gap. A
            // nested table goes into its parent cell and gets none.
            if ( !(table.getParent() instanceof J2WGridPageLayout.ComponentPositionInTable) &&
                    (context.getLastDocxElement() == J2WAbstractPrintElementVisitorContext.LastDocxElement.TABLE ||
                    context.getLastY( tablePos.getDocumentPart() ) < tablePos.getTableInfo().getY())) {
                // The spacer is placed in the same document part as the table, so a table in the
                // header is kept apart only from earlier header content.
                CTP paragraph;
                if ( tablePos.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.HEADER ) {
                    paragraph = context.headerContent.addNewP();
                } else if ( tablePos.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.FOOTER ) {
                    paragraph = context.footerContent.addNewP();
                } else {
                    paragraph = document.createParagraph().getCTP();
                }

                // The spacer gets one empty run so it has a run-properties element like other
                // written paragraphs; it holds no text.
                CTR run = paragraph.addNewR();

                CTPPr pPr = paragraph.getPPr();
                if (pPr == null) {
                    pPr = paragraph.addNewPPr();
                }
                CTString pStyle = pPr.getPStyle();
                if (pStyle == null) {
                    pStyle = pPr.addNewPStyle();
                }
                // Pins the spacer to the document's Normal paragraph style, so its height comes
                // only from the spacing set below and not from any element style.
                pStyle.setVal( "Normal" );

                CTRPr rPr = run.getRPr();
                if (rPr == null) {
                    rPr = run.addNewRPr();
                }

                CTSpacing spacing = pPr.getSpacing();
                if (spacing == null) {
                    spacing = pPr.addNewSpacing();
                }
                // Spacing before is zeroed in both points and lines, so only the after and line
                // values below decide how much vertical room the spacer takes.
                spacing.setBefore( BigInteger.ZERO );
                spacing.setBeforeLines( BigInteger.ZERO );
                spacing.setAfterLines( BigInteger.ZERO );

                // When the table starts below the last content in its part, the spacer carries
                // that gap. Otherwise it only separates this table from the table before it.
                if ( context.getLastY( tablePos.getDocumentPart() ) < tablePos.getTableInfo().getY() ) {

                    // extra space before element
                    BigInteger freeSpace = EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, tablePos.getTableInfo().getY() - context.getLastY( tablePos.getDocumentPart() )).divide( BigInteger.valueOf( 2 ) );

                    // When half the gap is at least 240, all of it goes into the exact line height
                    // and nothing goes after. Otherwise it is split evenly between the after
                    // spacing and the line. For a converted gap of 700, freeSpace is 350, so
                    // line=700 and after=0. For 300, freeSpace is 150, so after=150 and line=150.
                    // Either way the total is the converted gap, minus 1 when the converted value
                    // is odd.
                    final BigInteger check = BigInteger.valueOf( 240 );
                    if ( freeSpace.min(check).equals( check ) ) {
                        spacing.setAfter( BigInteger.ZERO);
                        spacing.setLine(freeSpace.add(freeSpace));
                    } else {
                        spacing.setAfter(freeSpace);
                        spacing.setLine(freeSpace);
                    }
                    spacing.setLineRule( STLineSpacingRule.EXACT );
                } else {
                    spacing.setAfter( BigInteger.ZERO );
                    spacing.setLineRule( STLineSpacingRule.EXACT  );
                    spacing.setLine( BigInteger.ONE );
                }
            }

            // Stays null for a table whose parent position is not a table cell; such a table goes
            // straight into the body, header or footer.
            TableDocInfo parent = null;
            if (table.getParent() instanceof J2WGridPageLayout.ComponentPositionInTable ) {
                // Parent tables are built, or taken from the cache, first, because a nested table
                // goes into the parent cell at its frame's row and column, and that cell must
                // already exist.
                parent = buildTables((J2WGridPageLayout.ComponentPositionInTable)table.getParent(), context);
            }

            // check gird size for this table to build
            int[] rowsHeight = table.getRows();
            // columnsX holds running column offsets in converted units, one entry longer than the
            // column list. The grid loop below fills it, and the merge step uses it for widths.
            // Column widths converting to 1000, 2000 and 1500 give 0, 1000, 3000, 4500.
            int[] columnsWidth = table.getColumns();
            BigInteger[] columnsX = new BigInteger[columnsWidth.length + 1];
            columnsX[0] = BigInteger.ZERO;

            CTTbl xwpfTable;
            // Top-level table: it is appended to the part its position belongs to.
            if (parent == null) {
                if ( tablePos.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.HEADER ) {
                    xwpfTable = context.headerContent.addNewTbl();
                } else if ( tablePos.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.FOOTER ) {
                    xwpfTable = context.footerContent.addNewTbl();
                } else {
                    // createTable appends the table at the end of the body. Any rows it starts
                    // with are removed, so the loop below creates exactly one row per layout row
                    // height.
                    XWPFTable emptyTable = context.getDocument().createTable();
                    while(!emptyTable.getRows().isEmpty()) {
                        emptyTable.removeRow(0);
                    }
                    xwpfTable = emptyTable.getCTTbl();
                }
            } else {
                // get parent component to see if it can accept this cell
                J2WGridPageLayout.ComponentPositionInTable framePos = (J2WGridPageLayout.ComponentPositionInTable) table.getParent();
                CTRow row = parent.table.getTrList().get(framePos.getRow());
                CTTc cell = row.getTcList().get(framePos.getCol());

                // Every paragraph is stripped from the parent cell, including the empty one
                // buildTables put there, before the nested table is added.
                while(!cell.getPList().isEmpty()) {
                    cell.removeP(0);
                }

                xwpfTable = cell.addNewTbl();
            }

            // Builds the full grid: one row per layout row height, and in each row one cell per
            // layout column. Merging later removes the cells that merged regions cover.
            for ( int rowHeight : rowsHeight ) {
                CTRow ctRow = xwpfTable.addNewTr();
                CTTrPr trPr = ctRow.getTrPr();
                if ( trPr == null ) {
                    trPr = ctRow.addNewTrPr();
                }

                CTHeight ctHeight;
                // The first existing trHeight of the row is reused if there is one; otherwise one
                // is added. Only one height element is set per row.
                if ( trPr.getTrHeightList().isEmpty() ) {
                    ctHeight = trPr.addNewTrHeight();
                } else {
                    ctHeight = trPr.getTrHeightList().get(0);
                }

                // Row height in points is converted with EConvertMisure into th20_POINTS units,
                // the same unit used for every table width and indent here.
                ctHeight.setVal( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, rowHeight ) );

                // EXACT fixes each row at the layout height even if the content needs more room.
                // AUTO leaves the height to Word and the content.
                if ( table.isForceRowHeight() ) {
                    ctHeight.setHRule( STHeightRule.EXACT );
                } else {
                    ctHeight.setHRule( STHeightRule.AUTO );
                }

                for ( int aColumnsWidth : columnsWidth ) {
                    CTTc tc = ctRow.addNewTc();
                    // Each new cell starts with one empty paragraph. findParagraph later reuses a
                    // cell's first paragraph, and nested tables remove it.
                    tc.addNewP();

                    CTTcPr tcPr = tc.getTcPr();
                    if (tcPr == null) {
                        tcPr = tc.addNewTcPr();
                    }

                    CTTblWidth w = tcPr.getTcW();
                    if (w == null) {
                        w = tcPr.addNewTcW();
                    }
                    // DXA marks the width as an absolute value in the converted units, not a
                    // percentage or automatic width.
                    w.setType( STTblWidth.DXA );
                    w.setW( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, aColumnsWidth ));

                    tcPr.setTcW( w );
                }
            }

            // Set table properties
            CTTblPr tblPr = xwpfTable.getTblPr();
            if ( tblPr == null ) {
                tblPr = xwpfTable.addNewTblPr();
            }

            // The table width comes from the layout table width in points, converted the same way
            // as rows and columns.
            CTTblWidth tblW = tblPr.getTblW();
            if ( tblW == null ) {
                tblW = tblPr.addNewTblW();
            }

            tblW.setW( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, table.getWidth() ) );
            tblW.setType( STTblWidth.DXA );

            CTTblWidth tblInd = tblPr.getTblInd();
            if ( tblInd == null ) {
                tblInd = tblPr.addNewTblInd();
            }
            // The indent places the table horizontally. A top-level table is measured from the
            // page's left margin, a nested table from its parent's x. A table at x=100 on a page
            // with a 40-point left margin gets a converted 60-point indent.
            if (parent == null ) {
                tblInd.setW( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, table.getX() - context.getLayout().getPageInfo().getLeftMargin() ) );
            } else {
                tblInd.setW( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, table.getX() - table.getParent().getX()) );
            }
            tblInd.setType( STTblWidth.DXA );

            // A bordered layout table gets all six table-level edges as single black lines of size
            // 1 and space 2. Otherwise any table-level border element is removed, which leaves
            // only the cell borders that setTableCellBorders adds.
            if (table.isBordered()) {
                CTTblBorders tblBorders = tblPr.getTblBorders();
                if ( tblBorders == null ) {
                    tblBorders = tblPr.addNewTblBorders();
                }

                // this add all the border for the table.
                updateBorder( tblBorders.addNewInsideH(), 1, 2, "000000", STBorder.SINGLE );
                updateBorder( tblBorders.addNewInsideV(), 1, 2, "000000", STBorder.SINGLE );
                updateBorder( tblBorders.addNewBottom(), 1, 2, "000000", STBorder.SINGLE );
                updateBorder( tblBorders.addNewLeft(), 1, 2, "000000", STBorder.SINGLE );
                updateBorder( tblBorders.addNewRight(), 1, 2, "000000", STBorder.SINGLE );
                updateBorder( tblBorders.addNewTop(), 1, 2, "000000", STBorder.SINGLE );
            } else {
                // Remove custom border if exists
                if ( tblPr.isSetTblBorders() ) {
                    tblPr.unsetTblBorders();
                }
            }

            // Update grid
            CTTblGrid tblGrid = xwpfTable.getTblGrid();
            // The grid gets one gridCol per layout column with the converted width, and each width
            // is added to the next columnsX entry.
            if (tblGrid == null) {
                tblGrid = xwpfTable.addNewTblGrid();
            }
            for (int i = 0; i < columnsWidth.length; i++) {
                int colWidth = columnsWidth[i];
                CTTblGridCol col = tblGrid.addNewGridCol();
                BigInteger width = EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, colWidth );
                col.setW(width);
                columnsX[i+1] = columnsX[i].add(width);
            }

            // Build Table Info for this element
            res = new TableDocInfo( xwpfTable );

            // apply colspan & rowspan
            SortedSet<Point> cellToRemove = new TreeSet<>(new CellToRemovePointComparator());

            // For each merged region, the top-left cell gets gridSpan when the region is wider
            // than one column, vMerge RESTART when it is taller than one row, and the width of all
            // its columns. A region at x=1 with width 2, over offsets 0, 1000, 3000, 4500, gets
            // 4500 - 1000 = 3500. Region coordinates index the full grid, which is still intact at
            // this point.
            for (Rectangle mergedRegion : table.getMergedRegions() ) {
                // cell to be merged
                CTRow row = xwpfTable.getTrList().get(mergedRegion.y);
                CTTc cell = row.getTcList().get(mergedRegion.x);

                CTTcPr tcPr = cell.getTcPr();
                if ( tcPr == null ) {
                    tcPr = cell.addNewTcPr();
                }

                if ( mergedRegion.width > 1 ) {
                    tcPr.addNewGridSpan().setVal(BigInteger.valueOf( mergedRegion.width ) );
                }
                if ( mergedRegion.height > 1 ) {
                    tcPr.addNewVMerge().setVal(STMerge.RESTART);
                }

                CTTblWidth tcW = tcPr.getTcW();
                if ( tcW == null ) {
                    tcW = tcPr.addNewTcW();
                }
                // The same tcW object is assigned again to the continuation cells below, so every
                // row of a vertical merge gets the same width.
                tcW.setW(columnsX[mergedRegion.x+mergedRegion.width].subtract(columnsX[mergedRegion.x]));
                tcW.setType( STTblWidth.DXA );
                tcPr.setTcW(tcW);

                // In each covered row, cells to the right of the region's first column are queued
                // for removal. The first-column cell of each lower row stays and becomes a vMerge
                // CONTINUE cell with the same gridSpan.
                for ( int rowIndex = mergedRegion.y; rowIndex < mergedRegion.height + mergedRegion.y; rowIndex++ ) {
                    // cell to be hidden because it's merged with other cell
                    CTRow rowSpan = xwpfTable.getTrList().get(rowIndex);
                    for ( int columnIndex = mergedRegion.x; columnIndex < mergedRegion.x + mergedRegion.width; columnIndex++ ) {
                        if ( columnIndex > mergedRegion.x ) {
                            cellToRemove.add(new Point( columnIndex, rowIndex ));
                        }
                        if ( rowIndex > mergedRegion.y && columnIndex == mergedRegion.x ) {
                            cell = rowSpan.getTcList().get(columnIndex);

                            tcPr = cell.getTcPr();
                            if ( tcPr == null ) {
                                tcPr = cell.addNewTcPr();
                            }

                            if ( mergedRegion.width > 1 ) {
                                tcPr.addNewGridSpan().setVal(BigInteger.valueOf( mergedRegion.width ) );
                            }
                            if ( mergedRegion.height > 1 ) {
                                tcPr.addNewVMerge().setVal(STMerge.CONTINUE);
                            }
                            tcPr.setTcW(tcW);
                        }
                    }
                }
            }

            // now i can remove all cell that must be replaced with merged
            for (Point cellCoord : cellToRemove) {
                // Cells are removed only after every region has been processed, because the region
                // loop above addresses cells by their full-grid index.
                CTRow rowSpan = xwpfTable.getTrList().get(cellCoord.y);
                rowSpan.removeTc(cellCoord.x);
            }

            // The table is cached before lastY moves, so later cells of the same table on this
            // page skip all the building above.
            tables.put( table.getTableId(), res );

            // lastY for the part becomes the bottom of the table in layout points. The next table
            // spacer and the text gap calculation measure from there.
            context.setLastY( tablePos.getDocumentPart(), table.getY() + table.getHeight() );
        }

        // now i must build the cell with style (paragraph must be added to the document in the visitor with paragrph initialization and style).
        context.setLastDocxElement( J2WAbstractPrintElementVisitorContext.LastDocxElement.TABLE );

        // Because the last written element is marked TABLE on every call, cached tables included,
        // a different table that follows gets a spacer paragraph even with no vertical gap.
        return res;
    }

    /**
     * Update informations of provided {@link CTBorder} object.
     *
     * @param ctBorder the target object to be updated.
     * @param size the line size.
     * @param space the spacing between line.
     * @param color the line color.
     * @param type the type of line.
     */
    private static void updateBorder(CTBorder ctBorder, int size, int space, String color, STBorder.Enum type) {
        // All four border attributes come straight from the arguments. buildTables passes size 1,
        // space 2, colour "000000" and style SINGLE.
        ctBorder.setColor( color );
        ctBorder.setVal( type );
        ctBorder.setSz( BigInteger.valueOf( size ) );
        ctBorder.setSpace( BigInteger.valueOf( space ) );
    }

    /**
     * Create a string that contains Hex value of RGB parts of the provided color parameter.
     *
     * @param color the target color.
     * @return The String parsed HEX value of RGB parts of color
     */
    static String colorToStringFormat(Color color) {
        // base.getRGB() is 0x00FFFFFF, so the AND removes the alpha byte and keeps red, green and
        // blue. The hex string is left-padded with zeros to six characters. Color(0,0,255) has RGB
        // 0xFF0000FF, which becomes 0xFF, then "ff", then "0000ff".
        Color base = new Color( 255, 255, 255, 0 );
        return String.format("%6s",Integer.toHexString(color.getRGB() & base.getRGB())).replaceAll(" ","0");
    }

    /**
     * Create a java.awt.Color instance from String generated by "colorToStringFormat" method.
     *
     * @param color the target color in String format generated by method.
     * @return the parsed color.
     * @throws JRRuntimeException If an error occurred.
     */
    static Color stringToColorParse(Object color) {
        // A null value and the automatic colour marker both give null, which callers treat as no
        // colour.
        if (color == null) {
            return null;
        } else if ( color instanceof String) {
            String s_color = (String)color;
            if (s_color.equals(COLOR_AUTO)) {
                return null;
            }

            // The lookbehind splits the string every two characters, and the limit of 3 keeps at
            // most three pieces. "0000ff" becomes "00", "00", "ff", read as hex into red, green
            // and blue with alpha 0.
            String[] tokens = s_color.split("(?<=\\G.{2})", 3);
            return new Color(Integer.parseInt(tokens[0], 16), Integer.parseInt(tokens[1],16), Integer.parseInt(tokens[2],16), 0);
        } else if (color instanceof byte[]) {
            // A byte array is read as red, green and blue in its first three bytes. Each byte is
            // masked with 0xFF so values above 127 do not turn negative.
            byte[] c = (byte[])color;
            return new Color(c[0] & 0xFF, c[1] & 0xFF, c[2] & 0xFF);
        }

        // Any other value type is rejected, and the message names its class.
        throw new JRRuntimeException("Unknown color type: " + color.getClass().getName());
    }

    /**
     * Prepare the exporter context to start a new document creation/export.
     *
     * @param firstReport true if is the first document of session.
     * @param context the visitor context.
     * @see J2WDocxPrintElementVisitor
     * @param report the report to be exported.
     */
    static void prepareNewDocument( boolean firstReport, J2WDocxPrintElementVisitorContext context, JasperPrint report ) {
        // Clears the style-name map and the found-style cache. allStyles is kept, so style names
        // already registered stay taken and a later report's style with the same name gets a
        // numeric suffix.
        context.resetDocumentStatus();
        context.setReport(report);
        // On the first report no section can be open, so the first page is not preceded by a page
        // break because of an earlier report's state.
        if ( firstReport ) {
            context.currentSection = null;
        }
        // Report styles must be registered before any element is visited, because findParagraph
        // maps element style names through remapStylesNameByJrStyle.
        buildStyles( context, report.getStylesList() );
    }

    /**
     * Prepare the exporter context for a new page.
     *
     * @param context the visitor context.
     * @param jrPage the japer print page element.
     */
    static void prepareNewPage( J2WDocxPrintElementVisitorContext context, JRPrintPage jrPage, int pageNumber, J2WAbstractJRExporter.PageOrder pageOrder ) {
        // A page break paragraph goes in only when this is not the first page and the previous
        // page left no section open. When a section was open, finalizePage has already closed the
        // previous page with a paragraph carrying its section properties.
        if ( !pageOrder.isFirstestPage() && context.currentSection == null ) {
            // add page break for new page.
            XWPFDocument document = context.getDocument();
            XWPFParagraph xwpfParagraph = document.createParagraph();
            CTP paragraph = xwpfParagraph.getCTP();

            CTR run = paragraph.addNewR();
            CTBr breakObj = run.addNewBr();
            breakObj.setType(STBrType.PAGE);
            breakObj.setClear(STBrClear.ALL);
        }
        // The section and header/footer policy are cleared so this page creates its own when it
        // needs them. Size and margins are set before header and footer because both share the
        // section that getOrCreateCurrentSection creates.
        context.currentSection = null;
        context.policy = null;
        setPageSizeAndMargins( context, pageOrder );
        buildHeaderFooter( context, pageNumber, pageOrder );
    }

    /**
     * Close the current page creation.
     *
     * @param context the visitor context.
     * @param jrPage the jasper print page.
     */
    static void finalizePage( J2WDocxPrintElementVisitorContext context, JRPrintPage jrPage, int pageNumber, J2WAbstractJRExporter.PageOrder pageOrder ) {

        // A page with its own section that is not the last page is closed with a paragraph holding
        // the section in its properties. The last page's section is the body-level one, so it
        // needs no such paragraph.
        XWPFDocument document = context.getDocument();
        if ( context.currentSection != null && !pageOrder.isLastestPage() ) {
            CTP paragraph = document.createParagraph().getCTP();
            CTPPr pPr = paragraph.getPPr();
            if ( pPr == null ) {
                pPr = paragraph.addNewPPr();
            }
            pPr.setSectPr( context.currentSection );
            CTR run = paragraph.addNewR();
            // The run gets a lastRenderedPageBreak marker after the section has been attached to
            // the paragraph.
            run.addNewLastRenderedPageBreak();
        }
    }

    /**
     * Method that obtain the current page section of document.
     *
     * @param context the visitor context.
     * @param pageOrder the page order informations.
     * @return object section of current page.
     */
    private static CTSectPr getOrCreateCurrentSection( J2WDocxPrintElementVisitorContext context,
                                                       J2WAbstractJRExporter.PageOrder pageOrder ) {
        // The section is created once per page and then reused. setPageSizeAndMargins and
        // buildHeaderFooter both call this, and finalizePage reads the same
        // context.currentSection.
        CTSectPr sectPr = context.currentSection;

        if ( sectPr == null ) {
            // The last page uses the body's own section properties, creating them if absent. Other
            // pages get a free-standing section, which finalizePage attaches to a closing
            // paragraph.
            if ( pageOrder.isLastestPage() ) {
                CTBody body = context.getDocument().getDocument().getBody();

                sectPr = body.getSectPr();
                if ( sectPr == null ) {
                    sectPr = body.addNewSectPr();
                }
            } else {
                sectPr = CTSectPr.Factory.newInstance();
            }
        }

        context.currentSection = sectPr;
        return sectPr;
    }

    /**
     * Set document page size and margins of the current section. The update is done only if there is no
     * previous page info, if the previous or the current page layout contains header/footer, or if this
     * is the last page.
     *
     * @param context the visitor context.
     * @param pageOrder the page order informations.
     */
    private static void setPageSizeAndMargins( J2WDocxPrintElementVisitorContext context,
                                               J2WAbstractJRExporter.PageOrder pageOrder ) {
        // Size and margins are written only when there is no previous page info, when the previous
        // or current page has a header or footer, or on the last page. Otherwise the page keeps
        // the section settings already in effect and no section is created.
        JasperPrint report = context.getReport();
        // now i must update page gutters and size.
        J2WGridPageLayout.HeaderFooterPageInfo pageInfo = context.getLayout().getPageInfo();

        if (
            context.getLastPageInfo() == null
         || context.getLastPageInfo().containsHeaderFooter()
         || pageInfo.containsHeaderFooter()
         || pageOrder.isLastestPage()
        ) {
            CTSectPr sectPr = getOrCreateCurrentSection( context, pageOrder );
            // Margins that are zero or negative fall back to 5 points. Top and bottom start unset
            // because every branch below assigns them.
            int right = 5;
            int left = 5;
            int top;
            int header = 0;
            int bottom;
            int footer = 0;

            if ( pageInfo.getRightMargin() > 0 ) {
                right = pageInfo.getRightMargin();
            }
            if ( pageInfo.getLeftMargin() > 0 ) {
                left = pageInfo.getLeftMargin();
            }
            // With a header, the top margin includes the minimum header height, and the header
            // margin is set to that height. Top margin 20 with minHeader 30 gives top=50 and
            // header=30.
            if ( pageInfo.getMinHeader() != null ) {
                top = pageInfo.getTopMargin() + pageInfo.getMinHeader();
                header = pageInfo.getMinHeader();
            } else if ( pageInfo.getTopMargin() > 0 ) {
                top = pageInfo.getTopMargin();
            } else {
                top = 5;
            }

            // With a footer, the bottom margin includes the maximum footer height, and the footer
            // margin is set to it. Bottom margin 15 with maxFooter 25 gives bottom=40 and
            // footer=25.
            if ( pageInfo.getMaxFooter() != null ) {
                bottom = pageInfo.getMaxFooter() + pageInfo.getBottomMargin();
                footer = pageInfo.getMaxFooter();
            } else if ( pageInfo.getBottomMargin() > 0 ) {
                bottom = pageInfo.getBottomMargin();
            } else {
                bottom = 5;
            }

            CTPageSz ctPageSz = sectPr.getPgSz();
            if (ctPageSz == null) {
                ctPageSz = sectPr.addNewPgSz();
            }
            // The page size comes from the report's page height and width, not from the layout
            // page info, converted into th20_POINTS units.
            ctPageSz.setH( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, report.getPageHeight() ) );
            ctPageSz.setW( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, report.getPageWidth() ) );

            CTPageMar ctPageMar = sectPr.getPgMar();
            if (ctPageMar == null) {
                ctPageMar = sectPr.addNewPgMar();
            }

            // All six margins use the same conversion, and the gutter is always zero.
            ctPageMar.setBottom( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, bottom ) );
            ctPageMar.setTop( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, top ) );
            ctPageMar.setLeft( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, left ) );
            ctPageMar.setRight( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, right ) );
            ctPageMar.setHeader( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, header ) );
            ctPageMar.setFooter( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, footer ) );
            ctPageMar.setGutter( BigInteger.ZERO );

            sectPr.setPgMar( ctPageMar );
        }
    }

    /**
     * Build document header/footer based on the current page layout and its informations.
     * If the previous page has no header/footer and the actual page doesn't provide header/footer definitions,
     * this method return without to do nothing.
     *
     * @param context the visitor context.
     * @param pageOrder the page order informations.
     * @see #setPageSizeAndMargins(J2WDocxPrintElementVisitorContext, J2WAbstractJRExporter.PageOrder)
     */
    static void buildHeaderFooter( J2WDocxPrintElementVisitorContext context, int pageNumber, J2WAbstractJRExporter.PageOrder pageOrder ) {
        // Uses the same condition as setPageSizeAndMargins for whether anything is done. When it
        // is false, headerContent and footerContent keep the values from the previous page.
        try {
            XWPFHeader header;
            XWPFFooter footer;

            J2WGridPageLayout.HeaderFooterPageInfo pageInfo = context.getLayout().getPageInfo();

            if (
                context.getLastPageInfo() == null
             || context.getLastPageInfo().containsHeaderFooter()
             || context.getLayout().getPageInfo().containsHeaderFooter()
            ) {
                XWPFDocument document = context.getDocument();
                CTSectPr sectPr = getOrCreateCurrentSection( context, pageOrder );
                CTBody body = document.getDocument().getBody();
                CTSectPr oldSectPr = body.getSectPr();

                // the current section is set into the document body while header/footer are built, then restored.
                body.setSectPr( sectPr );

                // One policy is kept per page in the context; prepareNewPage clears it.
                XWPFHeaderFooterPolicy policy = context.policy;
                if ( policy == null ) {
                    policy = new XWPFHeaderFooterPolicy( document, sectPr );
                    context.policy = policy;
                }

                // A header part is created only when the page defines a header height.
                // headerContent then points at its content, and buildTables, findParagraph and the
                // text visitor add header elements there. Without a header height it is set to
                // null.
                if ( pageInfo.getHeaderHeight() != null ) {
                    header = policy.createHeader(XWPFHeaderFooterPolicy.DEFAULT, new XWPFParagraph[0]);

                    context.headerContent = header._getHdrFtr();

                    // Add or get reference info
                    CTHdrFtrRef ctHdrFtrRef;
                    // The section's first header reference is reused if present, otherwise one is
                    // added. It is then pointed at the new header part's relationship id as the
                    // default header.
                    if ( sectPr.getHeaderReferenceList().isEmpty() ) {
                        ctHdrFtrRef = sectPr.addNewHeaderReference();
                    } else {
                        ctHdrFtrRef = sectPr.getHeaderReferenceArray(0);
                    }

                    ctHdrFtrRef.setId( header.getPackageRelationship().getId() );
                    ctHdrFtrRef.setType( STHdrFtr.DEFAULT );
                } else {
                    context.headerContent = null;
                }
                // Same handling for the footer, driven by the footer height, with footerContent as
                // the target for footer elements.
                if ( pageInfo.getFooterHeight() != null ) {
                    footer = policy.createFooter(XWPFHeaderFooterPolicy.DEFAULT, new XWPFParagraph[0]);

                    context.footerContent = footer._getHdrFtr();

                    // Add or get reference info
                    CTHdrFtrRef ctHdrFtrRef;
                    if ( sectPr.getFooterReferenceList().isEmpty() ) {
                        ctHdrFtrRef = sectPr.addNewFooterReference();
                    } else {
                        ctHdrFtrRef = sectPr.getFooterReferenceArray(0);
                    }

                    ctHdrFtrRef.setId( footer.getPackageRelationship().getId() );
                    ctHdrFtrRef.setType( STHdrFtr.DEFAULT );
                } else {
                    context.footerContent = null;
                }

                // The title-page flag is switched off, so the first page of the section also uses
                // the default header and footer set above.
                sectPr.addNewTitlePg().setVal( STOnOff.FALSE );

                // Restores the body's original section properties, or removes the temporary ones
                // when the body had none.
                if ( oldSectPr != null ) {
                    body.setSectPr( oldSectPr );
                } else {
                    body.unsetSectPr();
                }
            }
        } catch ( Exception e ) {
            // Every failure while building the header or footer is rethrown as an unchecked
            // JRRuntimeException.
            throw new JRRuntimeException(e);
        }
    }

    /**
     * Update the specified {@link CTStyle} object with the informations provided by
     * {@link JRStyle} settings. The provided {@link J2WDocxPrintElementVisitorContext}
     * is used to maintain the status of style names registered under the current document.
     *
     * @param ctStyle the Apache POI style definition to be updated
     * @param jrStyle the JasperReports style definition.
     * @param context the visitor context.
     * @param update Is true the updated style has a specific name, false if must be updated a new style block.
     * @return the real style name used in Apache POI document.
     *
     */
    private static String updateStyle(CTStyle ctStyle, JRStyle jrStyle, J2WDocxPrintElementVisitorContext context, boolean update) {
        // With update false a new named style is registered; with update true only formatting is
        // written to ctStyle. The formatting part writes only the report style's own properties,
        // except that forecolor and text alignment are always written.
        final JRPen linePen = jrStyle.getLinePen();
        String styleName = jrStyle.getName();

        if ( !update ) {
            // Names are unique in the case-insensitive allStyles set. A taken name gets 1, 2 and
            // so on appended to the original name. With "Title" and "Title1" already taken, the
            // loop tries "Title1" and then "Title2".
            int styleCount = 1;
            while ( context.allStyles.contains( styleName ) ) {
                styleName = jrStyle.getName() + styleCount;
                styleCount++;
            }
            context.allStyles.add( styleName );

            CTString name = ctStyle.getName();
            if (name == null) {
                name = ctStyle.addNewName();
            }
            name.setVal(styleName);
            ctStyle.setName(name);
            ctStyle.setStyleId( styleName );
            // When a suffix was needed, the report's original style name is kept as an alias of
            // the renamed style.
            if ( !styleName.equals( jrStyle.getName() ) ) {
                CTString aliases = ctStyle.getAliases();
                if (aliases == null) {
                    aliases = ctStyle.addNewAliases();
                }
                aliases.setVal(jrStyle.getName());
                ctStyle.setAliases( aliases );
            }
            // Every generated style is a paragraph style with qFormat on.
            ctStyle.setType( STStyleType.PARAGRAPH );

            CTOnOff qFormat = ctStyle.getQFormat();
            if (qFormat == null) {
                qFormat = ctStyle.addNewQFormat();
            }
            qFormat.setVal( STOnOff.ON );
        }

        CTRPr ctrPr = ctStyle.getRPr();
        if (ctrPr == null) {
            ctrPr = ctStyle.addNewRPr();
        }

        CTPPr ctpPr = ctStyle.getPPr();
        if (ctpPr == null) {
            ctpPr = ctStyle.addNewPPr();
        }

        // Bold, italic and strike-through are tri-state. A null own value leaves the property
        // untouched, so Word's style inheritance applies.
        if (jrStyle.isOwnBold() != null) {
            CTOnOff b = ctrPr.getB();
            if (b == null) {
                b = ctrPr.addNewB();
            }
            b.setVal( jrStyle.isOwnBold() ? STOnOff.ON : STOnOff.OFF );
        }
        if (jrStyle.isOwnItalic() != null) {
            CTOnOff i = ctrPr.getI();
            if (i == null) {
                i = ctrPr.addNewI();
            }
            i.setVal( jrStyle.isOwnItalic() ? STOnOff.ON : STOnOff.OFF );
        }
        // An own underline of false writes nothing. True writes an underline whose line style and
        // colour come from the style's line pen when there is one.
        if (jrStyle.isOwnUnderline() != null) {
            if ( jrStyle.isOwnUnderline() ) {
                CTUnderline ctUnderline = ctrPr.getU();
                if (ctUnderline == null) {
                    ctUnderline = ctrPr.addNewU();
                }

                // Without a line pen the underline is single, coloured with the style's forecolor
                // or automatic colour.
                if ( linePen == null ) {
                    ctUnderline.setVal( STUnderline.SINGLE );

                    if (jrStyle.getForecolor() != null) {
                        ctUnderline.setColor( colorToStringFormat(jrStyle.getForecolor()) );
                    } else {
                        ctUnderline.setColor( COLOR_AUTO );
                    }
                } else {
                    // The pen's own line style maps to the Word underline type, and anything
                    // unmapped or unset becomes SINGLE.
                    if(linePen.getOwnLineStyleValue() != null) {
                        switch( linePen.getOwnLineStyleValue() ){
                            case SOLID: {
                                ctUnderline.setVal( STUnderline.SINGLE );
                                break;
                            }
                            case DASHED: {
                                ctUnderline.setVal( STUnderline.DASH );
                                break;
                            }
                            case DOTTED: {
                                ctUnderline.setVal( STUnderline.DOTTED );
                                break;
                            }
                            case DOUBLE: {
                                ctUnderline.setVal( STUnderline.DOUBLE );
                                break;
                            }
                            default: {
                                ctUnderline.setVal( STUnderline.SINGLE );
                                break;
                            }
                        }
                    } else {
                        ctUnderline.setVal( STUnderline.SINGLE );
                    }
                    // Underline colour preference: the pen's line colour, then the style's
                    // forecolor, then black.
                    if ( linePen.getLineColor() != null ) {
                        ctUnderline.setColor( colorToStringFormat( linePen.getLineColor() ) );
                    } else if (jrStyle.getForecolor() != null) {
                        ctUnderline.setColor( colorToStringFormat( jrStyle.getForecolor() ) );
                    } else {
                        ctUnderline.setColor( colorToStringFormat( Color.black ) );
                    }
                }
            }
        }
        if (jrStyle.isOwnStrikeThrough() != null) {
            CTOnOff strike = ctrPr.getStrike();
            if (strike == null) {
                strike = ctrPr.addNewStrike();
            }
            strike.setVal( jrStyle.isOwnStrikeThrough() ? STOnOff.ON : STOnOff.OFF );
        }

        // Set the base color text
        CTColor foreColor = ctrPr.getColor();
        if (foreColor == null) {
            foreColor = ctrPr.addNewColor();
        }

        // The run colour is always written, as automatic when the style has no own forecolor, so a
        // style never relies on Word's inherited colour.
        if (jrStyle.getOwnForecolor() != null) {
            foreColor.setVal( colorToStringFormat( jrStyle.getOwnForecolor() ) );
        } else {
            foreColor.setVal( COLOR_AUTO );
        }
        ctrPr.setColor( foreColor );

        // Set the background
        if (jrStyle.getOwnBackcolor() != null) {
            // The background becomes paragraph shading with a CLEAR pattern and the backcolor as
            // fill. It is written only when the style has its own backcolor.
            CTShd shdp = ctpPr.getShd();
            if (shdp == null) {
                shdp = ctpPr.addNewShd();
            }

            // Set clear pattern if back color support is required
            shdp.setVal( STShd.CLEAR );
            shdp.setFill( colorToStringFormat( jrStyle.getOwnBackcolor() ) );
        }

        CTTextAlignment alignment = ctpPr.getTextAlignment();
        if (alignment == null) {
            alignment = ctpPr.addNewTextAlignment();
        }
        // Vertical alignment maps to paragraph text alignment. MIDDLE becomes CENTER and JUSTIFIED
        // becomes BASELINE; an unset value becomes AUTO.
        if ( jrStyle.getOwnVerticalAlignmentValue() != null ) {
            switch ( jrStyle.getOwnVerticalAlignmentValue() ) {
                case TOP:
                    alignment.setVal( STTextAlignment.TOP );
                    break;
                case BOTTOM:
                    alignment.setVal( STTextAlignment.BOTTOM );
                    break;
                case MIDDLE:
                    alignment.setVal( STTextAlignment.CENTER );
                    break;
                case JUSTIFIED:
                    alignment.setVal( STTextAlignment.BASELINE );
                    break;
                default:
                    alignment.setVal( STTextAlignment.AUTO );
                    break;
            }
        } else {
            alignment.setVal( STTextAlignment.AUTO );
        }
        ctpPr.setTextAlignment( alignment );

        // Horizontal alignment maps to paragraph justification, with JUSTIFIED becoming BOTH.
        // Nothing is written when the style has no own value.
        if ( jrStyle.getOwnHorizontalAlignmentValue() != null ) {
            CTJc ctJc = ctpPr.getJc();
            if (ctJc == null) {
                ctJc = ctpPr.addNewJc();
            }
            switch (jrStyle.getOwnHorizontalAlignmentValue()) {
                case LEFT:
                    ctJc.setVal( STJc.LEFT );
                    break;
                case RIGHT:
                    ctJc.setVal( STJc.RIGHT );
                    break;
                case CENTER:
                    ctJc.setVal( STJc.CENTER );
                    break;
                case JUSTIFIED:
                    ctJc.setVal( STJc.BOTH );
                    break;
                default:
                    ctJc.setVal( STJc.LEFT );
                    break;
            }
        }

        // Set the font name
        if (jrStyle.getOwnFontName() != null) {
            CTFonts ctFonts = ctrPr.getRFonts();
            if (ctFonts == null) {
                ctFonts = ctrPr.addNewRFonts();
            }
            // The font name is written for both the ASCII and high-ANSI font slots.
            ctFonts.setAscii( jrStyle.getOwnFontName() );
            ctFonts.setHAnsi( jrStyle.getOwnFontName() );
        }

        // Set the font size
        if (jrStyle.getOwnFontsize() != null) {
            CTHpsMeasure ctHpsMeasure = ctrPr.getSz();
            if (ctHpsMeasure == null) {
                ctHpsMeasure = ctrPr.addNewSz();
            }
            // Font size is converted from points into HALF_POINTS units for the sz element.
            ctHpsMeasure.setVal( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.HALF_POINTS, jrStyle.getOwnFontsize() ));
        }

        JRParagraph paragraph = jrStyle.getParagraph();
        // Indents are converted into th20_POINTS units. Spacing goes through buildParagraphSpacing
        // with useOverriding equal to update, so a newly registered style takes the paragraph's
        // effective values.
        if (paragraph != null) {
            CTInd ind = ctpPr.getInd();
            if (ind == null) {
                ind = ctpPr.addNewInd();
            }

            // Paragraph indentation
            if (paragraph.getOwnFirstLineIndent() != null) {
                ind.setFirstLine( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, paragraph.getOwnFirstLineIndent() ));
            }
            if (paragraph.getOwnLeftIndent() != null) {
                ind.setLeft( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, paragraph.getOwnLeftIndent() ));
            }
            if (paragraph.getOwnRightIndent() != null) {
                ind.setRight( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, paragraph.getOwnRightIndent() ));
            }

            buildParagraphSpacing( paragraph, ctpPr.getSpacing(), ctpPr, update );
        }

        // The parent reference uses the parent report style's name and is added only when ctStyle
        // has no basedOn yet.
        if ( jrStyle.getStyle() != null ) {
            // add parent style reference only once
            if ( ctStyle.getBasedOn() == null ) {
                CTString basedOn = ctStyle.addNewBasedOn();
                basedOn.setVal(jrStyle.getStyle().getName());
            }
        }

        return styleName;
    }

    /**
     * Build all references styles into the report page. The built styles are added as
     * new style definition into the Apache POI Document instance attached into the specified
     * {@link J2WDocxPrintElementVisitorContext}.
     *
     * @param context the visitor context.
     * @param stylesList The list of {@link JRStyle} to be converted into new document style definition
     */
    private static void buildStyles(J2WDocxPrintElementVisitorContext context, List<JRStyle> stylesList) {
        // An empty list leaves the document untouched, and no styles part is created.
        if ( !stylesList.isEmpty() ) {
            XWPFDocument document = context.getDocument();

            XWPFStyles styles = document.getStyles();
            if (styles == null) {
                styles = document.createStyles();
            }

            for ( JRStyle jrStyle : stylesList ) {
                // Each report style becomes a fresh CTStyle, which is added to the styles part
                // under its unique name.
                CTStyle ctStyle = CTStyle.Factory.newInstance();
                String styleName = updateStyle( ctStyle, jrStyle, context, false );

                XWPFStyle style = new XWPFStyle( ctStyle, styles );
                styles.addStyle( style );

                // Maps the report name to the name actually used, so findParagraph and the frame
                // visitor can resolve renamed styles.
                context.remapStylesNameByJrStyle.put( jrStyle.getName(), styleName );
            }
        }
    }

    /**
     * Try to find a style (into the style cache or into the document styles) with the specified name.
     * The found style is stored into the styles cache of the provided {@link J2WDocxPrintElementVisitorContext}.
     *
     * @param styleName the name of style to be searched.
     * @param context the exporter session context.
     * @param safe if true returns null when the document styles cannot be read, otherwise throws an exception.
     *
     * @return the found style or null if not found.
     * @throws JRRuntimeException if a problem occurs.
     */
    private static CTStyle findStyle(String styleName, J2WDocxPrintElementVisitorContext context, boolean safe) throws JRRuntimeException {
        // Looks in the case-insensitive cache first. A null name skips the cache and then matches
        // nothing, since equalsIgnoreCase(null) is false for every style.
        CTStyle style = styleName != null ? context.builtFoundStyle.get( styleName ) : null;
        if ( style == null ) {
            XWPFDocument document = context.getDocument();
            CTStyles stylePart;
            try {
                stylePart = document.getStyle();
            } catch ( Exception e ) {
                // With safe true, a styles part that cannot be read gives null instead of an
                // exception.
                if ( safe ) {
                    return null;
                } else {
                    throw new JRRuntimeException(e);
                }
            }
            List<CTStyle> styleList = stylePart.getStyleList();
            for ( CTStyle ctStyle : styleList ) {
                // Styles are matched by their displayed name value, ignoring case, not by style
                // id.
                if ( ctStyle.getName() != null && ctStyle.getName().getVal().equalsIgnoreCase( styleName )) {
                    style = ctStyle;
                    break;
                }
            }
            // Only hits are cached, so a name that is not found is searched again on each call.
            if ( style != null ) {
                context.builtFoundStyle.put( styleName, style );
            }
            return style;
        } else {
            return style;
        }
    }

    /**
     * Picks the own value when overriding is on and that value is set. With val=10,
     * valOverride=null and overriding on, the result is 10; with valOverride=4 it is 4; with
     * overriding off it is always 10.
     */
    static <T> T getOverridingValue( T val, T valOverride, boolean useOverriding ) {
        if ( useOverriding ) {
            return valOverride != null ? valOverride : val;
        } else {
            return val;
        }
    }

    /**
     * Returns true when the paragraph keeps a spacing element. An existing spacing element counts
     * as kept even if nothing below sets it. When nothing is set, the spacing element, including
     * one just added here, is removed and false is returned.
     */
    static boolean buildParagraphSpacing( JRParagraph paragraph, CTSpacing from, CTPPr paragraphProperties, boolean useOverriding ) {

        boolean setSpacing = false;

        CTSpacing ctSpacing = from;
        if (ctSpacing == null) {
            ctSpacing = paragraphProperties.addNewSpacing();
        } else {
            setSpacing = true;
        }

        // With useOverriding off, the paragraph's effective values are used; with it on, own
        // values win whenever they are set.
        Integer spacingAfter = getOverridingValue( paragraph.getSpacingAfter(), paragraph.getOwnSpacingAfter(), useOverriding );
        if ( spacingAfter != null )
        {
            ctSpacing.setAfter( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, spacingAfter ));
            setSpacing = true;
        }

        Integer spacingBefore = getOverridingValue( paragraph.getSpacingBefore(), paragraph.getOwnSpacingBefore(), useOverriding );
        if ( spacingBefore != null )
        {
            ctSpacing.setBefore( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, spacingBefore ));
            setSpacing = true;
        }

        // Line spacing rules: SINGLE, ONE_AND_HALF and DOUBLE are AUTO multiples of 1, 1.5 and 2.
        // AT_LEAST and FIXED pass the size as the first argument of toLineSpacing with factor 1.
        // PROPORTIONAL passes the size as the factor. A missing size falls back to
        // toLineSpacing(null, 1.0).
        LineSpacingEnum lineSpacingEnum = getOverridingValue( paragraph.getLineSpacing(), paragraph.getOwnLineSpacing(), useOverriding );
        if ( lineSpacingEnum != null )
        {
            Float lineSpacingSize = getOverridingValue( paragraph.getLineSpacingSize(), paragraph.getOwnLineSpacingSize(), useOverriding );
            switch ( lineSpacingEnum )
            {
                case SINGLE:
                    ctSpacing.setLineRule( STLineSpacingRule.AUTO );
                    ctSpacing.setLine( EConvertMisure.toLineSpacing( null, 1.0d ) );
                    break;

                case ONE_AND_HALF:
                    ctSpacing.setLineRule( STLineSpacingRule.AUTO );
                    ctSpacing.setLine( EConvertMisure.toLineSpacing( null, 1.5 ) );
                    break;

                case DOUBLE:
                    ctSpacing.setLineRule( STLineSpacingRule.AUTO );
                    ctSpacing.setLine( EConvertMisure.toLineSpacing( null, 2.0 ) );
                    break;

                case AT_LEAST:
                    ctSpacing.setLineRule( STLineSpacingRule.AT_LEAST );
                    if (lineSpacingSize != null) {
                        ctSpacing.setLine( EConvertMisure.toLineSpacing( (double) lineSpacingSize, 1.0 ) );
                    } else {
                        ctSpacing.setLine( EConvertMisure.toLineSpacing( null, 1.0 ) );
                    }
                    break;

                case FIXED:
                    ctSpacing.setLineRule( STLineSpacingRule.EXACT );
                    if ( lineSpacingSize != null ) {
                        ctSpacing.setLine( EConvertMisure.toLineSpacing( (double) lineSpacingSize, 1.0 ) );
                    } else {
                        ctSpacing.setLine( EConvertMisure.toLineSpacing( null, 1.0 ) );
                    }
                    break;

                case PROPORTIONAL:
                    ctSpacing.setLineRule( STLineSpacingRule.AUTO );
                    if ( lineSpacingSize != null ) {
                        ctSpacing.setLine( EConvertMisure.toLineSpacing( null, lineSpacingSize ) );
                    } else {
                        ctSpacing.setLine( EConvertMisure.toLineSpacing( null, 1.0 ) );
                    }
                    break;
            }
            // Any non-null line spacing marks spacing as kept, even for a value that no case above
            // handles.
            setSpacing = true;
        }
        if ( !setSpacing ) {
            paragraphProperties.unsetSpacing();
            return false;
        }
        return true;
    }

    /**
     * Turns an absolute x and width in points into left and right paragraph indents relative to
     * the page margins, and does nothing unless both are given.
     */
    static void setParagraphMargins( CTP paragraph, Integer x, Integer width, J2WDocxPrintElementVisitorContext context ) {
        if ( x != null && width != null ) {
            CTPPr pPr = paragraph.getPPr();
            if ( pPr == null ) {
                pPr = paragraph.addNewPPr();
            }
            CTInd ind = pPr.getInd();
            if ( ind == null ) {
                ind = pPr.addNewInd();
            }

            J2WGridPageLayout.HeaderFooterPageInfo pageInfo = context.getLayout().getPageInfo();
            // Both indents are clamped at zero. On a 595-point page with 20-point margins, x=100
            // and width=300 give left 80 and right 595 - 20 - 400 = 175.
            ind.setLeft( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, Math.max(x - pageInfo.getLeftMargin(), 0) ));
            ind.setRight( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS,Math.max(pageInfo.getPageSize().width - pageInfo.getRightMargin() - (x + width), 0) ));
            // The last x and width are stored so createBeforeNewLinesParagraphs can give blank
            // paragraphs the same indents.
            context.setLastParagraphX( x );
            context.setLastParagraphWidth( width );
        }
    }

    /**
     * Sets each of the four paragraph borders from the element's line box pen. A side whose pen
     * yields no border has any border already on the paragraph removed.
     */
    static void setParagraphBorders( CTP paragraph, JRBoxContainer element ) {

        if ( element != null ) {
            JRLineBox lineBox = element.getLineBox();
            if ( lineBox != null ) {
                CTPPr pPr = paragraph.getPPr();
                if ( pPr == null ) {
                    pPr = paragraph.addNewPPr();
                }

                CTPBdr pBdr = pPr.getPBdr();
                if ( pBdr== null ) {
                    pBdr = pPr.addNewPBdr();
                }

                CTBorder ctBorder = buildBorder( lineBox.getBottomPen() );
                if (ctBorder != null) {
                    pBdr.setBottom( ctBorder );
                } else if ( pBdr.isSetBottom() ) {
                    pBdr.unsetBottom();
                }

                ctBorder = buildBorder( lineBox.getTopPen() );
                if ( ctBorder != null ) {
                    pBdr.setTop( ctBorder );
                } else if ( pBdr.isSetTop() ) {
                    pBdr.unsetTop();
                }

                ctBorder = buildBorder( lineBox.getRightPen() );
                if (ctBorder != null) {
                    pBdr.setRight( ctBorder );
                } else if ( pBdr.isSetRight() ) {
                    pBdr.unsetRight();
                }

                ctBorder = buildBorder( lineBox.getLeftPen() );
                if (ctBorder != null) {
                    pBdr.setLeft( ctBorder );
                } else if ( pBdr.isSetLeft() ) {
                    pBdr.unsetLeft();
                }
            }
        }
    }

    /**
     * Applies the element's line box pens to the table cell borders. For a merged cell, the
     * borders go onto the cells that form each outer edge of the merged region.
     */
    static void setTableCellBorders( J2WGridPageLayout.ComponentPositionInTable position,
                                     CTTbl xwpfTable,
                                     CTTc cell,
                                     JRBoxContainer element ) {
        if ( element != null ) {
            JRLineBox lineBox = element.getLineBox();
            if ( lineBox != null ) {

                CTTc[] cellTop;
                CTTc[] cellBottom;
                CTTc[] cellLeft;
                CTTc[] cellRight;

                if ( position.getColSpan() > 1 || position.getRowSpan() > 1) {
                    // we handle a merged cell, we assume that all cells that compose the merged
                    // cell have the same border style.
                    Rectangle region = null;
                    List<Rectangle> mergedRegions = position.getTableInfo().getMergedRegions();

                    // The cell's row and column are translated by getInverseCellCoordinate into
                    // the coordinates in which merged regions are expressed, then matched against
                    // each region's bounds.
                    Point coord = position.getTableInfo().getInverseCellCoordinate(position.getCol(), position.getRow());

                    for ( Rectangle mergedRegion : mergedRegions ) {
                        if (
                            (mergedRegion.x <= coord.x && mergedRegion.y <= coord.y)
                         && (mergedRegion.x + mergedRegion.width - 1 >= coord.x && mergedRegion.y + mergedRegion.height - 1 >= coord.y)
                        ) {
                            region = mergedRegion;
                            break;
                        }
                    }

                    // Fails with the element's UUID and key, when it has them, if no merged region
                    // contains a cell that reports a span above one.
                    if (region == null) {
                        String detail = "";
                        if (element instanceof JRIdentifiable) {
                            detail += "ID = " + ((JRIdentifiable)element).getUUID();
                        }
                        if (element instanceof JRCommonElement) {
                            if (!detail.isEmpty()) {
                                detail += ", ";
                            }
                            detail += "Name = " + ((JRCommonElement)element).getKey();
                        }
                        throw new JRRuntimeException("Merged region not found for cell (element " + detail + ")");
                    } else {
                        // build region collection
                        coord = position.getTableInfo().getCellCoordinate( region.x, region.y );
                        CTRow row = xwpfTable.getTrList().get(coord.y);
                        cellTop = new CTTc[] {row.getTcList().get(coord.x), cell};

                        coord = position.getTableInfo().getCellCoordinate( region.x + region.width - 1, region.y + region.height - 1 );
                        row = xwpfTable.getTrList().get(coord.y);
                        cellBottom = new CTTc[] {row.getTcList().get(coord.x), cell};

                        // The left and right arrays hold the visited cell plus the first-column
                        // and last-column cell of every region row, so height+1 entries. A region
                        // three rows high gives four entries each.
                        cellLeft = new CTTc[region.height + 1];
                        cellRight = new CTTc[region.height + 1];

                        cellRight[0] = cell;
                        cellLeft[0] = cell;

                        for ( int r = region.y, i = 1; r < region.y + region.height; r++, i++ ) {
                            coord = position.getTableInfo().getCellCoordinate(region.x + region.width - 1, r);
                            row = xwpfTable.getTrList().get(coord.y);
                            cellRight[i] = row.getTcList().get(coord.x);

                            coord = position.getTableInfo().getCellCoordinate(region.x, r);
                            cellLeft[i] = row.getTcList().get(coord.x);
                        }
                    }
                } else {
                    // An unmerged cell uses one single-cell array for all four edges.
                    cellTop = cellBottom = new CTTc[]{cell};
                    cellLeft = cellRight = new CTTc[]{cell};
                }

                // Edge indexes run top, left, bottom, right. Every cell in an edge's array gets
                // that edge's pen, and a pen without a border removes that edge from those cells.
                for (int edge = 0; edge < 4; edge++) {
                    CTTc[] cells;
                    switch ( edge ) {
                        case 0: {
                            // top
                            cells = cellTop;
                            break;
                        }
                        case 1: {
                            // left
                            cells = cellLeft;
                            break;
                        }
                        case 2: {
                            // bottom
                            cells = cellBottom;
                            break;
                        }
                        case 3: {
                            // right
                            cells = cellRight;
                            break;
                        }
                        default: continue;
                    }

                    for (CTTc cellb : cells) {

                        CTTcPr tcPr = cellb.getTcPr();
                        if ( tcPr == null ) {
                            tcPr = cellb.addNewTcPr();
                        }

                        CTTcBorders tcBorders = tcPr.getTcBorders();
                        if ( tcBorders == null ) {
                            tcBorders = tcPr.addNewTcBorders();
                        }

                        switch (edge) {
                            case 0: {
                                // top
                                CTBorder ctBorder = buildBorder(lineBox.getTopPen());
                                if (ctBorder != null) {
                                    tcBorders.setTop(ctBorder);
                                } else if (tcBorders.isSetTop()) {
                                    tcBorders.unsetTop();
                                }
                                break;
                            }
                            case 1: {
                                // left
                                CTBorder ctBorder = buildBorder(lineBox.getLeftPen());
                                if (ctBorder != null) {
                                    tcBorders.setLeft(ctBorder);
                                } else if (tcBorders.isSetLeft()) {
                                    tcBorders.unsetLeft();
                                }
                                break;
                            }
                            case 2: {
                                // bottom
                                CTBorder ctBorder = buildBorder(lineBox.getBottomPen());
                                if (ctBorder != null) {
                                    tcBorders.setBottom(ctBorder);
                                } else if (tcBorders.isSetBottom()) {
                                    tcBorders.unsetBottom();
                                }
                                break;
                            }
                            case 3: {
                                // right
                                CTBorder ctBorder = buildBorder(lineBox.getRightPen());
                                if (ctBorder != null) {
                                    tcBorders.setRight(ctBorder);
                                } else if (tcBorders.isSetRight()) {
                                    tcBorders.unsetRight();
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for a missing pen or a zero line width, which callers take as no border on that
     * side.
     */
    static CTBorder buildBorder( JRBoxPen pen ) {
        if (pen != null && pen.getLineWidth() != 0f) {
            CTBorder ctBorder = CTBorder.Factory.newInstance();
            ctBorder.setColor( colorToStringFormat( pen.getPen( pen.getBox() ).getLineColor() ) );
            // Border size is the pen width converted into EIGHTS_POINTS units.
            ctBorder.setSz( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.EIGHTS_POINTS, pen.getLineWidth()));
            // Solid, dashed, dotted and double pens map to the same Word border style; anything
            // else becomes SINGLE.
            switch ( pen.getLineStyleValue() ) {
                case SOLID:
                    ctBorder.setVal(STBorder.SINGLE);
                    break;
                case DASHED:
                    ctBorder.setVal(STBorder.DASHED);
                    break;
                case DOTTED:
                    ctBorder.setVal(STBorder.DOTTED);
                    break;
                case DOUBLE:
                    ctBorder.setVal(STBorder.DOUBLE);
                    break;
                default:
                    ctBorder.setVal(STBorder.SINGLE);
                    break;
            }
            // This second colour assignment is the one that remains, so the border takes the pen's
            // own line colour.
            ctBorder.setColor( colorToStringFormat( pen.getLineColor() ) );
            return ctBorder;
        }

        return null;
    }

    /**
     * Orders removal points by row ascending and column descending. The TreeSet therefore drops
     * duplicates: a cell covered by two merged regions is removed once.
     */
    static private class CellToRemovePointComparator implements Comparator<Point> {

        /**
         * (2,0), (3,0) and (1,1) sort as (3,0), (2,0), (1,1). Points equal in both coordinates
         * compare as 0.
         */
        @Override
        public int compare(Point o1, Point o2) {
            // order by y and reverse x
            if ( o1.y > o2.y ) {
                return 1;
            } else if ( o1.y < o2.y ) {
                return -1;
            } else {
                if ( o1.x > o2.x ) {
                    return -1;
                } else if ( o1.x < o2.x ) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Internal utility class used to maintain informations about
     * the Apache POI components that represent the document structures.
     *
     */
    static class TableDocInfo {

        /** Document source table */
        private final CTTbl table;

        /**
         * Base instancer.
         *
         * @param table the table XWPF document.
         */
        public TableDocInfo(CTTbl table) {
            // Keeps the built table so findParagraph can reach the cell for a layout row and
            // column. The outer class reads the private field directly.
            this.table = table;
        }
    }

    /**
     * Context settings used to export the {@link JasperPrint} pages content
     * into Microsoft Word DOCX format with use of Apache POI API.
     *
     * @see J2WDocxPrintElementVisitor
     */
    static class J2WDocxPrintElementVisitorContext extends J2WAbstractPrintElementVisitorContext<XWPFDocument> {

        /** Map that relates jasper report table ids to docx tables */
        private Map<Integer,TableDocInfo> tables;

        /** Map that relates jasper report and docx styles name */
        private Map<String, String> remapStylesNameByJrStyle;

        /** All style names registered into the document */
        private final Set<String> allStyles = new TreeSet<>( String.CASE_INSENSITIVE_ORDER );

        /** Header and footer content of the current page */
        private CTHdrFtr headerContent;
        /**
         * Null when the current page defines no footer; footer elements must not be written while
         * it is null.
         */
        private CTHdrFtr footerContent;

        /** Section of the current page */
        private CTSectPr currentSection;
        /**
         * Cache for findStyle, keyed case-insensitively by style name and cleared for each new
         * document.
         */
        private final Map<String, CTStyle> builtFoundStyle = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        /**
         * Current instance of header footer policy builder.
         *
         * @see XWPFHeaderFooterPolicy
         * @see XWPFDocument#getHeaderFooterPolicy()
         */
        private XWPFHeaderFooterPolicy policy;


        /**
         * Public constructor.
         */
        public J2WDocxPrintElementVisitorContext() {}

        /**
         * Reset all information related to the builder current status.
         * This maintain the generic status data untouched.
         */
        private void resetDocumentStatus() {
            // remapStylesNameByJrStyle is recreated as a case-sensitive map, so report style names
            // must match exactly when findParagraph and the frame visitor look them up.
            remapStylesNameByJrStyle = new TreeMap<>();
            builtFoundStyle.clear();
        }

        /**
         * Reset all information related to the builder status for
         * a specific element (this is invoked every page build).
         */
        public void resetPageStatus() {
            // A new table map per page means a table id seen on a new page is built again.
            // Clearing the last element means the page's first table gets a spacer only when it
            // starts below lastY.
            tables = new TreeMap<>();
            setLastDocxElement( null );
        }
    }

    /**
     * The c.i.j.jasper2word Visitor that build document DOC elements based on
     * layout modules contained in provided {@link J2WDocxPrintElementVisitorContext}.
     *
     */
    protected static class J2WDocxPrintElementVisitor implements PrintElementVisitor<J2WDocxPrintElementVisitorContext> {

        /**
         * Selector passed to getFullStyledText. It decides which style attributes appear in the
         * styled text that setRunFontStyle reads.
         */
        protected JRStyledTextAttributeSelector allSelector;
        protected JasperReportsContext jasperReportsContext;

        /**
         * Basic constructor.
         * @param allSelector styled text rendering style.
         * @param jasperReportsContext the jasper reports context used to read image data.
         */
        public J2WDocxPrintElementVisitor(JRStyledTextAttributeSelector allSelector, JasperReportsContext jasperReportsContext) {
            this.allSelector = allSelector;
            this.jasperReportsContext = jasperReportsContext;
        }

        /**
         * Paragraph found or created for an element, with its table cell (if any)
         * and its index into the document part (-1 for table cells).
         */
        protected static class FoundDocParagraph {
            /**
             * Paragraph where the element writes. For table cells it is the cell's first
             * paragraph.
             */
            private final CTP paragraph;
            private final CTTc cell;
            /**
             * Index of the paragraph in its part's paragraph list, or -1 for table cells and when
             * no paragraph was found. visit(JRPrintText) uses it as the place to insert blank
             * paragraphs.
             */
            private final int paragraphIndexInDoc;

            public FoundDocParagraph(CTTc cell, CTP paragraph, int paragraphIndexInDoc) {
                this.paragraph = paragraph;
                this.cell = cell;
                this.paragraphIndexInDoc = paragraphIndexInDoc;
            }

            public CTP getParagraph() {
                return paragraph;
            }

            public CTTc getCell() {
                return cell;
            }

            /**
             * True when the paragraph sits in a table cell. Text in cells is not padded with extra
             * spacing or blank paragraphs.
             */
            public boolean isTableCell() {
                return cell != null;
            }

            public int getParagraphIndexInDoc() {
                return paragraphIndexInDoc;
            }
        }

        /**
         * Find (or create) the paragraph where the element at the given position must be written.
         *
         * @param compPosition the element position in layout.
         * @param container the element box container, may be null.
         * @param context the exporter session context.
         * @param createParagraph true to create a new paragraph if none is found.
         * @return the found paragraph information.
         */
        protected FoundDocParagraph findParagraph(J2WGridPageLayout.ComponentPosition compPosition, JRBoxContainer container, J2WDocxPrintElementVisitorContext context, boolean createParagraph) {
            // Resolves parents first with createParagraph false, so an enclosing frame never
            // creates its own paragraph. The child takes the parent's paragraph and cell when it
            // is not itself in a table. The same container is passed to the parent lookup.
            CTP paragraph = null;
            XWPFDocument document = context.getDocument();

            FoundDocParagraph parent = null;
            if (compPosition.getParent() != null) {
                parent = findParagraph( compPosition.getParent(), container, context, false );
            }

            CTTc cell = null;

            if ( compPosition instanceof J2WGridPageLayout.ComponentPositionInTable) {
                J2WGridPageLayout.ComponentPositionInTable position = (J2WGridPageLayout.ComponentPositionInTable)compPosition;

                // Building or fetching the table here means any element in a table cell creates
                // that table on first use.
                TableDocInfo tableDocInfo = J2WDocxPoiHelper.buildTables( position, context );

                CTTbl xwpfTable = tableDocInfo.table;
                CTRow row = xwpfTable.getTrList().get(position.getRow());
                cell = row.getTcList().get(position.getCol());
                // The cell's first paragraph is reused, and one is added only when the cell has
                // none.
                if ( cell.getPList().isEmpty() ) {
                    paragraph = cell.addNewP();
                } else {
                    paragraph = cell.getPArray(0);
                }

                CTTcPr tcPr = cell.getTcPr();
                if (tcPr == null) {
                    tcPr = cell.addNewTcPr();
                }

                // Every visited cell gets CLEAR shading with automatic fill and vertical centre
                // alignment, whatever the element's own settings.
                CTShd ctShd = tcPr.getShd();
                if (ctShd == null) {
                    ctShd = tcPr.addNewShd();
                }
                ctShd.setFill( COLOR_AUTO );
                ctShd.setVal( STShd.CLEAR );

                CTVerticalJc ctVerticalJc = tcPr.getVAlign();
                if (ctVerticalJc == null) {
                    ctVerticalJc = tcPr.addNewVAlign();
                }
                ctVerticalJc.setVal( STVerticalJc.CENTER );

                // Cell borders and cell padding come only from the element's box. Without a
                // container the cell keeps the borders from earlier visits.
                if ( container != null ) {
                    setTableCellBorders( position, xwpfTable, cell, container );

                    JRLineBox lineBox = container.getLineBox();
                    if ( lineBox != null ) {
                        // build white space around text of table
                        CTTcMar ctTcMar = tcPr.getTcMar();
                        if ( ctTcMar == null ) {
                            ctTcMar = tcPr.addNewTcMar();
                        }

                        // Each padding side becomes a DXA cell margin in converted units. A side
                        // without padding passes null for that side.
                        CTTblWidth b = CTTblWidth.Factory.newInstance();
                        CTTblWidth t = CTTblWidth.Factory.newInstance();
                        CTTblWidth l = CTTblWidth.Factory.newInstance();
                        CTTblWidth r = CTTblWidth.Factory.newInstance();

                        b.setType(STTblWidth.DXA);
                        t.setType(STTblWidth.DXA);
                        l.setType(STTblWidth.DXA);
                        r.setType(STTblWidth.DXA);

                        if ( lineBox.getBottomPadding() != null ) {
                            b.setW( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, lineBox.getBottomPadding() ));
                        } else {
                            b = null;
                        }

                        if ( lineBox.getTopPadding() != null ) {
                            t.setW( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, lineBox.getTopPadding() ));
                        } else {
                            t = null;
                        }

                        if ( lineBox.getLeftPadding() != null ) {
                            l.setW( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, lineBox.getLeftPadding() ));
                        } else {
                            l = null;
                        }

                        if ( lineBox.getRightPadding() != null ) {
                            r.setW( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, lineBox.getRightPadding() ));
                        } else {
                            r = null;
                        }

                        ctTcMar.setBottom(b);
                        ctTcMar.setTop(t);
                        ctTcMar.setLeft(l);
                        ctTcMar.setRight(r);
                    }
                }
            }

            // An element that is not in a table and has a found parent writes into the parent's
            // paragraph and cell.
            if (paragraph == null && parent != null) {
                paragraph = parent.getParagraph();
            }
            if (cell == null && parent != null) {
                cell = parent.getCell();
            }

            // A new paragraph goes at the end of the element's document part. Header and footer
            // elements depend on the containers set up by buildHeaderFooter.
            if ( paragraph == null && createParagraph ) {
                if ( compPosition.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.HEADER ) {
                    paragraph = context.headerContent.addNewP();
                } else if ( compPosition.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.FOOTER ) {
                    paragraph = context.footerContent.addNewP();
                } else {
                    paragraph = document.createParagraph().getCTP();
                }
            }

            if (paragraph != null) {
                // apply lineBox outside parent component
                if ( container != null && cell == null ) {
                    setParagraphBorders( paragraph, container );
                }

                // add base element configuration to the paragraph
                CTPPr pPr = paragraph.getPPr();
                if (pPr == null) {
                    pPr = paragraph.addNewPPr();
                }

                CTParaRPr rPr = pPr.getRPr();
                if (rPr == null) {
                    rPr = pPr.addNewRPr();
                }

                if ( container != null && container.getStyle() != null ) {
                    // apply element style to paragraph
                    CTString pStyle = pPr.getPStyle();
                    if (pStyle == null) {
                        pStyle = pPr.addNewPStyle();
                    }
                    // The paragraph style is the document name registered for the element's report
                    // style, which can carry a numeric suffix.
                    pStyle.setVal( context.remapStylesNameByJrStyle.get( container.getStyle().getName() ) );
                }

                // this must be done only for elements outside tables
                if ( cell == null ) {
                    // The paragraph width given to setParagraphMargins drops the left and right
                    // padding while x stays unchanged. x=100, width=200 and 5 points of padding
                    // per side give x=100 and width 190.
                    int leftPadding = 0;
                    int rightPadding = 0;
                    if ( container != null && container.getLineBox() != null ) {
                        JRLineBox lineBox = container.getLineBox();
                        if (lineBox.getLeftPadding() != null) {
                            leftPadding = lineBox.getLeftPadding();
                        }
                        if (lineBox.getRightPadding() != null) {
                            rightPadding = lineBox.getRightPadding();
                        }
                    }
                    setParagraphMargins( paragraph, compPosition.getX(), compPosition.getWidth() - rightPadding - leftPadding, context );
                }
            }

            // Outside tables, the paragraph is taken to be the last one in its part. The body uses
            // the document's paragraph list, and header and footer use their own paragraph counts.
            int pIndex = -1;
            if ( paragraph != null && cell == null ) {
                if ( compPosition.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.HEADER ) {
                    pIndex = context.headerContent.sizeOfPArray() - 1;
                } else if ( compPosition.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.FOOTER ) {
                    pIndex = context.footerContent.sizeOfPArray() - 1;
                } else {
                    pIndex = document.getParagraphs().size() - 1;
                }
            }

            return new FoundDocParagraph( cell, paragraph, pIndex );
        }

        /**
         * Write the text element into a paragraph (in a table cell or directly in the document part),
         * splitting new lines into new paragraphs and adding spacing or blank paragraphs to fill
         * the element height and the gap from the previous element.
         *
         * @param textElement the text print element.
         * @param context the export session context.
         */
        @Override
        public void visit(JRPrintText textElement, J2WDocxPrintElementVisitorContext context) {
            // Writes the text element and then, outside tables, pads it vertically to match the
            // layout. Padding uses spacing or blank paragraphs for the element's own height and
            // for the gap above it.
            J2WGridPageLayout.ComponentPosition compPosition = context.getLayout().getElementPosition(textElement);
            FoundDocParagraph foundDocParagraph = findParagraph( compPosition, textElement, context, true );
            CTP paragraph = foundDocParagraph.getParagraph();

            // Counts paragraphs added for line breaks, so blank paragraphs for the element's
            // height can be inserted after all of them.
            int pCount = 0;

            // These flags record whether the paragraph properties, indent and spacing hold
            // anything. Empty elements are removed afterwards; a pPr that already existed counts
            // as set.
            boolean setInd = false;
            boolean setPPr = false;

            // ---------------------------------------------------------------------
            //     Paragraph Properties
            // ---------------------------------------------------------------------
            CTPPr pPr = paragraph.getPPr();
            if ( pPr == null ) {
                pPr = paragraph.addNewPPr();
            } else {
                setPPr = true;
            }

            CTInd ind = pPr.getInd();
            if ( ind == null ) {
                ind = pPr.addNewInd();
            } else {
                setInd = true;
            }

            // useOverriding is true here: the element's own paragraph values win over inherited
            // ones, and spacing that already existed is kept.
            boolean spacing = buildParagraphSpacing( textElement.getParagraph(), pPr.getSpacing(), pPr, true );

            if ( textElement.getOwnHorizontalAlignmentValue() != null ) {
                CTJc jc = pPr.getJc();
                if ( jc == null ) {
                    jc = pPr.addNewJc();
                }
                // Horizontal alignment maps as in updateStyle. An unmapped value writes nothing
                // but still marks the properties as set.
                switch ( textElement.getOwnHorizontalAlignmentValue() ) {
                    case LEFT:
                        jc.setVal(STJc.LEFT);
                        break;
                    case CENTER:
                        jc.setVal(STJc.CENTER);
                        break;
                    case RIGHT:
                        jc.setVal(STJc.RIGHT);
                        break;
                    case JUSTIFIED:
                        jc.setVal(STJc.BOTH );
                        break;
                    default:
                }
                setPPr = true;
            }

            if ( textElement.getOwnVerticalAlignmentValue() != null ) {
                CTTextAlignment alignment = pPr.getTextAlignment();
                if ( alignment == null ) {
                    alignment = pPr.addNewTextAlignment();
                }
                // Vertical alignment maps to text alignment. JUSTIFIED becomes AUTO here, unlike
                // BASELINE in updateStyle.
                switch ( textElement.getOwnVerticalAlignmentValue() ) {
                    case TOP:
                        alignment.setVal(STTextAlignment.TOP);
                        break;
                    case MIDDLE:
                        alignment.setVal(STTextAlignment.CENTER );
                        break;
                    case BOTTOM:
                        alignment.setVal(STTextAlignment.BOTTOM);
                        break;
                    case JUSTIFIED:
                        alignment.setVal(STTextAlignment.AUTO);
                        break;
                    default:
                }
                setPPr = true;
            }

            JRParagraph jrParagraph = textElement.getParagraph();
            // Only the element's own indents are written; each one that is set marks the indent as
            // used.
            if ( jrParagraph.getOwnFirstLineIndent() != null ) {
                ind.setFirstLine( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, jrParagraph.getOwnFirstLineIndent() ) );
                setInd = true;
            }

            if ( jrParagraph.getOwnLeftIndent() != null ) {
                ind.setLeft( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, jrParagraph.getOwnLeftIndent() ) );
                setInd = true;
            }

            if ( jrParagraph.getOwnRightIndent() != null ) {
                ind.setRight( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.th20_POINTS, jrParagraph.getOwnRightIndent() ) );
                setInd = true;
            }

            // An own backcolor becomes paragraph shading with a CLEAR pattern and the colour as
            // fill.
            if ( textElement.getOwnBackcolor() != null ) {
                CTShd shd = pPr.getShd();
                if ( shd == null ) {
                    shd = pPr.addNewShd();
                    pPr.setShd(shd);
                }
                shd.setFill( colorToStringFormat( textElement.getOwnBackcolor() ) );
                shd.setVal(STShd.CLEAR);
                setPPr = true;
            }

            // Empty property elements are removed so the paragraph keeps only what was set: all of
            // pPr when nothing is set, otherwise only the unused indent or spacing.
            if ( !setPPr & !setInd & !spacing ) {
                paragraph.unsetPPr();
            }

            if (!setInd) {
                pPr.unsetInd();
            }

            if (!spacing) {
                pPr.unsetSpacing();
            }

            // ---------------------------------------------------------------------
            //     Write text
            // ---------------------------------------------------------------------

            boolean lastNewLine = false;

            // The text is walked run by run over its attribute runs, with one document run per
            // attribute run styled by setRunFontStyle.
            JRStyledText styledText =  textElement.getFullStyledText(allSelector);
            String fullText = styledText.getText();
            AttributedCharacterIterator iterator = styledText.getAttributedString().getIterator();
            int runLimit = 0;

            XWPFDocument document = context.getDocument();

            CTR docRun;
            // Stops at the end of the text. The iterator is moved to each run's limit at the end
            // of the loop body, so getIndex gives the next run's start.
            while (runLimit < styledText.length() && (runLimit = iterator.getRunLimit()) <= styledText.length()) {
                docRun = paragraph.addNewR();
                setRunFontStyle( docRun, textElement, iterator.getAttributes(), context );

                String value = fullText.substring(iterator.getIndex(), runLimit);

                // Newlines are returned as tokens so each one can start a new paragraph.
                StringTokenizer tkzer = new StringTokenizer(value, "\n", true);
                while( tkzer.hasMoreTokens() ) {
                    String token = tkzer.nextToken();
                    boolean isNewLine = "\n".equals(token);

                    // A newline that ends a run's text only marks lastNewLine; the next token, in
                    // the following run, opens the paragraph. "a\nb" in one run writes "a", opens
                    // a paragraph on "\n", and writes "b" there. A trailing "\n" at the end of the
                    // text opens nothing.
                    if ( lastNewLine || isNewLine ) {
                        if ( !tkzer.hasMoreTokens() && !lastNewLine ) {
                            lastNewLine = true;
                        } else {
                            pCount++;

                            CTP newParagraph;

                            // Continuation paragraphs stay in the same cell, or in the element's
                            // document part.
                            if ( foundDocParagraph.isTableCell() ) {
                                newParagraph = foundDocParagraph.getCell().addNewP();
                            } else {
                                if (compPosition.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.HEADER) {
                                    newParagraph = context.headerContent.addNewP();
                                } else if (compPosition.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.FOOTER) {
                                    newParagraph = context.footerContent.addNewP();
                                } else {
                                    newParagraph = document.createParagraph().getCTP();
                                }
                            }

                            // Each new paragraph copies the current paragraph's properties. After
                            // spacing is cleared on the old paragraph and before spacing on the
                            // new one, so the element's spacing appears once around the whole
                            // block and not between its lines.
                            CTPPr newPPr = cloneParagraphProperties( pPr, newParagraph );
                            if ( pPr.getSpacing() != null ) {
                                pPr.getSpacing().setAfter( BigInteger.ZERO);
                            }
                            if ( newPPr.getSpacing() != null ) {
                                newPPr.getSpacing().setBefore(BigInteger.ZERO);
                            }

                            paragraph = newParagraph;
                            docRun = paragraph.addNewR();
                            setRunFontStyle( docRun, textElement, iterator.getAttributes(), context );
                            lastNewLine = false;
                        }
                    }

                    // Newline tokens write no text. Other tokens become text in the current run
                    // with spaces preserved.
                    if (!isNewLine) {
                        CTText text = docRun.addNewT();
                        text.setStringValue(token);
                        text.setSpace( SpaceAttribute.Space.PRESERVE );
                    }
                }
                iterator.setIndex(runLimit);
            }

            // Vertical padding applies only outside tables, where paragraphs must take the
            // layout's vertical room themselves.
            if ( !foundDocParagraph.isTableCell() ) {
                // calc element real height
                float textHeight = textElement.getTextHeight();
                // realHeight adds spacing before and after, top and bottom padding, and the
                // measured text height, truncated to int on the last step. Before 4, after 2,
                // paddings 3 and 3, and text height 14.6 give 26.
                int realHeight = 0;
                int topMargin = 0;

                if ( jrParagraph.getSpacingAfter() != null ) {
                    realHeight += jrParagraph.getSpacingAfter();
                }
                if ( jrParagraph.getSpacingBefore() != null ) {
                    realHeight += jrParagraph.getSpacingBefore();
                    topMargin = jrParagraph.getSpacingBefore();
                }

                JRLineBox lineBox = textElement.getLineBox();
                if ( lineBox != null ) {
                    if ( lineBox.getBottomPadding() != null ) {
                        realHeight += lineBox.getBottomPadding();
                    }
                    if ( lineBox.getTopPadding() != null ) {
                        realHeight += lineBox.getTopPadding();
                    }
                }

                realHeight += textHeight;

                // Try to find default style
                CTStyle style = findStyle( "Normal", context, true ); // try to find the most common style for this document
                int defaultFontSize = 12;
                String defaultFontName = "Times New Roman";

                if ( style != null && style.getPPr() != null && style.getPPr().getRPr() != null) {
                    CTParaRPr defaultRPr = style.getPPr().getRPr();
                    if ( defaultRPr.getRFonts() != null && defaultRPr.getRFonts().getAscii() != null ) {
                        defaultFontName = defaultRPr.getRFonts().getAscii();
                    }
                    if (defaultRPr.getSz() != null && defaultRPr.getSz().getVal() != null) {
                        defaultFontSize = (int)EConvertMisure.HALF_POINTS.convertInto(EConvertMisure.POINTS, defaultRPr.getSz().getVal().doubleValue());
                    }
                }

                Font newLineFont = new Font(defaultFontName, Font.PLAIN, defaultFontSize);
                // The line height of that font measures how many whole blank lines fit in a gap.
                LineMetrics lineMetrics = newLineFont.getLineMetrics("\n", new FontRenderContext(null, false, true));

                // must calc space to be added
                if ( realHeight < compPosition.getHeight() ) {

                    int newLines;

                    // evaluate the extra gap
                    int gap = compPosition.getHeight() - realHeight;
                    // In EDITABLE spacing mode the gap is filled with whole blank lines of the
                    // default font, and the rest goes into spacing. Other modes use spacing only.
                    // A 34-point gap with a 14-point line height gives 2 lines and 34 - 24 = 10
                    // points left at 12-point size.
                    if ( context.getConfiguration().getSpacingPolicy() == J2WReportConfiguration.ESpacingPolicy.EDITABLE ) {
                        newLines = (int)(gap / lineMetrics.getHeight());
                    } else {
                        newLines = 0;
                    }
                    // Each blank line is counted as defaultFontSize points, matching the exact
                    // line height createBeforeNewLinesParagraphs gives blank paragraphs.
                    gap -= newLines * defaultFontSize;

                    // apply gap settings to main paragraph & first added paragraph (if exists)
                    if (gap > defaultFontSize) {
                        CTSpacing spacingLast = paragraph.getPPr().getSpacing();
                        if (spacingLast == null) {
                            spacingLast = paragraph.getPPr().addNewSpacing();
                        }

                        CTSpacing spacingFirst = foundDocParagraph.getParagraph().getPPr().getSpacing();
                        if (spacingFirst == null) {
                            spacingFirst = foundDocParagraph.getParagraph().getPPr().addNewSpacing();
                        }

                        BigInteger bigGap = EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, gap);

                        // The remainder goes after the last paragraph for TOP and before the first
                        // for BOTTOM. MIDDLE and JUSTIFIED split it in half, and an unset
                        // alignment is treated as JUSTIFIED. A converted 40 under MIDDLE adds 20
                        // before and 20 after.
                        VerticalAlignEnum alignmentValue = textElement.getVerticalAlignmentValue();
                        if ( alignmentValue == null ) {
                            alignmentValue = VerticalAlignEnum.JUSTIFIED;
                        }

                        switch ( alignmentValue ) {
                            case TOP:
                                spacingLast.setAfter( spacingLast.getAfter() != null ? spacingLast.getAfter().add( bigGap ) : bigGap );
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
                        }
                    }

                    // Height blank lines are inserted just after the element's last paragraph, at
                    // first index + pCount + 1. This happens before the gap lines above, so the
                    // first paragraph's index still holds for that second insert.
                    createBeforeNewLinesParagraphs( context, newLines, defaultFontSize, defaultFontName, foundDocParagraph.getParagraphIndexInDoc() + pCount + 1, compPosition.getDocumentPart() );
                }

                // The gap between the previous content in this part and the element's top is
                // filled the same way. Lines go above the first paragraph, and any positive
                // remainder, plus the element's spacing before, is added to its before spacing.
                if (context.getLastY( compPosition.getDocumentPart() ) < compPosition.getY()) {
                    int newLines;

                    int gap = compPosition.getY() - context.getLastY( compPosition.getDocumentPart() );
                    if (context.getConfiguration().getSpacingPolicy() == J2WReportConfiguration.ESpacingPolicy.EDITABLE) {
                        newLines = (int)(gap / lineMetrics.getHeight());
                    } else {
                        newLines = 0;
                    }
                    gap -= newLines * defaultFontSize;

                    if (gap > 0) {
                        // apply to first added
                        CTSpacing spacingFirst = foundDocParagraph.getParagraph().getPPr().getSpacing();
                        if (spacingFirst == null) {
                            spacingFirst = foundDocParagraph.getParagraph().getPPr().addNewSpacing();
                        }

                        // For lastY 100, y 130, non-editable mode and spacing before 4, the first
                        // paragraph's before grows by a converted 34 points.
                        BigInteger bigGap = EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, gap + topMargin);
                        spacingFirst.setBefore(spacingFirst.getBefore() != null ? spacingFirst.getBefore().add(bigGap) : bigGap);
                    }

                    createBeforeNewLinesParagraphs( context, newLines, defaultFontSize, defaultFontName, foundDocParagraph.getParagraphIndexInDoc(), compPosition.getDocumentPart() );
                }

                // lastY moves to the element's layout bottom, and the last element kind is set to
                // text, which stops the next table from getting a spacer for that reason.
                context.setLastY( compPosition.getDocumentPart(), compPosition.getY() + compPosition.getHeight() );
                context.setLastDocxElement( J2WAbstractPrintElementVisitorContext.LastDocxElement.TEXT_PARAGRAPH );
            }
        }

        /**
         * Inserts newLines blank paragraphs, each at startIndex, so they stack up before the
         * paragraph previously at that index. Zero lines does nothing.
         */
        protected void createBeforeNewLinesParagraphs( J2WDocxPrintElementVisitorContext context, int newLines, int defaultFontSize, String defaultFontName, int startIndex, J2WAbstractPrintElementVisitorContext.DocxDocumentPart part ) {
            // insert blank paragraphs
            for (int i = 0; i < newLines; i++) {
                // create new blank paragraph
                CTP newLineP;
                switch ( part ) {
                    case HEADER:
                        newLineP = context.headerContent.insertNewP(startIndex);
                        break;
                    case FOOTER:
                        newLineP = context.footerContent.insertNewP(startIndex);
                        break;
                    default:
                        XWPFDocument document = context.getDocument();
                        // In the body a paragraph is inserted before the one at startIndex, or
                        // appended when the index is past the end.
                        if (startIndex < document.getParagraphs().size()) {
                            XWPFParagraph paragraphAt = document.getParagraphs().get(startIndex);
                            newLineP = document.insertNewParagraph(paragraphAt.getCTP().newCursor()).getCTP();
                        } else {
                            newLineP = document.createParagraph().getCTP();
                        }
                }

                // apply font settings
                CTPPr pPr = newLineP.addNewPPr();
                pPr.addNewRPr();
                CTHpsMeasure hpsMeasure = pPr.getRPr().addNewSz();
                hpsMeasure.setVal( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.HALF_POINTS, defaultFontSize));
                pPr.getRPr().addNewRFonts();
                pPr.getRPr().getRFonts().setAscii(defaultFontName);

                // explicit spacing of the blank paragraph
                CTSpacing spacing = pPr.addNewSpacing();
                spacing.setAfter(BigInteger.ZERO);
                spacing.setBefore(BigInteger.ZERO);
                spacing.setBeforeLines(BigInteger.ZERO);
                spacing.setLine(EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, defaultFontSize));
                spacing.setLineRule(STLineSpacingRule.EXACT);

                // Blank paragraphs reuse the indents of the last paragraph given margins, so
                // borders and shading keep the same width.
                setParagraphMargins( newLineP, context.getLastParagraphX(), context.getLastParagraphWidth(), context );

                // add run
                CTR newLineR = newLineP.addNewR();
                newLineR.addNewRPr();
                CTText text = newLineR.addNewT();
                text.setSpace(SpaceAttribute.Space.PRESERVE);
                text.setStringValue("");
            }
        }

        /**
         * Copy all known and usefull {@link CTPPr} configuration from the original
         * provided one to the desired paragraph as its pPr propeties definition.
         *
         * @param pPr the source pPr definition.
         * @param paragraphDest the destination paragraph.
         * @return The object paragraph properties definition (here created or the already existing in destination paragraph)
         */
        protected CTPPr cloneParagraphProperties( CTPPr pPr, CTP paragraphDest ) {
            // The listed paragraph properties are copied onto the destination pPr, which is
            // created if missing. The caller then adjusts before and after spacing on source and
            // copy separately.
            CTSpacing spacing = pPr.getSpacing();

            CTPPr newPPr = paragraphDest.getPPr();
            if (newPPr == null) {
                newPPr = paragraphDest.addNewPPr();
            }

            if ( pPr.getInd() != null ) {
                newPPr.setInd(pPr.getInd());
            }
            if ( pPr.getJc() != null ) {
                newPPr.setJc(pPr.getJc());
            }
            if ( pPr.getPBdr() != null ) {
                newPPr.setPBdr(pPr.getPBdr());
            }
            if ( pPr.getPStyle() != null ) {
                newPPr.setPStyle(pPr.getPStyle());
            }
            if ( pPr.getRPr() != null ) {
                newPPr.setRPr(pPr.getRPr());
            }
            if ( pPr.getShd() != null ) {
                newPPr.setShd(pPr.getShd());
            }
            if ( spacing != null ) {
                CTSpacing newSpacing = newPPr.getSpacing();
                if ( newSpacing == null ) {
                    newSpacing = newPPr.addNewSpacing();
                }

                // Only the attributes set on the source are copied.
                newSpacing.set(spacing);
            }
            if ( pPr.getTextAlignment() != null ) {
                newPPr.setTextAlignment(pPr.getTextAlignment());
            }
            if ( pPr.getTextDirection() != null ) {
                newPPr.setTextDirection(pPr.getTextDirection());
            }

            return newPPr;
        }

        /**
         * Apply a style or the JR provided model to the document run provided.
         *
         * @param docRun the doc run to which apply the style.
         * @param textElement the text print element with custom style settings to be replicated into the doc run.
         * @param attributes Attributed character iterator attributes.
         * @param context session context
         */
        protected void setRunFontStyle( CTR docRun, JRPrintText textElement, Map<AttributedCharacterIterator.Attribute, Object> attributes, J2WDocxPrintElementVisitorContext context) {
            // Writes the element's own font properties first. It then adds styled-text attributes
            // only when they differ from what the run and its style already define, adds the
            // locale, and removes rPr if nothing was written.
            String styleName = textElement.getStyle() != null ? textElement.getStyle().getName() : null;
            boolean setRPr = false;

            CTRPr ctrPr = docRun.getRPr();
            if (ctrPr == null) {
                ctrPr = docRun.addNewRPr();
            }

            if ( textElement.isOwnBold() != null ) {
                CTOnOff value = ctrPr.getB();
                if (value == null) {
                    value = ctrPr.addNewB();
                }
                // Own bold, colour, font name, size, italic and strike-through each mark rPr as
                // used when set.
                value.setVal( textElement.isOwnBold() ? STOnOff.TRUE : STOnOff.FALSE );
                setRPr = true;
            }

            if ( textElement.getOwnForecolor() != null ) {
                CTColor color = ctrPr.getColor();
                if (color == null) {
                    color = ctrPr.addNewColor();
                }
                color.setVal( colorToStringFormat( textElement.getOwnForecolor() ) );
                setRPr = true;
            }

            if ( textElement.getOwnFontName() != null ) {
                CTFonts rFonts = ctrPr.getRFonts();
                if (rFonts == null) {
                    rFonts = ctrPr.addNewRFonts();
                }
                rFonts.setAscii( textElement.getOwnFontName() );
                rFonts.setHAnsi( textElement.getOwnFontName() );
                setRPr = true;
            }

            if ( textElement.getOwnFontsize() != null ) {
                CTHpsMeasure sz = ctrPr.getSz();
                if (sz == null) {
                    sz = ctrPr.addNewSz();
                }
                sz.setVal( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.HALF_POINTS, textElement.getOwnFontsize() ));
                setRPr = true;
            }

            if ( textElement.isOwnItalic() != null ) {
                CTOnOff i = ctrPr.getI();
                if (i == null) {
                    i = ctrPr.addNewI();
                }
                i.setVal( textElement.isOwnItalic() ? STOnOff.TRUE : STOnOff.FALSE );
                setRPr = true;
            }

            if ( textElement.isOwnStrikeThrough() != null ) {
                CTOnOff strike = ctrPr.getStrike();
                if (strike == null) {
                    strike = ctrPr.addNewStrike();
                }
                strike.setVal( textElement.isOwnStrikeThrough() ? STOnOff.TRUE : STOnOff.FALSE );
                setRPr = true;
            }

            if ( textElement.isOwnUnderline() != null ) {
                if ( textElement.isOwnUnderline() ) {
                    CTUnderline value = ctrPr.getU();
                    if (value == null) {
                        value = ctrPr.addNewU();
                    }

                    // An own underline takes its line style and own line colour from the element
                    // style's line pen when it has one; otherwise it is single.
                    if (textElement.getStyle() != null && textElement.getStyle().getLinePen() != null && textElement.getStyle().getLinePen().getLineStyleValue() != null ) {
                        switch ( textElement.getStyle().getLinePen().getLineStyleValue() ) {
                            case SOLID: {
                                value.setVal( STUnderline.SINGLE );
                                break;
                            }
                            case DASHED: {
                                value.setVal( STUnderline.DASH );
                                break;
                            }
                            case DOTTED: {
                                value.setVal( STUnderline.DOTTED );
                                break;
                            }
                            case DOUBLE: {
                                value.setVal( STUnderline.DOUBLE );
                                break;
                            }
                            default: {
                                value.setVal( STUnderline.SINGLE );
                                break;
                            }
                        }
                        if (textElement.getStyle().getLinePen().getOwnLineColor() != null) {
                            value.setColor( colorToStringFormat( textElement.getStyle().getLinePen().getOwnLineColor() ) );
                        }
                    } else {
                        value.setVal( STUnderline.SINGLE );
                    }
                    setRPr = true;
                }
            }


            // Read after the own properties are written, so values just set count as already
            // defined. An equal styled-text attribute is then skipped.
            Map<AttributedCharacterIterator.Attribute, Object> docRunAttributes = buildDocRunAttributes( docRun, styleName, context );
            if ( attributes != null ) {
                String fontFamily = readAttribute( attributes, docRunAttributes, TextAttribute.FAMILY );
                if ( fontFamily != null ) {
                    CTFonts rFonts = ctrPr.getRFonts();
                    if (rFonts == null) {
                        rFonts = ctrPr.addNewRFonts();
                    }
                    rFonts.setAscii( fontFamily );
                    rFonts.setHAnsi( fontFamily );
                    setRPr = true;
                }

                Number weight = readAttribute( attributes, docRunAttributes, TextAttribute.WEIGHT );
                if (weight != null) {
                    CTOnOff value = ctrPr.getB();
                    if (value == null) {
                        value = ctrPr.addNewB();
                    }
                    // Bold is on when the weight is at least WEIGHT_BOLD. WEIGHT_SEMIBOLD stays
                    // off; WEIGHT_EXTRABOLD turns it on.
                    value.setVal( weight.floatValue() >= TextAttribute.WEIGHT_BOLD ? STOnOff.TRUE : STOnOff.FALSE);
                    setRPr = true;
                }

                Paint color = readAttribute( attributes, docRunAttributes, TextAttribute.FOREGROUND );
                if ( color instanceof Color ) {
                    CTColor color2 = ctrPr.getColor();
                    if ( color2 == null ) {
                        color2 = ctrPr.addNewColor();
                    }
                    color2.setVal( colorToStringFormat( (Color)color ) );
                    setRPr = true;
                }

                Number size = readAttribute( attributes, docRunAttributes, TextAttribute.SIZE );
                if (size != null) {
                    CTHpsMeasure sz = ctrPr.getSz();
                    if (sz == null) {
                        sz = ctrPr.addNewSz();
                    }
                    // Size in points is converted into HALF_POINTS units.
                    sz.setVal( EConvertMisure.POINTS.convertIntoBigInteger( EConvertMisure.HALF_POINTS, size.doubleValue()) );
                    setRPr = true;
                }

                Number posture = readAttribute( attributes, docRunAttributes, TextAttribute.POSTURE );
                if ( posture != null ) {
                    CTOnOff i = ctrPr.getI();
                    if (i == null) {
                        i = ctrPr.addNewI();
                    }
                    // Italic is on when the posture is at least POSTURE_OBLIQUE.
                    i.setVal( posture.floatValue() >= TextAttribute.POSTURE_OBLIQUE ? STOnOff.TRUE : STOnOff.FALSE );
                    setRPr = true;
                }

                Boolean strikeThrough = readAttribute( attributes, docRunAttributes, TextAttribute.STRIKETHROUGH );
                if ( strikeThrough != null ) {
                    CTOnOff strike = ctrPr.getStrike();
                    if (strike == null) {
                        strike = ctrPr.addNewStrike();
                    }
                    strike.setVal( strikeThrough ? STOnOff.TRUE : STOnOff.FALSE );
                    setRPr = true;
                }

                Integer underline = readAttribute( attributes, docRunAttributes, TextAttribute.UNDERLINE );
                if (underline != null) {
                    CTUnderline value = ctrPr.getU();
                    if (value == null) {
                        value = ctrPr.addNewU();
                    }

                    // Java underline styles map to Word underline types, and an unknown value
                    // becomes SINGLE.
                    if ( underline.equals( TextAttribute.UNDERLINE_ON ) ) {
                        value.setVal( STUnderline.SINGLE );
                    } else if ( underline.equals( TextAttribute.UNDERLINE_LOW_ONE_PIXEL ) ) {
                        value.setVal( STUnderline.THICK );
                    } else if ( underline.equals( TextAttribute.UNDERLINE_LOW_TWO_PIXEL ) ) {
                        value.setVal( STUnderline.DOUBLE );
                    } else if ( underline.equals( TextAttribute.UNDERLINE_LOW_DOTTED ) ) {
                        value.setVal( STUnderline.DOTTED_HEAVY );
                    } else if ( underline.equals( TextAttribute.UNDERLINE_LOW_GRAY ) ) {
                        value.setVal( STUnderline.DOTTED );
                    } else if ( underline.equals( TextAttribute.UNDERLINE_LOW_DASHED ) ) {
                        value.setVal( STUnderline.DASH );
                    } else {
                        value.setVal( STUnderline.SINGLE );
                    }
                    setRPr = true;
                }

                Paint background = readAttribute( attributes, docRunAttributes, TextAttribute.BACKGROUND );
                // A background colour becomes run shading with a CLEAR pattern.
                if (background instanceof Color) {
                    CTShd shd = ctrPr.getShd();
                    if (shd == null) {
                        shd = ctrPr.addNewShd();
                    }

                    shd.setFill( colorToStringFormat( (Color)background ) );
                    shd.setVal(STShd.CLEAR);
                    setRPr = true;
                }
            }

            // The text locale is written as a language tag on the run.
            Locale locale = JRStyledTextAttributeSelector.getTextLocale(textElement);
            if (locale != null) {
                CTLanguage language = ctrPr.getLang();
                if (language == null) {
                    language = ctrPr.addNewLang();
                }
                language.setVal( locale.toLanguageTag() );
                ctrPr.setLang(language);
                setRPr = true;
            }

            if ( !setRPr ) {
                docRun.unsetRPr();
            }
        }

        /**
         * Utility method that evaluate check status (false or true) and return true
         * if flag contain one of value that "true" occur in docx format.
         *
         * @param flag the flag to be tested.
         * @return true if the test is passed (false in all other cases).
         */
        private boolean checkForDocFlag(STOnOff flag) {
            // Treats TRUE, ON and X_1 as on; null and every other value are off.
            return (flag != null && (flag.enumValue() == STOnOff.TRUE || flag.enumValue() == STOnOff.ON || flag.enumValue() == STOnOff.X_1));
        }

        /**
         * From docx rpr or rpr definition into a similar JasperReports Attributed character iterator information
         * that can be used with custom text print jasper model.
         *
         *
         * @param docRun the doc run.
         * @param styleName the name of style used by doc run (extracted before to avoid time consuming).
         * @param context the invoking session context.
         * @return a map of attributes (elaborated from style and rpr definitions)
         * @see AttributedCharacterIterator
         */
        protected Map<AttributedCharacterIterator.Attribute, Object> buildDocRunAttributes( CTR docRun, String styleName, J2WDocxPrintElementVisitorContext context ) {

            // Builds what the run and its style already define, as text attributes. For each
            // attribute the run's rPr wins over the style's, and background also falls back to the
            // style's paragraph shading.
            Map<AttributedCharacterIterator.Attribute, Object> res = new HashMap<>();

            // The style is looked up by the element's report style name with safe set, so an
            // unreadable styles part yields no style attributes.
            CTStyle ctStyle = findStyle( styleName, context, true );
            CTPPr stylePPr = null;
            CTRPr styleRPr = null;
            CTRPr rPr = docRun.getRPr();

            if ( ctStyle != null ) {
                stylePPr = ctStyle.getPPr();
                styleRPr = ctStyle.getRPr();
            }

            if (rPr != null && rPr.getRFonts() != null) {
                res.put(TextAttribute.FAMILY, rPr.getRFonts().getAscii());
            } else if (styleRPr != null && styleRPr.getRFonts() != null && styleRPr.getRFonts().getAscii() != null) {
                res.put(TextAttribute.FAMILY, styleRPr.getRFonts().getAscii());
            }

            if (rPr != null && rPr.getB() != null) {
                res.put(TextAttribute.WEIGHT, checkForDocFlag( rPr.getB().xgetVal() ) ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
            } else if (styleRPr != null && styleRPr.getB() != null) {
                res.put(TextAttribute.WEIGHT, checkForDocFlag( styleRPr.getB().xgetVal() ) ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
            }

            if (rPr != null && rPr.getColor() != null) {
                res.put(TextAttribute.FOREGROUND, stringToColorParse( rPr.getColor().getVal() ));
            } else if (styleRPr != null && styleRPr.getColor() != null) {
                res.put(TextAttribute.FOREGROUND, stringToColorParse( styleRPr.getColor().getVal() ));
            }

            if (rPr != null && rPr.getSz() != null) {
                res.put(TextAttribute.SIZE, EConvertMisure.HALF_POINTS.convertInto( EConvertMisure.POINTS, rPr.getSz().getVal().doubleValue() ));
            } else if (styleRPr != null && styleRPr.getSz() != null) {
                res.put(TextAttribute.SIZE, EConvertMisure.HALF_POINTS.convertInto( EConvertMisure.POINTS, styleRPr.getSz().getVal().doubleValue() ));
            }

            if (rPr != null && rPr.getI() != null) {
                res.put(TextAttribute.POSTURE, checkForDocFlag( rPr.getI().xgetVal() ) ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
            } else if (styleRPr != null && styleRPr.getI() != null) {
                res.put(TextAttribute.POSTURE, checkForDocFlag( styleRPr.getI().xgetVal() ) ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
            }

            if (rPr != null && rPr.getStrike() != null) {
                res.put(TextAttribute.STRIKETHROUGH, checkForDocFlag( rPr.getStrike().xgetVal() ));
            } else if (styleRPr != null && styleRPr.getStrike() != null) {
                res.put(TextAttribute.STRIKETHROUGH, checkForDocFlag( styleRPr.getStrike().xgetVal() ));
            }

            CTUnderline ctUnderline = null;
            if (rPr != null && rPr.getU() != null) {
                ctUnderline = rPr.getU();
            } else if (styleRPr != null && styleRPr.getU() != null) {
                ctUnderline = styleRPr.getU();
            }
            if (ctUnderline != null) {
                STUnderline val = ctUnderline.xgetVal();

                // The reverse of the underline mapping in setRunFontStyle. NONE adds no entry, and
                // any other Word type counts as UNDERLINE_ON.
                if (val.enumValue() == STUnderline.SINGLE) {
                    res.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                } else if (val.enumValue() == STUnderline.DOUBLE) {
                    res.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_TWO_PIXEL);
                } else if (val.enumValue() == STUnderline.THICK) {
                    res.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
                } else if (val.enumValue() == STUnderline.DOTTED_HEAVY) {
                    res.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_DOTTED);
                } else if (val.enumValue() == STUnderline.DOTTED) {
                    res.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_GRAY);
                } else if (val.enumValue() == STUnderline.DASH) {
                    res.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_DASHED);
                } else if (val.enumValue() != STUnderline.NONE) {
                    res.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                }
            }

            if (rPr != null && rPr.getShd() != null) {
                res.put(TextAttribute.BACKGROUND, stringToColorParse( rPr.getShd().getColor() ));
            } else if (styleRPr != null && styleRPr.getShd() != null) {
                res.put(TextAttribute.BACKGROUND, stringToColorParse( styleRPr.getShd().getColor() ));
            } else if (stylePPr != null && stylePPr.getShd() != null) {
                res.put(TextAttribute.BACKGROUND, stringToColorParse( stylePPr.getShd().getColor() ));
            }

            return res;
        }

        /**
         * Used to compare attributes between existing map attributes in Jasper Model and
         * all extracted attributes from rpr definitions.
         *
         * @param jasperAttributes the attributes of the jasper model.
         * @param runAttributes the attributes extracted from the doc run.
         * @param attributeName the attribute to be compared.
         * @return the jasper value if it must be applied to the run, null otherwise.
         * @param <V> the attribute value type.
         */
        @SuppressWarnings("unchecked")
        private <V> V readAttribute( Map<AttributedCharacterIterator.Attribute, Object> jasperAttributes, Map<AttributedCharacterIterator.Attribute, Object> runAttributes, AttributedCharacterIterator.Attribute attributeName ) {
            // Returns the model value to write, or null when nothing must be written. Run null,
            // model 10 gives 10. Run 10, model 10 gives null. Run 10, model null gives null. Run
            // 10, model 8 gives 8.
            V jasperValue = (V)jasperAttributes.get(attributeName);
            V runValue = (V)runAttributes.get(attributeName);
            if (runValue == null) {
                return jasperValue;
            } else if (jasperValue == null) {
                // the run defines the attribute but the jasper model doesn't
                return null;
            } else {
                if ( jasperValue.equals(runValue) ) {
                    // the document has already the same value of the jasper container
                    return null;
                } else {
                    // the jasper container attribute is different than doc stylesheet
                    // Example:
                    // container color is YELLOW
                    // document style color is BLACK
                    return jasperValue;
                }
            }
        }

        /**
         * Export report image into the document.
         *
         * @see J2WDocxPrintElementVisitorContext#getDocument()
         * @param image the element image.
         * @param context the export session context.
         * @see #findParagraph(J2WGridPageLayout.ComponentPosition, net.sf.jasperreports.engine.JRBoxContainer, J2WDocxPrintElementVisitorContext, boolean) 
         */
        @Override
        public void visit(JRPrintImage image, J2WDocxPrintElementVisitorContext context) {

            // An image without a renderable writes nothing.
            Renderable renderable = image.getRenderable();

            if (renderable != null) {
                int imageType;

                // Only JPEG, PNG, GIF and TIFF are accepted; unknown or any other type fails with
                // the image origin in the message.
                switch (renderable.getImageTypeValue()) {
                    case UNKNOWN:   throw new JRRuntimeException("Unknown image type: " + image.getOrigin());
                    case JPEG:      imageType = XWPFDocument.PICTURE_TYPE_JPEG; break;
                    case PNG:       imageType = XWPFDocument.PICTURE_TYPE_PNG;  break;
                    case GIF:       imageType = XWPFDocument.PICTURE_TYPE_GIF;  break;
                    case TIFF:      imageType = XWPFDocument.PICTURE_TYPE_TIFF; break;
                    default:        throw new JRRuntimeException("Unknown image type: (" + renderable.getImageTypeValue() + ") " + image.getOrigin());
                }

                try {
                    XWPFDocument document = context.getDocument();
                    ByteArrayInputStream inputImage = new ByteArrayInputStream(renderable.getImageData(jasperReportsContext));

                    J2WGridPageLayout.ComponentPosition position = context.getLayout().getElementPosition(image);
                    // The picture goes into a new run in the element's paragraph, which may be a
                    // table cell paragraph.
                    CTP paragraph = findParagraph(position, image, context, true).getParagraph();

                    CTR run = paragraph.addNewR();

                    // The raw paragraph and run are wrapped so addPicture can be used. Layout
                    // width and height in points are converted to EMU for the picture size.
                    XWPFParagraph xwpfParagraph = new XWPFParagraph( paragraph, document );
                    XWPFRun xrun = new XWPFRun(run, xwpfParagraph);
                    xrun.addPicture(inputImage, imageType, "", Units.toEMU(position.getWidth()), Units.toEMU(position.getHeight()));

                } catch (InvalidFormatException e) {
                    throw new JRRuntimeException("Unknown image type", e);
                } catch (JRException e) {
                    throw new JRRuntimeException("Unreadable image", e);
                } catch (IOException e) {
                    throw new JRRuntimeException("Write image error", e);
                }
            }
        }

        /**
         * Export report rect print element.
         *
         * @param rectangle the rect element of print model
         * @param context the session context
         * @see #findParagraph(J2WGridPageLayout.ComponentPosition, net.sf.jasperreports.engine.JRBoxContainer, J2WDocxPrintElementVisitorContext, boolean)
         */
        @Override
        public void visit(JRPrintRectangle rectangle, J2WDocxPrintElementVisitorContext context) {
            // Skipped when there is no pen, or when the pen width is zero and there is no opaque
            // solid fill with a back colour. A borderless filled rectangle is still drawn.
            if (rectangle.getLinePen() == null || (rectangle.getLinePen().getLineWidth() <= 0 && (rectangle.getModeValue() != ModeEnum.OPAQUE || rectangle.getFillValue() != FillEnum.SOLID || rectangle.getBackcolor() == null))) {
                return;
            }

            J2WGridPageLayout.ComponentPosition position = context.getLayout().getElementPosition(rectangle);
            // The rectangle's style is passed as the box container, so paragraph borders and
            // margins come from that style's box.
            FoundDocParagraph foundDocParagraph = findParagraph( position, rectangle.getStyle(), context, true );
            CTP paragraph = foundDocParagraph.getParagraph();

            CTR run = paragraph.addNewR();
            CTPicture ctPicture = run.addNewPict();

            XmlObject docRect;
            try {
                String zIndex = "z-index:251661312";
                String color =  colorToStringFormat( rectangle.getForecolor() );
                String fillcolor;
                String filltemplate;
                // Fill attributes and a solid fill child are written only for an opaque,
                // solid-filled rectangle.
                if ( rectangle.getModeValue() == ModeEnum.OPAQUE && rectangle.getFillValue() == FillEnum.SOLID ) {
                    fillcolor = "filled=\"t\" fillcolor=\"#" + colorToStringFormat( rectangle.getBackcolor() ) + "\"";
                    filltemplate = "\n" +
                            "\t<v:fill type=\"solid\" color2=\"#" + colorToStringFormat( rectangle.getBackcolor() ) + "\" o:detectmouseclick=\"t\"/>";
                } else {
                    fillcolor = "";
                    filltemplate = "";
                }
                // MessageFormat places the layout box and stroke into a VML rectangle. The number
                // patterns print two decimals, so x=10 gives margin-left:10.00pt. The shape id is
                // the element's hash code.
                String xmlAsString = MessageFormat.format(
                             "<v:rect xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\" style=\"position:absolute;margin-left:{0,number,0.00}pt;margin-top:{1,number,0.00}pt;width:{2,number,0.00}pt;height:{3,number,0.00}pt;{4}\" id=\"{5}\" o:spid=\"_x0000_s1026\" strokecolor=\"#{6}\" strokeweight=\"{7,number,0.00}\" {8}>" +
                             filltemplate +
                             "\n" +
                             "\t<v:stroke color=\"#{6}\" joinstyle=\"round\" endcap=\"flat\"/>" +
                             "</v:rect>"
                                  ,
                                  position.getX(),
                                  position.getY(),
                                  position.getWidth(),
                                  position.getHeight(),
                                  zIndex,
                                  String.valueOf( rectangle.hashCode() ),
                                  color,
                                  rectangle.getLinePen().getLineWidth(),
                                  fillcolor
                        );
                // Parse failures are rethrown as JRRuntimeException with a "Rectangle error:"
                // message.
                docRect = XmlObject.Factory.parse(xmlAsString);
            } catch ( XmlException e ) {
                throw new JRRuntimeException("Rectangle error:", e);
            }

            ctPicture.set(docRect);
        }

        /**
         * Export line element
         *
         * @param line the line element of print model
         * @param context the session context
         */
        @Override
        public void visit(JRPrintLine line, J2WDocxPrintElementVisitorContext context) {
            // A line without a pen or with a non-positive width writes nothing.
            if (line.getLinePen() == null || line.getLinePen().getLineWidth() <= 0) {
                return;
            }

            J2WGridPageLayout.ComponentPosition position = context.getLayout().getElementPosition(line);
            CTP paragraph = findParagraph( position, line.getStyle(), context, true ).getParagraph();

            CTR run = paragraph.addNewR();
            CTPicture ctPicture = run.addNewPict();

            XmlObject docLine;
            try {
                String zIndex = "z-index:251661312;";
                String color =  colorToStringFormat( line.getLinePen().getLineColor() );
                // The line runs from the box's top-left corner to its bottom-right corner. A box
                // at (10,20) sized 100×0 gives a horizontal line to (110,20).
                String xmlAsString = MessageFormat.format(
                        "<v:line xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\" from=\"{0,number,0.00}pt,{1,number,0.00}pt\" to=\"{2,number,0.00}pt,{3}pt\" style=\"position:absolute;{4}visibility:visible;mso-wrap-style:square;mso-width-percent:0;mso-height-percent:0;mso-wrap-distance-left:9pt;mso-wrap-distance-top:0;mso-wrap-distance-right:9pt;mso-wrap-distance-bottom:0;mso-position-horizontal:absolute;mso-position-horizontal-relative:text;mso-position-vertical:absolute;mso-position-vertical-relative:text;mso-width-percent:0;mso-height-percent:0;mso-width-relative:margin;mso-height-relative:margin\" id=\"{5}\" o:spid=\"_x0000_s1026\" strokecolor=\"#{6}\" strokeweight=\"{7,number,0.00}\"></v:line>",
                        position.getX(),
                        position.getY(),
                        position.getX() + position.getWidth(),
                        position.getY() + position.getHeight(),
                        zIndex,
                        String.valueOf( line.hashCode() ),
                        color,
                        line.getLinePen().getLineWidth()
                        );
                docLine = XmlObject.Factory.parse(xmlAsString);
            } catch ( XmlException e ) {
                throw new JRRuntimeException("Line error:", e);
            }

            ctPicture.set(docLine);
        }

        /**
         * Export report Ellipse print element.
         *
         * @param ellipse the ellipse element of print model
         * @param context the session context
         */
        @Override
        public void visit(JRPrintEllipse ellipse, J2WDocxPrintElementVisitorContext context) {
            // An ellipse without a pen or with a non-positive width writes nothing.
            if (ellipse.getLinePen() == null || ellipse.getLinePen().getLineWidth() <= 0) {
                return;
            }

            J2WGridPageLayout.ComponentPosition position = context.getLayout().getElementPosition(ellipse);
            CTP paragraph = findParagraph( position, ellipse.getStyle(), context, true ).getParagraph();

            CTR run = paragraph.addNewR();
            CTPicture ctPicture = run.addNewPict();

            XmlObject docOval;
            try {
                String zIndex = "z-index:251661312";
                String color =  colorToStringFormat( ellipse.getLinePen().getLineColor() );
                String fillcolor;
                // Only an opaque, solid-filled ellipse gets a fill colour.
                if ( ellipse.getModeValue() == ModeEnum.OPAQUE && ellipse.getFillValue() == FillEnum.SOLID ) {
                    fillcolor = "fillcolor=\"#" + colorToStringFormat( ellipse.getBackcolor() ) + "\"";
                } else {
                    fillcolor = "";
                }
                // The VML oval uses the same box, id and stroke scheme as the rectangle.
                String xmlAsString = MessageFormat.format(
                        "<v:oval xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\" " +
                                "style=\"position:absolute;margin-left:{0,number,0.00}pt;margin-top:{1,number,0.00}pt;width:{2,number,0.00}pt;height:{3,number,0.00}pt;{4}\" " +
                                "id=\"{5}\" o:spid=\"_x0000_s1026\" strokecolor=\"#{6}\" strokeweight=\"{7,number,0.00}\" {8}></v:oval>"
                        ,
                        position.getX(),
                        position.getY(),
                        position.getWidth(),
                        position.getHeight(),
                        zIndex,
                        String.valueOf( ellipse.hashCode() ),
                        color,
                        ellipse.getLinePen().getLineWidth(),
                        fillcolor
                );
                docOval = XmlObject.Factory.parse(xmlAsString);
            } catch ( XmlException e ) {
                throw new JRRuntimeException("Ellipse error:", e);
            }

            ctPicture.set(docOval);
        }

        /**
         * Export report frame and its component.
         *
         * @param frame frame object.
         * @param context the exporter context.
         */
        @Override
        public void visit(JRPrintFrame frame, J2WDocxPrintElementVisitorContext context) {

            // Child elements come from the layout and are visited with this visitor. Each child's
            // style is swapped for the visit and put back afterwards.
            Collection<JRPrintElement> elements = context.getLayout().listJRPrintElements(frame);

            JRStyle frameStyle = frame.getStyle();

            for (JRPrintElement element : elements) {
                // check if we must add the parent style information on element style
                // if the element as no style, add the style to the element
                // if the element has a style and the parent has present a style
                //     must be created a shared style under the document styles and shared with runs inside paragraphs

                JRStyle elementStyle = element.getStyle();

                // A child without a style takes the frame's style for the visit.
                if ( elementStyle == null ) {
                    element.setStyle( frameStyle );
                } else if ( frameStyle != null && context.getReport().getStylesMap().containsKey( elementStyle.getName() ) ) {

                    // A child whose style is registered in the report, inside a styled frame, gets
                    // a cloned style named from both mapped names. "Bold" in frame "Box" mapped to
                    // "Box1" gives "BoldBasedOnBox1".
                    JRStyle newElementStyle = (JRStyle)elementStyle.clone();
                    String newStyleName = context.remapStylesNameByJrStyle.get( newElementStyle.getName() ) + "BasedOn" + context.remapStylesNameByJrStyle.get( frameStyle.getName() );

                    // Renaming works only on JRBaseStyle clones; other style types fail.
                    if ( newElementStyle instanceof JRBaseStyle) {
                        ((JRBaseStyle)newElementStyle).rename( newStyleName );
                    } else {
                        throw new JRRuntimeException( "Operation not supported" );
                    }

                    // The combined style is registered once per document and based on the frame's
                    // mapped style; later frames reuse it by name.
                    if (!context.allStyles.contains(newStyleName)) {
                        buildStyles( context, Collections.singletonList(newElementStyle) );

                        XWPFStyles styles = context.getDocument().getStyles();
                        XWPFStyle style = styles.getStyle( newStyleName );
                        style.getCTStyle().addNewBasedOn().setVal( context.remapStylesNameByJrStyle.get( frameStyle.getName() ) );
                    }

                    // Template elements get the style on their template, and other elements on
                    // themselves, both here and when restoring.
                    if ( element instanceof JRTemplatePrintElement) {
                        ((JRTemplatePrintElement)element).getTemplate().setStyle( newElementStyle );
                    } else {
                        element.setStyle(newElementStyle);
                    }
                }

                // The child is visited while the swapped style is in place, so findParagraph and
                // setRunFontStyle see it.
                element.accept(this, context);

                // The original style, possibly null, is put back so the print element is left as
                // it was.
                if ( element instanceof JRTemplatePrintElement) {
                    ((JRTemplatePrintElement)element).getTemplate().setStyle( elementStyle );
                } else {
                    element.setStyle(elementStyle);
                }
            }
        }

        /**
         * Generic print elements are ignored and add nothing to the document.
         */
        @Override
        public void visit(JRGenericPrintElement printElement, J2WDocxPrintElementVisitorContext context) {
            // no op
        }
    }

}
