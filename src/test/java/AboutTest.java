/*
 * Opens the About screen from the settings and expects the version line, the storage figures,
 * scrolling by one line with the cursor keys and a return to the settings on key 48. A record
 * store handle closed afterwards must then report a size of 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AboutTest {

	@Test
	public void aboutShowsVersionAndStorageScrollsAndLeaves() throws Exception {
		ClimateControl midlet = Phone.start(true);
		// About reuses the InfoCanvas that shows errors, and showInfo marks this mode.
		final InfoCanvas about = midlet.errorScreen;
		Phone.command(midlet.aboutCommand);
		Phone.waitUntilShown(about);
		Phone.waitFor(() -> !about.firstPaint);
		assertTrue(about.showInfo);
		assertEquals("Версия: 0.6.1", about.infoLines[0]);
		assertTrue(Integer.parseInt(about.infoLines[13]) > 0);
		assertEquals(String.valueOf(about.usedBytes), about.infoLines[11]);

		Phone.key(about.getKeyCode(Canvas.DOWN));
		Phone.waitFor(() -> about.scrollOffset == 1);
		Phone.key(about.getKeyCode(Canvas.UP));
		Phone.waitFor(() -> about.scrollOffset == 0);
		Phone.key(48);
		Phone.waitUntilShown(midlet.settingsForm);

		RecordStoreHandle closed = new RecordStoreHandle("climate");
		closed.close();
		assertEquals(0, closed.getStoreSize(true));
	}
}
