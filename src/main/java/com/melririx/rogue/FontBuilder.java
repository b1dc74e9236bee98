/*
 * Rasterises characters one at a time into an 8-bit alpha bitmap used as a glyph atlas. It records
 * each glyph's position and metrics in a flat int array and copies the pixels into a
 * caller-supplied byte buffer. RenderGlyphs packs glyphs left to right, wraps to a new row one
 * font height down, and stops when no row fits. UpdateImage swaps in a bitmap filled from a buffer
 * so packing can continue over those pixels.
 */
package com.melririx.rogue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FontBuilder {

	Bitmap m_pBmp = null;
	Canvas m_pCanvas = null;
	Paint m_pPaint = null;
	
	int m_nMaxChars = 0;
	char[] m_aChars = new char[1];
	
	public int[] m_naGlyphMetrics;
	public int m_nCursorX = 0;
	public int m_nCursorY = 0;
	
	public int m_nFontHeight;
	public int m_nBaseLine;
	public int m_nKernHeight;
	public ByteBuffer m_pBmpBytes;
	
	public FontBuilder(int nTextSize, int nBitmapWidth, int nBitmapHeight, int nMaxChars, ByteBuffer pBmpBytes) {
		m_nMaxChars = nMaxChars;
		// Five ints per character: x, y, width, negated left bearing and advance, indexed by the
		// character's position within one RenderGlyphs string.
		m_naGlyphMetrics = new int[m_nMaxChars * 5];
		
		m_pBmp = Bitmap.createBitmap(nBitmapWidth, nBitmapHeight, Bitmap.Config.ALPHA_8);
		m_pBmpBytes = pBmpBytes;
		m_pBmp.eraseColor(Color.TRANSPARENT);
		
		m_pCanvas = new Canvas(m_pBmp);
		
		m_pPaint = new Paint();
		m_pPaint.setAntiAlias(true);
		m_pPaint.setColor(Color.WHITE);
		m_pPaint.setTextSize(nTextSize);
		
		Paint.FontMetricsInt pFontMetrics = m_pPaint.getFontMetricsInt();
		// top is negative and bottom positive relative to the baseline, so top -20 and bottom 5
		// give height 25 and baseline 20.
		m_nFontHeight = pFontMetrics.bottom - pFontMetrics.top;
		m_nBaseLine = -pFontMetrics.top;
		m_nKernHeight = pFontMetrics.leading+m_nFontHeight;
		
		RogueActivity.Log_d(String.format("[FontBuilder] Size: %d, FontHeight: %d, BaseLine: %d, KernHeight: %d\n", nTextSize, m_nFontHeight, m_nBaseLine, m_nKernHeight));
	}
	
	public int RenderGlyphs(String sString, int nStartCursorX, int nStartCursorY) {
		int nCursorX = nStartCursorX;
		int nCursorY = nStartCursorY;
		
		// Returns 0 without drawing when not even one row fits below the start cursor.
		if (nCursorY + m_nFontHeight > m_pBmp.getHeight()) {
			m_nCursorX = nCursorX;
			m_nCursorY = nCursorY;
			return 0;
		}
		
		int nCharIndex;
		for(nCharIndex = 0; nCharIndex < sString.length(); nCharIndex++) {
			m_aChars[0] = sString.charAt(nCharIndex);
			
			int nAdvance = (int)m_pPaint.measureText(m_aChars, 0, 1);
						
			Rect pBounds = new Rect();
			m_pPaint.getTextBounds(m_aChars, 0, 1, pBounds);
			
			int nBearingX = pBounds.left;
			
			int nWidth = pBounds.width();
			
			// Wraps when the ink would pass the right edge. If the next row also fails to fit, it
			// stops, and nCharIndex is then the number of characters placed.
			if (nCursorX + nWidth > m_pBmp.getWidth()) {
				nCursorY += m_nFontHeight;
				if (nCursorY + m_nFontHeight > m_pBmp.getHeight()) {
					nCursorX = 0;
					break;
				}
				nCursorX = 0;
			} 
			
			// Indexes by character position, so the string may be at most m_nMaxChars long.
			final int nStride = nCharIndex * 5;
			m_naGlyphMetrics[nStride + 0] = nCursorX; 
			m_naGlyphMetrics[nStride + 1] = nCursorY; 
			m_naGlyphMetrics[nStride + 2] = nWidth;
			m_naGlyphMetrics[nStride + 3] = -nBearingX;
			m_naGlyphMetrics[nStride + 4] = nAdvance; 
			
			// Shifting left by the bearing puts the glyph's ink exactly at the cursor.
			m_pCanvas.drawText(m_aChars, 0, 1, nCursorX - nBearingX, nCursorY + m_nBaseLine, m_pPaint);
			
			// Cells are packed by ink width, not advance, so the advance is only recorded for
			// layout.
			nCursorX += nWidth;
		}
		
		m_nCursorX = nCursorX;
		m_nCursorY = nCursorY;
		
		((Buffer) m_pBmpBytes).clear();
		m_pBmp.copyPixelsToBuffer(m_pBmpBytes);
		
		return nCharIndex;
	}
	
	public void UpdateImage(ByteBuffer pBmpBytes, int nBitmapWidth, int nBitmapHeight) {
		m_pBmpBytes = pBmpBytes;
		m_pBmp.recycle();
		m_pBmp = Bitmap.createBitmap(nBitmapWidth, nBitmapHeight, Bitmap.Config.ALPHA_8);
		((Buffer) m_pBmpBytes).clear();
		// Loads the supplied pixels into the new bitmap. The second clear rewinds the buffer for
		// RenderGlyphs' next copy.
		m_pBmp.copyPixelsFromBuffer(m_pBmpBytes);
		m_pCanvas.setBitmap(m_pBmp);
		((Buffer) m_pBmpBytes).clear();
	}
	
}
