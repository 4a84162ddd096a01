/*
 * Checks that BeanUtil.updateFrom copies every changed field except id, trimming strings and
 * taking over nulls, and returns true only when something changed.
 */
package net.taldatec.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BeanUtilTest {

	static class Bean {
		Integer id;
		String name;
		Integer count;

		Bean(Integer id, String name, Integer count) {
			this.id = id;
			this.name = name;
			this.count = count;
		}
	}

	@Test
	public void updateFromCopiesChangedFieldsButNotId() {
		Bean to = new Bean(1, "alt", 3);
		assertTrue(BeanUtil.updateFrom(to, new Bean(2, " neu ", null)));
		assertEquals(Integer.valueOf(1), to.id);
		assertEquals("neu", to.name);
		assertNull(to.count);
		// The values are the same again and only the id differs, so nothing changes and false is
		// expected.
		assertFalse(BeanUtil.updateFrom(to, new Bean(5, "neu", null)));
	}
}
