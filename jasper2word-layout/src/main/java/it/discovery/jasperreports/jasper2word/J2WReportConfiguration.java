package it.discovery.jasperreports.jasper2word;

import net.sf.jasperreports.engine.JRPropertiesUtil;
import net.sf.jasperreports.engine.type.NamedEnum;
import net.sf.jasperreports.export.ReportExportConfiguration;
import net.sf.jasperreports.export.annotations.ExporterProperty;

/**
 * Per-report settings of the jasper2word exporters.
 */
public interface J2WReportConfiguration extends ReportExportConfiguration {

	/**
	 * Report or context property that chooses the spacing policy, EDITABLE or FIXED.
	 */
	String PROPERTY_SPACING_POLICY = JRPropertiesUtil.PROPERTY_PREFIX + "export.j2w.spacing.policy";

	@ExporterProperty(value = PROPERTY_SPACING_POLICY, stringDefault = "EDITABLE")
	ESpacingPolicy getSpacingPolicy();

	/**
	 * How a vertical gap between elements is written.
	 */
	enum ESpacingPolicy implements NamedEnum {
		/**
		 * Blank paragraphs a reader can type into, the remainder as paragraph spacing.
		 */
		EDITABLE,
		/**
		 * Paragraph spacing only.
		 */
		FIXED;

		@Override
		public String getName() {
			return name();
		}

		/**
		 * Case is ignored; an unknown name gives null.
		 */
		public static ESpacingPolicy getByName(String name) {
			for (ESpacingPolicy policy : values()) {
				if (policy.getName().equalsIgnoreCase(name)) {
					return policy;
				}
			}
			return null;
		}
	}
}
