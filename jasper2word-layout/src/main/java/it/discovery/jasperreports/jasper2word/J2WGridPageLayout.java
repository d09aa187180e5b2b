/*
 * Turns one JasperReports page into a grid layout for a Word export. The constructor copies
 * margins and page size, then fillPositions walks the page's elements and, recursively, each
 * frame's children. Element edges are snapped by an ISimplifierGrid, and each element gets a
 * ComponentPosition with a header, footer or body part. Vertically overlapping elements are
 * grouped, and runs of groups become ComponentTableInfo tables with cell indexes, spans and merged
 * regions. Positions are then linked to their frames, sorted per frame and measured into
 * HeaderFooterPageInfo, which the getters expose once the constructor returns.
 */
package it.discovery.jasperreports.jasper2word;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRGenericPrintElement;
import net.sf.jasperreports.engine.JROrigin;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintEllipse;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintLine;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintRectangle;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.ExporterFilter;
import net.sf.jasperreports.engine.type.BandTypeEnum;
import net.sf.jasperreports.export.ReportExportConfiguration;

/**
 * All state is filled during construction. The inner position classes read pageInfo of the
 * enclosing instance, so a position's getY depends on the layout that created it.
 */
public class J2WGridPageLayout {

	private static final Logger log = Logger.getLogger(J2WGridPageLayout.class.getName());

	/**
	 * Keyed by instance identity, so two print elements that are equal still get separate
	 * positions. After construction, elements placed in a table map to ComponentPositionInTable.
	 */
	private final Map<JRPrintElement , ComponentPosition> elementPositions = new IdentityHashMap<>();

	/**
	 * The null key holds the page-level elements, which IdentityHashMap permits. Each frame key
	 * holds its direct exported children, ordered by JRPrintElementComparableKey.
	 */
	private final Map<JRPrintFrame, NavigableMap<JRPrintElementComparableKey, JRPrintElement>> sortedElements = new IdentityHashMap<>();

	/**
	 * Keyed by table id, so listTables returns tables in creation order across all frames of the
	 * page.
	 */
	private final NavigableMap<Integer, ComponentTableInfo> foundTables = new TreeMap<>();

	private final HeaderFooterPageInfo pageInfo = new HeaderFooterPageInfo();

	/**
	 * Margins the report leaves null stay 0. The page size is set before fillPositions because the
	 * footer measurements subtract from its height.
	 */
	public J2WGridPageLayout(JRPrintPage page, ReportExportConfiguration configuration, ISimplifierGrid simplifier, JasperPrint report) {
		if(report.getBottomMargin() != null){
			pageInfo.bottomMargin = report.getBottomMargin();
		}
		if(report.getTopMargin() != null){
			pageInfo.topMargin = report.getTopMargin();
		}
		if(report.getLeftMargin() != null){
			pageInfo.leftMargin = report.getLeftMargin();
		}
		if(report.getRightMargin() != null){
			pageInfo.rightMargin = report.getRightMargin();
		}
		pageInfo.pageSize = new Dimension(report.getPageWidth(), report.getPageHeight());
		fillPositions(page, configuration, simplifier);
	}

	/**
	 * Pass null for the page-level elements. Returns an empty collection for a frame with no
	 * laid-out children.
	 */
	public Collection<JRPrintElement> listJRPrintElements(JRPrintFrame parent) {
		// A null parent finds the page-level map, because fillPositions files top-level elements
		// under a null frame.
		NavigableMap<JRPrintElementComparableKey, JRPrintElement> elements = sortedElements.get(parent);
		if(elements == null){
			return Collections.emptyList();
		}
		return elements.values();
	}

	public ComponentPosition getElementPosition(JRPrintElement element){
		return elementPositions.get(element);
	}

	public Collection<ComponentTableInfo> listTables(){
		return foundTables.values();
	}

