/*
 * Renders glyphs with FontBuilder into a direct byte buffer of one byte per pixel, 64 wide. It
 * checks the row packing recorded in m_naGlyphMetrics, the stop once the image is full, and that
 * UpdateImage moves to a taller buffer without losing pixels. NATIVE graphics mode makes
 * Robolectric draw real pixels, so inked bytes can be counted.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontBuilderTest {
	
	/**
	 * Counts the nonzero bytes in [nFrom, nTo).
	 */
	private static int InkedBytes(ByteBuffer bytes, int nFrom, int nTo) {
		int nInked = 0;
		for (int i = nFrom; i < nTo; i++)
			if (bytes.get(i) != 0)
				nInked++;
		return nInked;
	}
	
	@Test
	public void PacksGlyphsIntoTheEnginesBufferUntilFull() {
		ByteBuffer bytes = ByteBuffer.allocateDirect(64 * 48);
		FontBuilder builder = new FontBuilder(16, 64, 48, 32, bytes);
		int nRowHeight = builder.m_nFontHeight;
		String sText = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		int nPlaced = builder.RenderGlyphs(sText, 0, 0);
		assertTrue(nPlaced > 0 && nPlaced < sText.length());
		// Five ints per glyph: i*5 is x, i*5+1 is y, and x plus i*5+2 gives where the next glyph
		// on that row starts.
		int[] m = builder.m_naGlyphMetrics;
		int nRows = 1;
		for (int i = 1; i < nPlaced; i++) {
			if (m[i * 5 + 1] == m[(i - 1) * 5 + 1])
				assertEquals(m[(i - 1) * 5] + m[(i - 1) * 5 + 2], m[i * 5]);
			else {
				// A glyph that does not fit starts the next row at x 0.
				assertEquals(0, m[i * 5]);
				assertEquals(m[(i - 1) * 5 + 1] + nRowHeight, m[i * 5 + 1]);
				nRows++;
			}
		}
		// Rows are filled top to bottom until none fits, so a 48-line image holds 48 / nRowHeight
		// rows.
		assertEquals(48 / nRowHeight, nRows);
		assertTrue(InkedBytes(bytes, 0, 64 * nRowHeight) > 0);
		
		// No row left: nothing is placed.
		assertEquals(0, builder.RenderGlyphs("Z", 0, 48 - nRowHeight + 1));
		
		// A taller image keeps the pixels drawn so far and takes the rest.
		ByteBuffer taller = ByteBuffer.allocateDirect(64 * 192);
		taller.put(bytes.duplicate().rewind());
		builder.UpdateImage(taller, 64, 192);
		int nInked = InkedBytes(taller, 0, 64 * 48);
		// The remaining glyphs start on the first free row, y = nRows × nRowHeight, and all of
		// them fit in 192 lines.
		assertEquals(sText.length() - nPlaced, builder.RenderGlyphs(sText.substring(nPlaced), 0, nRows * nRowHeight));
		assertEquals(nInked, InkedBytes(taller, 0, 64 * 48));
		assertTrue(InkedBytes(taller, 64 * nRows * nRowHeight, 64 * 192) > 0);
	}
	
}
