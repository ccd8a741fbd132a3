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
		assertTrue(heavy + "/" + light, heavy > 8500 && heavy < 9500 && light > 0);
		assertEquals("[10, 100]", w.getHostNoAndWeight().keySet().toString());
	}
}