	private void fillPositions(JRPrintPage page, ReportExportConfiguration configuration, ISimplifierGrid simplifier){
		// One wrapping filter is shared by the whole recursion, so null and generic elements are
		// skipped at every frame depth.
		final ExporterFilter filter = new DefaultElementFilter(configuration.getExporterFilter());
		final J2WGridPageLayout.FoundPositionsStatus foundPositionsStatus = new J2WGridPageLayout.FoundPositionsStatus();
		// Fills elementPositions for every exported element at every depth, including frame
		// children, with null as the outer parent and zero offsets.
		findPositions(foundPositionsStatus, page.getElements(), filter, simplifier, elementPositions, null, 0, 0);
		final Set<Entry<JRPrintElement, ComponentPosition>> entries = elementPositions.entrySet();
		final Map<JRPrintElement, JRPrintFrame> frameForElement = new IdentityHashMap<>();
		for (Entry<JRPrintElement, ComponentPosition> entry : entries){
			final JRPrintElement element = entry.getKey();
			final ComponentPosition position = entry.getValue();
			// findPositions linked each child to its frame's position as it stood during
			// recursion. The frame's own entry can later be replaced by a table position when the
			// outer level builds tables, so the links are redone here from the final map.
			if(element instanceof JRPrintFrame){
				final JRPrintFrame frame = (JRPrintFrame) element;
				for (JRPrintElement subElement : frame.getElements()) {
					if(!filter.isToExport(subElement)){
						continue;
					}
					final ComponentPosition subPosition = elementPositions.get(subElement);
					subPosition.setParent(position);
					frameForElement.put(subElement, frame);

					// A table found inside a frame that is itself a table cell gets that cell as
					// parent, which nests the inner table in the cell.
					if(subPosition instanceof ComponentPositionInTable && position instanceof ComponentPositionInTable){
						((ComponentPositionInTable) subPosition).getTableInfo().setParent(position);
					}
				}
			}
		}
		// This pass runs only after every parent link is final, because the keys sort by position
		// and position ordering compares parents. The running index keeps keys unique, so elements
		// at the same spot do not overwrite each other.
		int elementIndex = 0;
		for (Entry<JRPrintElement, ComponentPosition> entry : elementPositions.entrySet()) {
			final JRPrintElement element = entry.getKey();
			final ComponentPosition position = entry.getValue();
			final JRPrintFrame frame = frameForElement.get(element);
			// frameForElement has no entry for page-level elements, so they fall under the null
			// key.
			NavigableMap<JRPrintElementComparableKey, JRPrintElement> groupSortedElements = sortedElements.get(frame);
			if(groupSortedElements == null){
				groupSortedElements = new TreeMap<>();
				sortedElements.put(frame, groupSortedElements);
			}
			groupSortedElements.put(new JRPrintElementComparableKey(element, position, elementIndex++), element);

			// Positions hold snapped page coordinates, so these measurements use getOriginalY
			// rather than the part-relative getY.
			if(position.getDocumentPart() != null){
				//Calc header/footer space
				if(position.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.FOOTER){
					if(pageInfo.footerHeight == null){
						pageInfo.footerHeight = pageInfo.pageSize.height - position.getOriginalY() - pageInfo.bottomMargin;
					}else{
						pageInfo.footerHeight = Math.max(pageInfo.footerHeight,
								pageInfo.pageSize.height - position.getOriginalY() - pageInfo.bottomMargin);
					}
					if(pageInfo.minFooter == null){
						pageInfo.minFooter = pageInfo.pageSize.height - position.getOriginalY();
					}else{
						pageInfo.minFooter = Math.min(pageInfo.minFooter,
								pageInfo.pageSize.height - position.getOriginalY());
					}
					if(pageInfo.maxFooter == null){
						pageInfo.maxFooter = pageInfo.pageSize.height - position.getOriginalY() - position.getHeight();
					}else{
						pageInfo.maxFooter = Math.min(pageInfo.maxFooter,
								pageInfo.pageSize.height - position.getOriginalY() - position.getHeight());
					}
				}else if(position.getDocumentPart() == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.HEADER){
					if(pageInfo.headerHeight == null){
						pageInfo.headerHeight = position.getOriginalY() + position.getHeight() - pageInfo.topMargin;
					}else{
						pageInfo.headerHeight = Math.max(pageInfo.headerHeight,
								position.getOriginalY() + position.getHeight() - pageInfo.topMargin);
					}
					if(pageInfo.minHeader == null){
						pageInfo.minHeader = position.getOriginalY();
					}else{
						pageInfo.minHeader = Math.min(pageInfo.minHeader,
								position.getOriginalY());
					}
					if(pageInfo.maxHeader == null){
						pageInfo.maxHeader = position.getOriginalY() + position.getHeight();
					}else{
						pageInfo.maxHeader = Math.max(pageInfo.maxHeader,
								position.getOriginalY() + position.getHeight());
					}
				}
			}
		}
		// This pass only writes the per-frame ordering to the FINE log. It guards each message so
		// text extraction is skipped when that level is off.
		for (Entry<JRPrintFrame, NavigableMap<JRPrintElementComparableKey, JRPrintElement>> entry : sortedElements.entrySet()) {
			final JRPrintFrame frame = entry.getKey();
			if(log.isLoggable(Level.FINE)){
				if(frame == null) log.fine("Master");
				else log.fine("Frame " + frame.hashCode());
			}
			for (Entry<JRPrintElementComparableKey, JRPrintElement> elementEntry : entry.getValue().entrySet()){
				if(log.isLoggable(Level.FINE)){
					final JRPrintElement value = elementEntry.getValue();
					final String sValue;
					if(value instanceof JRPrintText){
						sValue = ((JRPrintText) value).getFullText();
					}else{
						sValue = value.getClass().getSimpleName();
					}
					log.fine(MessageFormat.format("\t{5} - > {6}\t({0},{1}) [sid={2}, pid={3}, uuid={4}]",
							value.getX(), value.getY(), value.getSourceElementId(),
							value.getPrintElementId(), value.getUUID(), elementEntry.getKey(), sValue));
				}
			}
		}
	}

	/**
	 * Lays out one level of elements, either the page or a frame's children, then recurses into
	 * frames. It snaps edges, assigns a document part and position to each element, groups
	 * overlaps, and builds tables. Raw positions are written to outputPositions first. They are
	 * then overwritten by the table positions that findTables puts into currentStackPositions.
	 */
	private void findPositions(J2WGridPageLayout.FoundPositionsStatus foundPositionsStatus, List<JRPrintElement> elements, ExporterFilter filter,
							   ISimplifierGrid simplifier, Map<JRPrintElement, ComponentPosition> outputPositions, ComponentPosition parent,
							   int offsetX, int offsetY) {
		TreeSet<Integer> rows = new TreeSet<>();
		TreeSet<Integer> columns = new TreeSet<>();
		TreeMap<Integer, Integer> remapRows = new TreeMap<>();
		TreeMap<Integer, Integer> remapColumns = new TreeMap<>();
		// Grid edges come only from this level's elements. Each frame therefore snaps its children
		// on a grid of their own, shifted by the frame's offset.
		buildRawGrid(elements, filter, rows, columns, offsetX, offsetY);
		simplifyGrid(rows, columns, remapRows, remapColumns, simplifier);
		final Map<JRPrintElement, ComponentPosition> currentStackPositions = new IdentityHashMap<>();
		for (JRPrintElement element : elements) {
			// This uses the same filter as buildRawGrid, so every coordinate looked up in the
			// remap tables below was registered there.
			if(filter != null && !filter.isToExport(element)){
				continue;
			}
			// An element without an origin is treated as a title band element, which puts it in
			// the body.
			JROrigin origin = element.getOrigin();
			if(origin == null){
				origin = new JROrigin(BandTypeEnum.TITLE);
			}
			final J2WAbstractPrintElementVisitorContext.DocxDocumentPart part;
			// Only main-report page header and footer bands go to the Word header or footer.
			// Elements carrying a report name, such as subreport content, always stay in the body.
			if(origin.getReportName() == null){
				if(origin.getBandTypeValue() == BandTypeEnum.PAGE_HEADER){
					part = J2WAbstractPrintElementVisitorContext.DocxDocumentPart.HEADER;
				}else if(origin.getBandTypeValue() == BandTypeEnum.PAGE_FOOTER || origin.getBandTypeValue() == BandTypeEnum.LAST_PAGE_FOOTER){
					part = J2WAbstractPrintElementVisitorContext.DocxDocumentPart.FOOTER;
				}else{
					part = J2WAbstractPrintElementVisitorContext.DocxDocumentPart.BODY;
				}
			}else{
				part = J2WAbstractPrintElementVisitorContext.DocxDocumentPart.BODY;
			}
			// Coordinates are replaced by their snapped edges. Example: with columns remapped 0→0,
			// 3→0 and 100→100, an element at x=3, w=97 gets x 0 and width 100.
			ComponentPosition position = new ComponentPosition(
					remapColumns.get(element.getX() + offsetX),
					remapRows.get(element.getY() + offsetY),
					remapColumns.get(element.getWidth() + element.getX() + offsetX) - remapColumns.get(element.getX() + offsetX),
					remapRows.get(element.getHeight() + element.getY() + offsetY) - remapRows.get(element.getY() + offsetY),
					part
			);
			position.setParent(parent);
			outputPositions.put(element, position);
			currentStackPositions.put(element, position);
			// The frame's snapped x and y become the offset, so children receive absolute snapped
			// page coordinates, not frame-relative ones.
			if(element instanceof JRPrintFrame){
				final JRPrintFrame frame = (JRPrintFrame) element;
				J2WGridPageLayout.FoundPositionsStatus innerStatus = new J2WGridPageLayout.FoundPositionsStatus();
				// The table counter is passed in and read back so table ids stay unique across the
				// page. The element index restarts for each frame.
				innerStatus.tableId = foundPositionsStatus.tableId;
				findPositions(innerStatus, frame.getElements(), filter, simplifier, outputPositions, position,
						position.x, position.y);
				foundPositionsStatus.tableId = innerStatus.tableId;
			}
		}
		// Orders this level's elements by position so findConflicts can split them into runs in
		// top-to-bottom, left-to-right order.
		NavigableMap<JRPrintElementComparableKey, JRPrintElement> preOrderingElements = new TreeMap<>();
		for (Entry<JRPrintElement, ComponentPosition> entry : currentStackPositions.entrySet()){
			preOrderingElements.put(
					new JRPrintElementComparableKey(entry.getKey(), entry.getValue(), foundPositionsStatus.elementIndex++),
					entry.getKey());
		}
		final SortedMap<ConflictPosition, Set<JRPrintElement>> conflicts = findConflicts(currentStackPositions, preOrderingElements);
		// findTables may swap entries in currentStackPositions for ComponentPositionInTable, which
		// is why they are copied into the output afterwards.
		foundPositionsStatus.tableId = findTables(conflicts, currentStackPositions, foundTables, foundPositionsStatus.tableId, parent);
		outputPositions.putAll(currentStackPositions);
	}

