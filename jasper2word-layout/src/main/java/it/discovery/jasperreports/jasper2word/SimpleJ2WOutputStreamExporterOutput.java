package it.discovery.jasperreports.jasper2word;

import java.io.OutputStream;
import java.io.PrintStream;

import net.sf.jasperreports.export.OutputStreamExporterOutput;

/**
 * The output the exporters fall back to when the caller set none: the document goes to standard
 * output, taken when the document is written.
 */
public class SimpleJ2WOutputStreamExporterOutput implements OutputStreamExporterOutput {

	private final boolean toClose;

	private PrintStream outputStream;

	/**
	 * @param toClose whether close() closes standard output; otherwise it is only flushed
	 */
	public SimpleJ2WOutputStreamExporterOutput(boolean toClose) {
		this.toClose = toClose;
	}

	@Override
	public OutputStream getOutputStream() {
		if (outputStream == null) {
			outputStream = System.out;
		}
		return outputStream;
	}

	@Override
	public void close() {
		if (outputStream != null) {
			if (toClose) {
				outputStream.close();
			} else {
				outputStream.flush();
			}
		}
	}
}
