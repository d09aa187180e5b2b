package it.discovery.jasperreports.jasper2word;

import java.math.BigInteger;

/**
 * The units of measure the DOCX helpers convert between. Each unit knows how many of it make one
 * point.
 */
public enum EConvertMisure {

	POINTS(1),
	/**
	 * Twentieths of a point (DXA), the unit of most OOXML page and paragraph measures.
	 */
	th20_POINTS(20),
	HALF_POINTS(2),
	EIGHTS_POINTS(8),
	/**
	 * English Metric Units, 12,700 to a point.
	 */
	EMU(12700);

	/**
	 * Word's line unit for automatic line spacing: 240 is one single line.
	 */
	private static final int AUTO_LINE = 240;

	private final double unitsPerPoint;

	EConvertMisure(double unitsPerPoint) {
		this.unitsPerPoint = unitsPerPoint;
	}

	/**
	 * Converts a value in this unit into the given unit. Example: 12 POINTS into th20_POINTS is
	 * 240.
	 */
	public double convertInto(EConvertMisure to, double value) {
		return value / unitsPerPoint * to.unitsPerPoint;
	}

	/**
	 * Like convertInto, rounded to the nearest whole unit.
	 */
	public BigInteger convertIntoBigInteger(EConvertMisure to, double value) {
		return BigInteger.valueOf(Math.round(convertInto(to, value)));
	}

	/**
	 * Line spacing for a paragraph: with no points, lines in Word's automatic unit (1.5 lines is
	 * 360); otherwise the points in twentieths times the lines (12 points is 240).
	 */
	public static BigInteger toLineSpacing(Double points, double lines) {
		if (points == null) {
			return BigInteger.valueOf(Math.round(lines * AUTO_LINE));
		}
		return BigInteger.valueOf(Math.round(POINTS.convertInto(th20_POINTS, points) * lines));
	}
}
