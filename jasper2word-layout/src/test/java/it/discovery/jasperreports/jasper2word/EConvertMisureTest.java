/*
 * Checks the unit conversions, which go through points as the common unit, and the lookup of the
 * spacing policy by name, each with small worked values.
 */
package it.discovery.jasperreports.jasper2word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;

import org.junit.Test;

public class EConvertMisureTest {

	@Test
	public void convertsBetweenUnitsThroughPoints() {
		assertEquals(240, EConvertMisure.POINTS.convertInto(EConvertMisure.th20_POINTS, 12), 0);
		assertEquals(12, EConvertMisure.HALF_POINTS.convertInto(EConvertMisure.POINTS, 24), 0);
		assertEquals(8, EConvertMisure.POINTS.convertInto(EConvertMisure.EIGHTS_POINTS, 1), 0);
		assertEquals(BigInteger.valueOf(127000), EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.EMU, 10));
		// 0.55 points times 20 is 11 only up to floating-point error, which the rounding in
		// convertIntoBigInteger absorbs.
		assertEquals(BigInteger.valueOf(11), EConvertMisure.POINTS.convertIntoBigInteger(EConvertMisure.th20_POINTS, 0.55));
	}

	@Test
	public void lineSpacingIsInLinesWithoutPointsAndInTwentiethsWithThem() {
		// With no point size, 1.5 lines times 240 is 360; with 12 points, 12 times 20 is 240
		// twentieths, times 2 lines is 480.
		assertEquals(BigInteger.valueOf(360), EConvertMisure.toLineSpacing(null, 1.5));
		assertEquals(BigInteger.valueOf(480), EConvertMisure.toLineSpacing(12.0, 2));
	}

	@Test
	public void spacingPolicyIsFoundByNameIgnoringCase() {
		assertEquals(J2WReportConfiguration.ESpacingPolicy.FIXED, J2WReportConfiguration.ESpacingPolicy.getByName("fixed"));
		// A name that matches no constant gives null, not an exception.
		assertNull(J2WReportConfiguration.ESpacingPolicy.getByName("loose"));
	}
}
