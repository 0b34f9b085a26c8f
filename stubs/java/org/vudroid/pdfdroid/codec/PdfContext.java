/*
 * Pages of one opened document share its renderer. A page's size is its crop box, with width and
 * height swapped when the rotation is 90 or 270. A bitmap is rendered at the largest scale that
 * fits inside both requested sides.
 */
package org.vudroid.pdfdroid.codec;

import android.graphics.Bitmap;

import com.dralaren.document.codec.CodecDocument;
import com.dralaren.document.codec.CodecPage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Stand-in for vudroid's native (MuPDF) PDF decoder: documents are opened, and their pages
 * rendered, by Apache PDFBox. One document is open at a time; opening another closes it.
 */
public class PdfContext {
	private PDDocument current;

	public synchronized CodecDocument openDocument(String fileName) throws IOException {
		if (current != null) {
			current.close();
			current = null;
		}
		final PDDocument doc = Loader.loadPDF(new File(fileName));
		current = doc;
		final PDFRenderer renderer = new PDFRenderer(doc);
		return new CodecDocument() {
			public int getPageCount() {
				return doc.getNumberOfPages();
			}

			public CodecPage getPage(int pageIndex) {
				return new Page(doc, renderer, pageIndex);
			}

			public void recycle() {
				try {
					doc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private static class Page implements CodecPage {
		private final PDDocument doc;
		private final PDFRenderer renderer;
		private final int index;
		private final float width, height;

		Page(PDDocument doc, PDFRenderer renderer, int index) {
			this.doc = doc;
			this.renderer = renderer;
			this.index = index;
			PDPage page = doc.getPage(index);
			PDRectangle box = page.getCropBox();
			boolean turned = page.getRotation() % 180 != 0;
			width = turned ? box.getHeight() : box.getWidth();
			height = turned ? box.getWidth() : box.getHeight();
		}

		public int getWidth() {
			return Math.round(width);
		}

		public int getHeight() {
			return Math.round(height);
		}

		public Bitmap getBitmap(int w, int h) {
			try {
				BufferedImage image;
				synchronized (doc) {
					image = renderer.renderImage(index, Math.min(w / width, h / height), ImageType.RGB);
				}
				int iw = image.getWidth(), ih = image.getHeight();
				int[] pixels = image.getRGB(0, 0, iw, ih, null, 0, iw);
				return Bitmap.createBitmap(pixels, iw, ih, Bitmap.Config.ARGB_8888);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		// A page holds nothing of its own here; the document holds what there is to free.
		public void recycle() {
		}
	}
}