	/**
	 * Each exported element adds its top, bottom, left and right edges, shifted by the frame
	 * offset. The sets remove duplicates and keep the edges sorted for simplifyGrid.
	 */
	private void buildRawGrid(List<JRPrintElement> elements, ExporterFilter filter, Set<Integer> rows, Set<Integer> columns,
							  int offsetX, int offsetY){
		for (JRPrintElement element : elements) {
			if(filter != null && !filter.isToExport(element)){
				continue;
			}
			rows.add(element.getY() + offsetY);
			rows.add(element.getY() + element.getHeight() + offsetY);
			columns.add(element.getX() + offsetX);
			columns.add(element.getX() + element.getWidth() + offsetX);
		}
	}

	/**
	 * Walks the sorted edges and maps each one either to itself, making it the new anchor, or to
	 * the last anchor when the simplifier calls them close. Example with a gap of 5: rows 0, 3,
	 * 10, 12, 20 map to 0, 0, 10, 10, 20. An edge is compared with the anchor, not with the
	 * previous edge, so 0, 3, 6 keeps 6.
	 */
	private void simplifyGrid(Set<Integer> rows, Set<Integer> columns,
							  Map<Integer, Integer> remapRows, Map<Integer, Integer> remapColumns,
							  ISimplifierGrid simplifier) {
		// The anchor starts at 0, not at the first edge, so with a gap of 5 an edge at 2 snaps to
		// 0.
		int oldValue = 0;
		for (Integer row : rows) {
			if (simplifier.canSimplifyRows(oldValue, row)) {
				remapRows.put(row, oldValue);
			} else {
				remapRows.put(row, row);
				oldValue = row;
			}
		}
		oldValue = 0;
		for (Integer column : columns) {
			if (simplifier.canSimplifyColumns(oldValue, column)) {
				remapColumns.put(column, oldValue);
			} else {
				remapColumns.put(column, column);
				oldValue = column;
			}
		}
	}

