// Stand-in for the PDFView library's PDFView (com.joanzapata.pdfview): a View showing one page of
// a PDF file. load() counts the document's page objects (/Type /Page, not /Pages) on a background
// thread and reports that count to loadComplete on the main looper (0 if the file cannot be read).
// Pages are not rendered: the view draws a plain page placeholder with "page i / n".
// Page numbers: getCurrentPage() is 0-based; jumpTo(page) takes 1..getPageCount() (as the callers
// pass the page count itself), clamped into range.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.joanzapata.pdfview.listener.OnLoadCompleteListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount;
    private int currentPage;
    /** Raised by each load and recycle, so only the latest load reports. */
    private int generation;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(48);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void jumpTo(int page) {
        currentPage = Math.max(0, Math.min(page - 1, pageCount - 1));
        invalidate();
    }

    public void recycle() {
        generation++;
        pageCount = 0;
        currentPage = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (pageCount > 0) {
            canvas.drawText("page " + (currentPage + 1) + " / " + pageCount, getWidth() / 2f, getHeight() / 2f, textPaint);
        }
    }

    private static int countPages(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[(int) in.length()];
            in.readFully(data);
            Matcher matcher = PAGE.matcher(new String(data, "ISO-8859-1"));
            int count = 0;
            while (matcher.find()) {
                count++;
            }
            return count;
        } catch (IOException e) {
            return 0;
        }
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(File file) {
            this.file = file;
        }

        /** The page shown first, 0-based. */
        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public void load() {
            final int loadGeneration = ++generation;
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread("PDFView") {
                @Override
                public void run() {
                    final int pages = countPages(file);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadGeneration != generation) {
                                return;
                            }
                            pageCount = pages;
                            jumpTo(defaultPage + 1);
                            if (onLoadCompleteListener != null) {
                                onLoadCompleteListener.loadComplete(pages);
                            }
                        }
                    });
                }
            }.start();
        }
    }
}
