// Stand-in for the PDFView library's OnLoadCompleteListener: told the page count once a document is loaded.
package com.joanzapata.pdfview.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