	/**
	 * Groups this level's elements into ConflictPosition groups. Elements within one run of the
	 * same band type and document part share a group when their row spans overlap, and elements
	 * sharing a grid name always share one. Every element ends up in exactly one group, alone if
	 * nothing joins it. The result is sorted by each group's top-left corner and then its id.
	 */
	private SortedMap<ConflictPosition, Set<JRPrintElement>> findConflicts(Map<JRPrintElement, ComponentPosition> rawElementPositions,
																		   NavigableMap<JRPrintElementComparableKey, JRPrintElement> sortedElements){
		SortedMap<ConflictPosition, Set<JRPrintElement>> groupsById = new TreeMap<>();
		Map<JRPrintElement, ConflictPosition> groupByElement = new IdentityHashMap<>();
		int nextIdConflict = 0;
		// Consecutive elements, in sorted order, with the same band type and document part form
		// one run. Overlap is only tested inside a run.
		List<List<JRPrintElement>> splitByBandTypeGroup = new ArrayList<>();
		BandTypeEnum lastBandType = null;
		J2WAbstractPrintElementVisitorContext.DocxDocumentPart lastDocxDocumentPart = null;
		List<JRPrintElement> currentGroup = null;
		for (JRPrintElement element : sortedElements.values()) {
			JROrigin origin = element.getOrigin();
			if (origin == null) {
				origin = new JROrigin(BandTypeEnum.TITLE);
			}
			final BandTypeEnum bandType = origin.getBandTypeValue();
			final J2WAbstractPrintElementVisitorContext.DocxDocumentPart docxDocumentPart = rawElementPositions.get(element).getDocumentPart();

			boolean currentConflict = canBeInConflict(element);
			// Band type and document part are compared with equals on the current element's
			// values. The first element always starts a run because the last values begin as null.
			boolean newGroup = !bandType.equals(lastBandType) || !docxDocumentPart.equals(lastDocxDocumentPart);
			String extraLog;
			if (newGroup) {
				currentGroup = new ArrayList<>();
				splitByBandTypeGroup.add(currentGroup);
				extraLog = ", New group";
			} else {
				extraLog = "";
			}
			log.fine(MessageFormat.format("Band = {0}, CanConflict = {1}{2}",
					bandType,
					currentConflict,
					extraLog));
			currentGroup.add(element);
			lastBandType = bandType;
			lastDocxDocumentPart = docxDocumentPart;
		}

		// Names are looked up across all runs, so elements sharing a grid name are grouped even
		// when they fall in different runs.
		Map<String, ConflictPosition> conflictByName = new TreeMap<>();

		for (List<JRPrintElement> group : splitByBandTypeGroup) {
			for (JRPrintElement element : group) {
				final ComponentPosition position1 = rawElementPositions.get(element);
				if (canBeInConflict(element)) {
					// A "jasper2docx.grid.name" property forces the element into the group
					// registered under that name, creating the group on first use.
					final String groupName = element.getPropertiesMap().getProperty("jasper2docx.grid.name");
					if (groupName != null) {
						ConflictPosition idConflicts = conflictByName.get(groupName);
						final ConflictPosition idConflictsOld = groupByElement.get(element);
						if(idConflicts == null){
							idConflicts = new ConflictPosition(position1.getDocumentPart(), nextIdConflict++);
							conflictByName.put(groupName, idConflicts);
							idConflicts.name = groupName;
						}
						groupByElement.put(element, idConflicts);
						Set<JRPrintElement> namedConflicts = groupsById.get(idConflicts);
						if(namedConflicts == null){
							namedConflicts = new HashSet<>();
							groupsById.put(idConflicts, namedConflicts);
						}
						namedConflicts.add(element);
						// If an overlap had already put this element in another group, that whole
						// group is folded into the named one and its members are re-pointed.
						if (idConflictsOld != null && idConflicts.getIdConflict() != idConflictsOld.getIdConflict()) {
							Set<JRPrintElement> movingElements = groupsById.remove(idConflictsOld);
							if (movingElements != null) {
								namedConflicts.addAll(movingElements);
								for (JRPrintElement movingElement : movingElements) {
									groupByElement.put(movingElement, idConflicts);
								}
							}
						}
					}
					// Each pair is visited in both orders, so checkForElementsConflict only needs
					// to catch one side of a containment.
					for (JRPrintElement cmpElement : group) {
						if (element != cmpElement && canBeInConflict(cmpElement)) {
							ComponentPosition position2 = rawElementPositions.get(cmpElement);
							if (checkForElementsConflict(position1, position2)) {
								final ConflictPosition idConflicts1 = groupByElement.get(cmpElement);
								final ConflictPosition idConflicts2 = groupByElement.get(element);
								final ConflictPosition idConflicts;
								// Works like a union: neither grouped makes a new group, one
								// grouped lends its group to the other, and two different groups
								// are merged.
								if (idConflicts1 == null && idConflicts2 == null) {
									idConflicts = new ConflictPosition(position1.getDocumentPart(), nextIdConflict++);
								} else if (idConflicts1 != null && idConflicts2 == null) {
									idConflicts = idConflicts1;
								} else if (idConflicts1 == null) {
									idConflicts = idConflicts2;
								} else if (idConflicts1.getIdConflict() != idConflicts2.getIdConflict()) {
									final ConflictPosition idConflictsToMove;
									if (idConflicts1.getIdConflict() < idConflicts2.getIdConflict()) {
										idConflicts = idConflicts1;
										idConflictsToMove = idConflicts2;
									} else {
										idConflicts = idConflicts2;
										idConflictsToMove = idConflicts1;
									}
									Set<JRPrintElement> elements = groupsById.get(idConflicts);
									final Set<JRPrintElement> movingElements = groupsById.remove(idConflictsToMove);
									elements.addAll(movingElements);
									for (JRPrintElement movingElement : movingElements) {
										groupByElement.put(movingElement, idConflicts);
									}
								}else{
									// Both elements are already in the same group, so nothing
									// changes.
									idConflicts = null;
								}
								if (idConflicts != null) {
									groupByElement.put(cmpElement, idConflicts);
									groupByElement.put(element, idConflicts);
									// The group is removed from the TreeMap before its bounds
									// change, because its sort key is its corner. It is put back
									// only after the bounds are updated.
									Set<JRPrintElement> elements = groupsById.remove(idConflicts);
									if (elements == null) {
										elements = new HashSet<>();
										groupsById.put(idConflicts, elements);
									}
									elements.add(cmpElement);
									elements.add(element);
									// Bounds grow to cover both elements. A fresh group starts at
									// MAX_VALUE and size 0, so the first union adopts the pair's
									// extent.
									idConflicts.setOriginalX(Math.min(idConflicts.getOriginalX(), Math.min(position1.getX(), position2.getX())));
									idConflicts.setOriginalY(Math.min(idConflicts.getOriginalY(), Math.min(position1.getOriginalY(), position2.getOriginalY())));
									idConflicts.setWidth(Math.max(idConflicts.getWidth(),
											Math.max(
													position1.getOriginalX() + position1.getWidth(),
													position2.getOriginalX() + position2.getWidth()
											) - idConflicts.getOriginalX()));
									idConflicts.setHeight(Math.max(idConflicts.getHeight(),
											Math.max(
													position1.getOriginalY() + position1.getHeight(),
													position2.getOriginalY() + position2.getHeight()
											) - idConflicts.getOriginalY()));
									groupsById.put(idConflicts, elements);
								}
							}
						}
					}
				}
				// Elements that cannot conflict, or that met no overlap and no name, get a
				// singleton group with their own bounds.
				if (!groupByElement.containsKey(element)) {
					ConflictPosition idConflict = new ConflictPosition(position1.getDocumentPart(), nextIdConflict++);
					idConflict.setOriginalX(position1.getOriginalX());
					idConflict.setOriginalY(position1.getOriginalY());
					idConflict.setWidth(position1.getWidth());
					idConflict.setHeight(position1.getHeight());
					groupByElement.put(element, idConflict);
					HashSet<JRPrintElement> noConflicts = new HashSet<>();
					noConflicts.add(element);
					groupsById.put(idConflict, noConflicts);
				}
			}
		}
		return groupsById;
	}

	/**
	 * True when position1's top lies in [top2, bottom2) or its bottom lies in (top2, bottom2]; x
	 * is ignored. Example: 10–30 against 20–25 is false. The reverse order, 20–25 against 10–30,
	 * is true, which the caller's two-way loop relies on.
	 */
	protected boolean checkForElementsConflict(ComponentPosition position1, ComponentPosition position2){
		return (position1.y >= position2.y && position1.y < position2.y + position2.height) ||
		(position1.y + position1.height > position2.y && position1.y + position1.height <= position2.y + position2.height);
	}

	/**
	 * Only images, texts and frames take part in grouping and table cells. Lines, rectangles,
	 * ellipses and other elements keep their plain positions.
	 */
	protected boolean canBeInConflict(JRPrintElement element){
		return element instanceof JRPrintImage
				|| element instanceof JRPrintText
				|| element instanceof JRPrintFrame;
	}

