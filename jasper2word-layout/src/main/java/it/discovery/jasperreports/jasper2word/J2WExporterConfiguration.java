package it.discovery.jasperreports.jasper2word;

import net.sf.jasperreports.export.ExporterConfiguration;

/**
 * Export-wide settings of the jasper2word exporters.
 */
public interface J2WExporterConfiguration extends ExporterConfiguration {

}
