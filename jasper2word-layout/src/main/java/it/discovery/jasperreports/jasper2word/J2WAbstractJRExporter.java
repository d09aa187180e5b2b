package it.discovery.jasperreports.jasper2word;

import java.util.List;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.PrintElementVisitor;
import net.sf.jasperreports.export.ExporterInputItem;
import net.sf.jasperreports.export.ExporterOutput;

/**
 * Exports all the input reports into one Word document: each page is laid out on a grid by
 * J2WGridPageLayout, then its elements are written by the visitor of the subclass.
 *
 * @param <D> the document type
 * @param <O> the exporter output type
 * @param <C> the exporter context, which holds the document
 * @param <V> the visitor context
 */
public abstract class J2WAbstractJRExporter<D, O extends ExporterOutput, C extends J2WExporterContext<D, O>, V extends J2WAbstractPrintElementVisitorContext<D>>
		extends JRAbstractExporter<J2WReportConfiguration, J2WExporterConfiguration, O, C> {

	/**
	 * Gap, in points, under which two grid lines of a page are merged into one.
	 */
	private static final int GRID_GAP = 5;

	protected J2WAbstractJRExporter(JasperReportsContext jasperReportsContext) {
		super(jasperReportsContext);
	}

	protected abstract C createNewExporterContext();

	protected abstract V createVisitorContext();

	protected abstract PrintElementVisitor<V> createPrintElementVisitor();

	protected abstract void prepareDocument(V context, JasperPrint report, boolean firstReport);

	protected abstract void prepareNewPage(V context, JRPrintPage page, int pageIndex, PageOrder pageOrder);

	protected abstract void finalizePage(V context, JRPrintPage page, int pageIndex, PageOrder pageOrder);

	@Override
	public void exportReport() throws JRException {
		ensureJasperReportsContext();
		ensureInput();
		initExport();
		ensureOutput();
		try {
			exporterContext = createNewExporterContext();
			D document = exporterContext.getDocument();
			V visitorContext = createVisitorContext();
			visitorContext.setDocument(document);
			PrintElementVisitor<V> visitor = createPrintElementVisitor();

			List<ExporterInputItem> items = exporterInput.getItems();
			// The page ranges are read first, so the last page of the whole export is known.
			int[][] ranges = new int[items.size()][];
			int lastItem = -1;
			for (int i = 0; i < items.size(); i++) {
				setCurrentExporterInputItem(items.get(i));
				ranges[i] = getPageIndexes();
				if (ranges[i][0] <= ranges[i][1]) {
					lastItem = i;
				}
			}

			boolean firstPage = true;
			for (int i = 0; i < items.size(); i++) {
				setCurrentExporterInputItem(items.get(i));
				visitorContext.setConfiguration(getCurrentItemConfiguration());
				visitorContext.setLastPageInfo(null);
				prepareDocument(visitorContext, jasperPrint, i == 0);

				List<JRPrintPage> pages = jasperPrint.getPages();
				for (int pageIndex = ranges[i][0]; pageIndex <= ranges[i][1]; pageIndex++) {
					JRPrintPage page = pages.get(pageIndex);
					J2WGridPageLayout layout = new J2WGridPageLayout(page, getCurrentItemConfiguration(),
							new J2WGridPageLayout.GapSimplifierGrid(GRID_GAP, GRID_GAP), jasperPrint);
					visitorContext.setLayout(layout);
					PageOrder order = new PageOrder(firstPage, i == lastItem && pageIndex == ranges[i][1]);
					firstPage = false;

					prepareNewPage(visitorContext, page, pageIndex, order);
					for (JRPrintElement element : layout.listJRPrintElements(null)) {
						element.accept(visitor, visitorContext);
					}
					finalizePage(visitorContext, page, pageIndex, order);
					visitorContext.setLastPageInfo(layout.getPageInfo());
				}
			}

			exporterContext.writeReport(document, exporterOutput);
		} finally {
			resetExportContext();
		}
	}

	/**
	 * The first and last index of the current item's pages to export; first above last when
	 * there are none.
	 */
	private int[] getPageIndexes() {
		int start = 0;
		int end = jasperPrint.getPages().size() - 1;
		PageRange pageRange = getPageRange();
		if (pageRange != null) {
			if (pageRange.getStartPageIndex() != null) {
				start = pageRange.getStartPageIndex();
			}
			if (pageRange.getEndPageIndex() != null) {
				end = pageRange.getEndPageIndex();
			}
		}
		return new int[] { start, end };
	}

	/**
	 * Where a page stands in the whole export, which may join several reports.
	 */
	public static class PageOrder {

		private final boolean firstestPage;

		private final boolean lastestPage;

		public PageOrder(boolean firstestPage, boolean lastestPage) {
			this.firstestPage = firstestPage;
			this.lastestPage = lastestPage;
		}

		/**
		 * @return true for the first page of the whole export
		 */
		public boolean isFirstestPage() {
			return firstestPage;
		}

		/**
		 * @return true for the last page of the whole export
		 */
		public boolean isLastestPage() {
			return lastestPage;
		}
	}
}