	/**
	 * Merges consecutive multi-element groups into table candidates, then turns each candidate
	 * spanning at least two grid columns into a ComponentTableInfo. Member positions become
	 * ComponentPositionInTable with grid spans and a merged cell index. It returns the next free
	 * table id for the caller to thread onward.
	 */
	private int findTables(SortedMap<ConflictPosition, Set<JRPrintElement>> conflicts,
						   Map<JRPrintElement, ComponentPosition> rawElementPositions,
						   Map<Integer, ComponentTableInfo> tables,
						   int nextTableId,
						   ComponentPosition parent){
		List<List<JRPrintElement>> candidateTableGroups = new ArrayList<>();
		List<JRPrintElement> currentGroup = null;
		BandTypeEnum lastBandTypeEnum = null;
		J2WAbstractPrintElementVisitorContext.DocxDocumentPart lastDocumentPart = null;
		boolean prevSingleElementGroup = false;
		// Groups arrive sorted top-left first. A multi-element group starts a new table candidate
		// when it follows a singleton, its band type orders before the previous one or its
		// document part differs. Candidates of size one are skipped below.
		for (Set<JRPrintElement> elements : conflicts.values()) {
			boolean newGroup = false;
			// A singleton group closes any running candidate and becomes a candidate of its own.
			// It is never a table, but it forces the next multi-element group to start fresh.
			if(elements.size() == 1){
				newGroup = true;
				prevSingleElementGroup = true;
			}else {
				final JRPrintElement first = elements.iterator().next();
				final BandTypeEnum bandTypeEnum = first.getOrigin().getBandTypeValue();
				final J2WAbstractPrintElementVisitorContext.DocxDocumentPart documentPart = rawElementPositions.get(first).getDocumentPart();
				// compareTo > 0 means the previous band type orders after this one in
				// BandTypeEnum, so a step back in band order breaks the candidate.
				if (lastBandTypeEnum == null || lastBandTypeEnum.compareTo(bandTypeEnum) > 0 || documentPart != lastDocumentPart) {
					newGroup = true;
				}else{
					if(prevSingleElementGroup) {
						newGroup = true;
					}
				}
				lastBandTypeEnum = bandTypeEnum;
				lastDocumentPart = documentPart;
				prevSingleElementGroup = false;
			}
			if (newGroup) {
				currentGroup = new ArrayList<>();
				candidateTableGroups.add(currentGroup);
			}
			currentGroup.addAll(elements);
		}

		for (List<JRPrintElement> elements : candidateTableGroups) {
			if(elements.size() > 1){
				NavigableSet<Integer> rows = new TreeSet<>();
				NavigableSet<Integer> columns = new TreeSet<>();
				boolean forceBreak = false;
				// Row heights are forced unless some member comes from a detail band.
				boolean forceRowHeight = true;
				J2WAbstractPrintElementVisitorContext.DocxDocumentPart band = null;
				for (JRPrintElement element : elements) {
					if(canBeInConflict(element)){
						ComponentPosition position = rawElementPositions.get(element);
						int col = position.getOriginalX();
						int row = position.getOriginalY();
						rows.add(row);
						rows.add(row + position.getHeight());
						columns.add(col);
						columns.add(col + position.getWidth());
						if(!forceBreak && element.getOrigin().getBandTypeValue() == BandTypeEnum.DETAIL){
							forceBreak = true;
						}
						if(forceRowHeight && element.getOrigin().getBandTypeValue() == BandTypeEnum.DETAIL){
							forceRowHeight = false;
						}
					}
					// The table takes the document part of its first element. Candidates are built
					// from runs that already share a part.
					if(band == null){
						band = rawElementPositions.get(element).getDocumentPart();
					}
				}
				if(band == null){
					band = J2WAbstractPrintElementVisitorContext.DocxDocumentPart.BODY;
				}
				// With two or fewer column edges the candidate is a single column, and its
				// elements keep their plain positions.
				if(columns.size() > 2){
					// Track sizes are the gaps between consecutive edges. Example: edges 0, 100,
					// 250, 400 give widths 100, 150, 150.
					int[] tableRows = new int[rows.size() - 1];
					int[] tableColumns = new int[columns.size() - 1];
					Integer oldInt = null;
					int index = 0;
					for (Integer row : rows) {
						if(oldInt != null){
							tableRows[index++] = row - oldInt;
						}
						oldInt = row;
					}
					oldInt = null;
					index = 0;
					for (Integer col : columns) {
						if(oldInt != null){
							tableColumns[index++] = col - oldInt;
						}
						oldInt = col;
					}
					int checkMaxRow = 0;
					int checkMaxCol = 0;
					// For each row, this maps a grid column to its Word cell index. It starts as
					// the identity and is compressed below for horizontal merges.
					final int[][] rightCellMerged = new int[tableRows.length][tableColumns.length];
					for(int row = 0; row < tableRows.length; row++){
						for(int col = 0; col < tableColumns.length; col++){
							rightCellMerged[row][col] = col;
						}
					}
					ComponentTableInfo tableInfo = new ComponentTableInfo(band, nextTableId++, tableRows, tableColumns, rightCellMerged);
					tableInfo.setOriginalX(columns.first());
					tableInfo.setOriginalY(rows.first());
					tableInfo.setWidth(columns.last() - columns.first());
					tableInfo.setHeight(rows.last() - rows.first());
					tableInfo.setBordered(false);
					tableInfo.setForceRowHeight(forceRowHeight);
					tableInfo.setParent(parent);
					tables.put(tableInfo.getTableId(), tableInfo);
					for (JRPrintElement element : elements) {
						if(canBeInConflict(element)){
							ComponentPositionInTable positionInTable = new ComponentPositionInTable(band, tableInfo);
							positionInTable.setParent(parent);
							ComponentPosition position = rawElementPositions.get(element);
							positionInTable.setOriginalX(position.getOriginalX());
							positionInTable.setOriginalY(position.getOriginalY());
							positionInTable.setWidth(position.getWidth());
							positionInTable.setHeight(position.getHeight());
							// An index is the count of edges strictly before a coordinate.
							// Example: columns 0, 100, 250, 400 and an element at x=100, w=300
							// give col 1 and colSpan 3 − 1 = 2.
							int originalCol = columns.headSet(position.getOriginalX(), false).size();
							int originalRow = rows.headSet(position.getOriginalY(), false).size();
							positionInTable.setCol(originalCol);
							positionInTable.setRow(originalRow);
							positionInTable.setColSpan(
									columns.headSet(position.getOriginalX() + position.getWidth(), false).size() - originalCol
							);
							positionInTable.setRowSpan(
									rows.headSet(position.getOriginalY() + position.getHeight(), false).size() - originalRow
							);
							checkMaxCol = Math.max(checkMaxCol, originalCol + positionInTable.getColSpan());
							checkMaxRow = Math.max(checkMaxRow, originalRow + positionInTable.getRowSpan());
							rawElementPositions.put(element, positionInTable);

							// Every multi-cell span is recorded as a merged region in grid units,
							// and row spans are kept only there.
							if(positionInTable.getColSpan() > 1 || positionInTable.getRowSpan() > 1) {
								final Rectangle mergedRegion = new Rectangle(originalCol, originalRow,
										positionInTable.getColSpan(), positionInTable.getRowSpan());
								tableInfo.mergedRegions.add(mergedRegion);
								if(mergedRegion.width > 1) {
									for (int rowOffset = 0; rowOffset < positionInTable.getRowSpan(); rowOffset++) {
										final int row = positionInTable.getRow() + rowOffset;
										// Within each spanned row, covered columns share the left
										// cell's index and later columns shift left by width − 1.
										// Example: four columns [0,1,2,3] with a span of 2 at col
										// 1 become [0,1,1,2]. Repeated merges in a row accumulate
										// the shift.
										for (int col = originalCol + 1; col < originalCol + mergedRegion.width; col++) {
											rightCellMerged[row][col] = rightCellMerged[row][col - 1];
										}
										for (int col = originalCol + mergedRegion.width; col < tableColumns.length; col++) {
											rightCellMerged[row][col] = rightCellMerged[row][col] - (mergedRegion.width - 1);
										}
									}
								}
							}
						}
					}
					// Cross-checks that the members' spans reach the last grid row and column,
					// since the edges came from these same elements.
					if(checkMaxCol != tableColumns.length || checkMaxRow != tableRows.length){
						throw new JRRuntimeException("Build table error");
					}
					// This must run after all merges in the table. It turns each member's grid
					// column into its merged Word cell index for its row, while colSpan stays in
					// grid units.
					for (JRPrintElement element : elements) {
						if(canBeInConflict(element)){
							ComponentPositionInTable position = (ComponentPositionInTable) rawElementPositions.get(element);
							final int colMerged = rightCellMerged[position.getRow()][position.getCol()];
							position.setCol(colMerged);
						}
					}
				}
			}

		}
		return nextTableId;
	}

