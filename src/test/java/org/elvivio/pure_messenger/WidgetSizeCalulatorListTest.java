/*
 * Checks under Robolectric the message counts that WidgetSizeCalulatorList reports for given
 * widget and display sizes, orientation and force-small flag.
 */
package org.elvivio.pure_messenger;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetSizeCalulatorListTest {

	private static WidgetSizeCalulatorList calc(int height, int width, int orientation, int displayW, int displayH, boolean forceSmall) {
		// Every case shares the application context and the two 6 arguments, so the asserts differ
		// only in size, orientation, display and the force-small flag.
		return new WidgetSizeCalulatorList(RuntimeEnvironment.getApplication(), height, width, orientation, displayW, displayH, 6, 6, forceSmall);
	}

	@Test
	public void largeListRowsFollowDisplayAndCells() {
		// a 4-row widget on a 480x800 phone shows 8 rows, 6 when forced small
		assertEquals(8, calc(400, 320, 0, 480, 800, false).getNbMessagesPortrait());
		assertEquals(6, calc(400, 320, 0, 480, 800, true).getNbMessagesPortrait());
		// 399 is only three rows: the init value stays
		assertEquals(6, calc(399, 320, 0, 480, 800, false).getNbMessagesPortrait());
		// 5 columns on a 600x1024 tablet: 10 rows, in landscape too
		assertEquals(10, calc(400, 400, 0, 600, 1024, false).getNbMessagesPortrait());
		assertEquals(10, calc(400, 400, 1, 600, 1024, false).getNbMessagesLand());
		// Orientation 1 changes only the landscape count; the portrait count keeps the 6 seen in
		// the forced-small and 399-high cases.
		assertEquals(6, calc(400, 400, 1, 600, 1024, false).getNbMessagesPortrait());
	}
}
