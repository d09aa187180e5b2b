package it.discovery.jasperreports.jasper2word;

import java.util.EnumMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * The state a print element visitor reads while it writes one page into the document.
 *
 * @param <D> the document type
 */
public abstract class J2WAbstractPrintElementVisitorContext<D> {

	/**
	 * The part of a Word page an element is written into.
	 */
	public enum DocxDocumentPart {
		HEADER,
		BODY,
		FOOTER
	}

	/**
	 * The kind of block last written into the document.
	 */
	public enum LastDocxElement {
		TABLE,
		TEXT_PARAGRAPH
	}

	private D document;

	private J2WGridPageLayout layout;

	private JasperPrint report;

	private J2WReportConfiguration configuration;

	private J2WGridPageLayout.HeaderFooterPageInfo lastPageInfo;

	private final Map<DocxDocumentPart, Integer> lastY = new EnumMap<>(DocxDocumentPart.class);

	private LastDocxElement lastDocxElement;

	private Integer lastParagraphX;

	private Integer lastParagraphWidth;

	public D getDocument() {
		return document;
	}

	public void setDocument(D document) {
		this.document = document;
	}

	public J2WGridPageLayout getLayout() {
		return layout;
	}

	/**
	 * Hands in the layout of the page about to be written; every part of the new page starts
	 * with lastY 0.
	 */
	public void setLayout(J2WGridPageLayout layout) {
		this.layout = layout;
		lastY.clear();
	}

	public JasperPrint getReport() {
		return report;
	}

	public void setReport(JasperPrint report) {
		this.report = report;
	}

	public J2WReportConfiguration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(J2WReportConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * The previous page's info, null on the first page of each report.
	 */
	public J2WGridPageLayout.HeaderFooterPageInfo getLastPageInfo() {
		return lastPageInfo;
	}

	public void setLastPageInfo(J2WGridPageLayout.HeaderFooterPageInfo lastPageInfo) {
		this.lastPageInfo = lastPageInfo;
	}

	/**
	 * The bottom of what was last written in that part of the current page.
	 */
	public int getLastY(DocxDocumentPart part) {
		Integer y = lastY.get(part);
		return y == null ? 0 : y;
	}

	public void setLastY(DocxDocumentPart part, int y) {
		lastY.put(part, y);
	}

	public LastDocxElement getLastDocxElement() {
		return lastDocxElement;
	}

	public void setLastDocxElement(LastDocxElement lastDocxElement) {
		this.lastDocxElement = lastDocxElement;
	}

	public Integer getLastParagraphX() {
		return lastParagraphX;
	}

	public void setLastParagraphX(Integer lastParagraphX) {
		this.lastParagraphX = lastParagraphX;
	}

	public Integer getLastParagraphWidth() {
		return lastParagraphWidth;
	}

	public void setLastParagraphWidth(Integer lastParagraphWidth) {
		this.lastParagraphWidth = lastParagraphWidth;
	}
}