	public HeaderFooterPageInfo getPageInfo() {
		return pageInfo;
	}

	public static interface ISimplifierGrid{
		boolean canSimplifyRows(int row1, int row2);
		boolean canSimplifyColumns(int col1, int col2);
	}

	/**
	 * Treats two edges as one when they are less than gapX or gapY apart. A gap of 0 or less never
	 * merges edges.
	 */
	public static class GapSimplifierGrid implements ISimplifierGrid{

		private final int gapX;
		private final int gapY;

		public GapSimplifierGrid(int gapX, int gapY){
			this.gapX = gapX;
			this.gapY = gapY;
		}

		public int getGapX() {
			return gapX;
		}

		public int getGapY() {
			return gapY;
		}

		@Override
		public boolean canSimplifyRows(int row1, int row2) {
			return Math.abs(row1 - row2) < gapY;
		}

		@Override
		public boolean canSimplifyColumns(int col1, int col2) {
			return Math.abs(col1 - col2) < gapX;
		}
	}

	/**
	 * Treats two edges as one when their distance divided by the base is below the percentage.
	 * Example: baseY 800 and percentY 0.01 merge a difference of 7 (0.00875) but not 8 (0.01).
	 */
	public static class PercentageSimplifierGrid implements ISimplifierGrid{
		private final double percentX;
		private final double percentY;
		private final int baseX;
		private final int baseY;

		public PercentageSimplifierGrid(double percentX, double percentY, int baseX, int baseY){
			this.percentX = percentX;
			this.percentY = percentY;
			this.baseX = baseX;
			this.baseY = baseY;
		}

		@Override
		public boolean canSimplifyRows(int row1, int row2) {
			// Equal edges always merge, even when the percentage is 0.
			if(row1 == row2) return true;
			final int diff = Math.abs(row1 - row2);
			return ((double) diff) / baseY < percentY;
		}

		@Override
		public boolean canSimplifyColumns(int col1, int col2) {
			if(col1 == col2) return true;
			final int diff = Math.abs(col1 - col2);
			return ((double) diff) / baseX < percentX;
		}
	}

	/**
	 * Holds an element's snapped page coordinates, its size, its document part and the position of
	 * the enclosing frame. Being an inner class, it resolves getY against the creating layout's
	 * pageInfo.
	 */
	public class ComponentPosition implements Comparable<ComponentPosition>{

		private int x;
		private int y;

		private int width;
		private int height;

		private ComponentPosition parent;

		private final J2WAbstractPrintElementVisitorContext.DocxDocumentPart documentPart;

		public ComponentPosition(J2WAbstractPrintElementVisitorContext.DocxDocumentPart documentPart) {
			this.documentPart = documentPart;
		}

		public ComponentPosition(int x, int y, int width, int height,
								 J2WAbstractPrintElementVisitorContext.DocxDocumentPart documentPart) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.documentPart = documentPart;
		}

		/**
		 * Returns the stored page x with no margin adjustment. Only y is made part-relative.
		 */
		public int getX() {
			return x;
		}

		public void setOriginalX(int x) {
			this.x = x;
		}

		/**
		 * Converts page y into a y relative to the element's own document part. With topMargin 20
		 * and headerHeight 30, body y=80 becomes 30. A missing header or footer height counts as
		 * 0, which is also the case while fillPositions is still accumulating them. A header
		 * element is measured from the header's top, minHeader, or the top margin until it is known.
		 */
		public int getY() {
			HeaderFooterPageInfo pageInfo = getPageInfo();
			int header = 0, footer = 0;
			if(pageInfo.getHeaderHeight() != null){
				header = pageInfo.getHeaderHeight();
			}
			if(pageInfo.getFooterHeight() != null){
				footer = pageInfo.getFooterHeight();
			}
			J2WAbstractPrintElementVisitorContext.DocxDocumentPart calcBand = getDocumentPart();
			if(calcBand == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.HEADER) {
				return y - (pageInfo.getMinHeader() != null ? pageInfo.getMinHeader() : pageInfo.getTopMargin());
			}else if(calcBand == J2WAbstractPrintElementVisitorContext.DocxDocumentPart.FOOTER) {
				return y - (pageInfo.getPageSize().height - footer - pageInfo.getBottomMargin());
			}else{
				return y - header - pageInfo.getTopMargin();
			}
		}

		public void setOriginalY(int y) {
			this.y = y;
		}

		public int getOriginalX() {
			return x;
		}

