/*
 * Checks that WeightRandom draws in proportion to the weights and that each instance has its own
 * table.
 */
package cn.torbenia.kits;

import static org.junit.Assert.*;

import org.junit.Test;

public class WeightRandomTest
{
	@Test
	public void drawsFollowTheWeights()
	{
		WeightRandom<String> w = WeightRandom.create();
		w.add("light", 10);
		w.add("none", 0);
		w.add("heavy", 90);
		int heavy = 0, light = 0;
		for (int i = 0; i < 10000; i++) {
			if (w.next().equals("heavy"))
				heavy++;
			else
				light++;
		}
		// Out of 10,000 draws at 90% weight, about 9000 should be heavy; the bounds allow 500
		// either way.
		assertTrue(heavy + "/" + light, heavy > 8500 && heavy < 9500 && light > 0);
		// Keys are running totals of weight, 10 then 10+90; the zero weight adds no key.
		assertEquals("[10, 100]", w.getHostNoAndWeight().keySet().toString());

		// each instance keeps its own table, and a later weight reaches it
		WeightRandom<String> other = WeightRandom.create();
		other.add("only", 5);
		assertEquals("{5=only}", other.getHostNoAndWeight().toString());
		assertEquals("{10=light, 100=heavy}", w.getHostNoAndWeight().toString());
		other.add("more", 5);
		assertEquals("{5=only, 10=more}", other.getHostNoAndWeight().toString());
	}
}
