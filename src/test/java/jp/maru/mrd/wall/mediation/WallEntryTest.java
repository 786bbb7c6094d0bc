/*
 * Unit tests of WallEntry parsing one tab-separated settings line into provider name, weight and
 * indexed params; a trailing \r is dropped, a missing, non-numeric or negative weight reads as 0,
 * and a param index past the end gives null.
 */
package jp.maru.mrd.wall.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WallEntryTest {

	@Test
	public void readsProviderWeightAndParamsOfOneLine() {
		WallEntry e = new WallEntry("applipromotion\t3\t<html><a href=\"x\">x</a></html>\tsecond\r");
		assertEquals("applipromotion", e.getProviderName());
		assertEquals(3, e.getWeight());
		assertEquals("<html><a href=\"x\">x</a></html>", e.getParam(0));
		assertEquals("second", e.getParam(1));
		assertNull(e.getParam(2));
	}

	@Test
	public void missingOrMalformedWeightCountsZero() {
		assertEquals(0, new WallEntry("ast").getWeight());
		assertEquals(0, new WallEntry("ast\tmany").getWeight());
		assertEquals(0, new WallEntry("ast\t-2").getWeight());
		assertEquals("", new WallEntry("").getProviderName());
		assertNull(new WallEntry("ast\t1").getParam(0));
	}
}