		public int getOriginalY() {
			return y;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public J2WAbstractPrintElementVisitorContext.DocxDocumentPart getDocumentPart() {
			return documentPart;
		}

		public ComponentPosition getParent() {
			return parent;
		}

		public void setParent(ComponentPosition parent) {
			this.parent = parent;
		}

		@Override
		public int compareTo(ComponentPosition o) {
			return compareResult(
					Integer.compare(y, o.y),
					Integer.compare(x, o.x),
					compareParents(o)
			);
		}

		/**
		 * A position with no parent sorts after one with a parent. Two parents are compared
		 * recursively up their chains.
		 */
		private int compareParents(ComponentPosition o){
			if(parent == null && o.parent != null){
				return 1;
			}else if(parent != null && o.parent == null){
				return -1;
			}else if(parent == null){
				return 0;
			}else{
				return parent.compareTo(o.parent);
			}
		}

		protected int compareResult(int... compareRes){
			for (int cmp : compareRes) {
				if(cmp != 0){
					return cmp;
				}
			}
			return 0;
		}

		@Override
		public String toString() {
			return MessageFormat.format("[(x={0},y={1}) -> (w={2},h={3})]", x, y, width, height);
		}
	}

	/**
	 * Accumulates the bounding box and id of one overlap group in findConflicts. The id keeps
	 * distinct groups with the same corner apart as TreeMap keys.
	 */
	private class ConflictPosition extends ComponentPosition{
		private final int idConflict;
		private String name;

		public ConflictPosition(J2WAbstractPrintElementVisitorContext.DocxDocumentPart documentPart, int idConflict) {
			super(documentPart);
			this.idConflict = idConflict;
			// MAX_VALUE corners and zero size let the first min/max union in findConflicts adopt
			// the members' bounds.
			setOriginalX(Integer.MAX_VALUE);
			setOriginalY(Integer.MAX_VALUE);
			setWidth(0);
			setHeight(0);
		}

		public String getName() {
			return name;
		}

		public int getIdConflict() {
			return idConflict;
		}

		@Override
		public int compareTo(ComponentPosition o) {
			int res = super.compareTo(o);
			if(res == 0 && o instanceof ConflictPosition){
				res = Integer.compare(idConflict, ((ConflictPosition) o).idConflict);
			}
			return res;
		}
	}

	/**
	 * Position of an element placed in a table. row and rowSpan, together with colSpan, are grid
	 * indexes, and after findTables col is the merged Word cell index within its row.
	 */
	public class ComponentPositionInTable extends ComponentPosition{
		private int row;
		private int col;
		private int rowSpan;
		private int colSpan;

		private final ComponentTableInfo tableInfo;

		public ComponentPositionInTable(J2WAbstractPrintElementVisitorContext.DocxDocumentPart band, ComponentTableInfo tableInfo) {
			super(band);
			this.tableInfo = tableInfo;
		}

		public int getRow() {
			return row;
		}

		public void setRow(int row) {
			this.row = row;
		}

		public int getCol() {
			return col;
		}

		public void setCol(int col) {
			this.col = col;
		}

		public int getRowSpan() {
			return rowSpan;
		}

		public void setRowSpan(int rowSpan) {
			this.rowSpan = rowSpan;
		}

		public int getColSpan() {
			return colSpan;
		}

		public void setColSpan(int colSpan) {
			this.colSpan = colSpan;
		}

		public ComponentTableInfo getTableInfo() {
			return tableInfo;
		}

		/**
		 * Against another table position, ties on the page position are broken by table id, then
		 * row, then col. Against any other position only the base ordering applies.
		 */
		@Override
		public int compareTo(ComponentPosition o) {
			if(o instanceof ComponentPositionInTable){
				ComponentPositionInTable that = (ComponentPositionInTable) o;
				return compareResult(
						super.compareTo(o),
						Integer.compare(this.tableInfo.getTableId(), that.tableInfo.getTableId()),
						Integer.compare(row, that.row),
						Integer.compare(col, that.col)
				);
			}
			return super.compareTo(o);
		}

		@Override
		public String toString() {
			return super.toString() + MessageFormat.format("[(c={0},r={1}) -> (w={2},h={3}), tableId={4}]",
					col, row, colSpan, rowSpan, tableInfo.getTableId());
		}
	}

	/**
	 * A table built by findTables. rows and columns hold track heights and widths, not edge
	 * coordinates. mapMergedCell holds, per row, the Word cell index of each grid column.
	 */
	public class ComponentTableInfo extends ComponentPosition{
		private final int tableId;
		private final int[] rows;
		private final int[] columns;
		private boolean bordered;
		private boolean forceRowHeight;
		private final List<Rectangle> mergedRegions;
		private String name;
		private final int[][] mapMergedCell;

		private ComponentTableInfo(J2WAbstractPrintElementVisitorContext.DocxDocumentPart band, int tableId, int[] rows, int[] columns,
								   int[][] mapMergedCell) {
			super(band);
			this.tableId = tableId;
			this.rows = rows;
			this.columns = columns;
			this.mergedRegions = new ArrayList<>();
			this.mapMergedCell = mapMergedCell;
		}

		public int getTableId() {
			return tableId;
		}

		public int[] getRows() {
			return rows;
		}

		public int[] getColumns() {
			return columns;
		}


		public boolean isBordered() {
			return bordered;
		}

		public void setBordered(boolean bordered) {
			this.bordered = bordered;
		}

		public boolean isForceRowHeight() {
			return forceRowHeight;
		}

		public void setForceRowHeight(boolean forceRowHeight) {
			this.forceRowHeight = forceRowHeight;
		}

		public List<Rectangle> getMergedRegions() {
			return Collections.unmodifiableList(mergedRegions);
		}

		/**
		 * Converts a grid column to a merged cell index in the given row. Example: with row map
		 * [0,1,1,2], grid column 2 gives cell 1.
		 */
		public Point getCellCoordinate(int column, int row){
			return new Point(mapMergedCell[row][column], row);
		}

		public Point getCellCoordinate(Point coord){
			return getCellCoordinate(coord.x, coord.y);
		}

		/**
		 * Returns the leftmost grid column whose merged index equals column. Example: with
		 * [0,1,1,2], cell 1 gives grid column 1 and cell 2 gives 3. An index not present in the
		 * row throws.
		 */
		public Point getInverseCellCoordinate(int column, int row){
			final int[] ints = mapMergedCell[row];
			for(int i = 0; i < ints.length; i++){
				final int col = ints[i];
				if(col == column){
					return new Point(i, row);
				}
			}
			throw new IllegalArgumentException("Invalid cell coordinate: (c="+column+", r="+row+")");
		}

		public Point getInverseCellCoordinate(Point coord){
			return getInverseCellCoordinate(coord.x, coord.y);
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return super.toString() +
					MessageFormat.format(" [rows={0},columns={1}]", rows.length, columns.length);
		}
	}

	/**
	 * Page geometry and the header and footer extents gathered in fillPositions. Extents stay null
	 * when the page has no element in that part.
	 */
	public static class HeaderFooterPageInfo{

		private Integer headerHeight;
		private Integer footerHeight;
		private Integer minHeader;
		private Integer maxHeader;
		private Integer minFooter;
		private Integer maxFooter;

		/**
		 * These stay 0 when the report supplies no value.
		 */
		private int rightMargin;
		private int leftMargin;
		private int topMargin;
		private int bottomMargin;
		private Dimension pageSize;

		private HeaderFooterPageInfo(){

		}

		public Integer getHeaderHeight() {
			return headerHeight;
		}

		public Integer getFooterHeight() {
			return footerHeight;
		}

		/**
		 * Returns a copy, so callers cannot resize the stored page.
		 */
		public Dimension getPageSize() {
			return new Dimension(pageSize);
		}

		public int getRightMargin() {
			return rightMargin;
		}

		public int getLeftMargin() {
			return leftMargin;
		}

		public int getTopMargin() {
			return topMargin;
		}

		public int getBottomMargin() {
			return bottomMargin;
		}

		public Integer getMinHeader() {
			return minHeader;
		}

		public Integer getMaxHeader() {
			return maxHeader;
		}

		public Integer getMinFooter() {
			return minFooter;
		}

		public Integer getMaxFooter() {
			return maxFooter;
		}

		/**
		 * Equality uses only header height, footer height and page size. Margins and the min/max
		 * extents are ignored, and hashCode matches that choice.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof HeaderFooterPageInfo)) return false;

			HeaderFooterPageInfo that = (HeaderFooterPageInfo) o;

			if (headerHeight != null ? !headerHeight.equals(that.headerHeight) : that.headerHeight != null) return false;
			if (footerHeight != null ? !footerHeight.equals(that.footerHeight) : that.footerHeight != null) return false;
			return pageSize.equals(that.pageSize);
		}

		@Override
		public int hashCode() {
			int result = headerHeight != null ? headerHeight.hashCode() : 0;
			result = 31 * result + (footerHeight != null ? footerHeight.hashCode() : 0);
			result = 31 * result + pageSize.hashCode();
			return result;
		}

		/**
		 * True as soon as any header or footer element contributed a height.
		 */
		public boolean containsHeaderFooter() {
			return footerHeight != null || headerHeight != null;
		}
	}

	/**
	 * Sort key for element maps. Ordering uses only the position and then the insertion index,
	 * while origin and type appear only in toString for the FINE log.
	 */
	private static class JRPrintElementComparableKey implements Comparable<J2WGridPageLayout.JRPrintElementComparableKey>{

		private final int index;

		private final JROriginKey origin;

		private final JRTypeKey type;

		private final ComponentPosition position;

		public JRPrintElementComparableKey(JRPrintElement element, ComponentPosition position, int index) {
			this.index = index;
			this.origin= new JROriginKey(element.getOrigin());
			this.position = position;
			if(element instanceof JRPrintText){
				type = JRTypeKey.TEXT;
			}else if(element instanceof JRPrintImage){
				type = JRTypeKey.IMAGE;
			}else if(element instanceof JRPrintRectangle || element instanceof JRPrintLine || element instanceof JRPrintEllipse){
				type = JRTypeKey.GRAPHICS;
			}else if(element instanceof JRPrintFrame){
				type = JRTypeKey.FRAME;
			}else{
				type = JRTypeKey.OTHER;
			}
		}

		@Override
		public int compareTo(J2WGridPageLayout.JRPrintElementComparableKey o) {
			return compareResult(o,
					position.compareTo(o.position));
		}

		/**
		 * The index decides when positions tie, so keys never compare equal and no element
		 * replaces another in a TreeMap.
		 */
		private int compareResult(J2WGridPageLayout.JRPrintElementComparableKey other, int... compareRes){
			for (int cmp : compareRes) {
				if(cmp != 0){
					return cmp;
				}
			}
			return Integer.compare(index, other.index);
		}

		@Override
		public String toString() {
			return MessageFormat.format("[origin={0}, type={1}, position={2}, index={3}]", origin.toString(),
					type.toString(), position.toString(), index);
		}
	}

	/**
	 * Wraps a JROrigin for ordering. A missing origin becomes an UNKNOWN band, so comparisons
	 * never meet a null origin.
	 */
	private static class JROriginKey implements Comparable<J2WGridPageLayout.JROriginKey>{
		private final JROrigin origin;

		public JROriginKey(JROrigin origin) {
			if (origin != null) {
				this.origin = origin;
			} else {
				this.origin = new JROrigin(BandTypeEnum.UNKNOWN);
			}
		}

		/**
		 * Orders by band type, then report name, then group name, with a null name placed before
		 * any non-null name.
		 */
		@Override
		public int compareTo(J2WGridPageLayout.JROriginKey o) {
			return compareResult(
					origin.getBandTypeValue().compareTo(o.origin.getBandTypeValue()),
					compareNullString(origin.getReportName(), o.origin.getReportName()),
					compareNullString(origin.getGroupName(), o.origin.getGroupName())
			);
		}

		private int compareResult(int... compareRes){
			for (int cmp : compareRes) {
				if(cmp != 0){
					return cmp;
				}
			}
			return 0;
		}

		private int compareNullString(String s1, String s2){
			if(s1 == null && s2 == null) return 0;
			if(s1 == null) return -1;
			if(s2 == null) return 1;
			return s1.compareTo(s2);
		}

		@Override
		public String toString() {
			return MessageFormat.format("[b={0}, r={1}, g={2}]", origin.getBandTypeValue(), origin.getReportName(),
					origin.getGroupName());
		}
	}

	private enum JRTypeKey{

		TEXT,
		IMAGE,
		GRAPHICS,
		FRAME,
		OTHER
	}

	/**
	 * Per-level counters for findPositions. tableId is copied into and out of each nested call,
	 * while elementIndex numbers only the elements of one level.
	 */
	private static class FoundPositionsStatus{
		private int tableId;
		private int elementIndex;

		public FoundPositionsStatus(){
			tableId = 0;
			elementIndex = 0;
		}
	}

	/**
	 * Combines the built-in exclusions with the export filter from the configuration, which may be
	 * absent.
	 */
	private static class DefaultElementFilter implements ExporterFilter{

		private final ExporterFilter defaultFilter;

		private DefaultElementFilter(ExporterFilter defaultFilter) {
			this.defaultFilter = defaultFilter;
		}

		@Override
		public boolean isToExport(JRPrintElement element) {
			// Null elements and generic print elements are never laid out, nor what the
			// configured filter rejects.
			return element != null && !(element instanceof JRGenericPrintElement)
					&& (defaultFilter == null || defaultFilter.isToExport(element));
		}
	}
}
