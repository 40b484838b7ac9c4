/*
 * Writes either an image or a block of text onto an A4 PDF at the given path using iText. Each
 * method binds a Document to a file stream, opens it, adds the content, appends a "Powered by"
 * footer paragraph when no DishManager instance exists or MyPlan reports the plan expired, and
 * then closes the document. Only the image path cleans up the output file when adding content
 * fails.
 */
package com.peldetia.android.cafe.printer;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

public class PrintPdf {

    public static void convertImage2Pdf(String label, String imagePath, String pdfPath) throws DocumentException, MalformedURLException, IOException {
        Document document = new Document(PageSize.A4);
        document.addAuthor("Acme Labs");
        FileOutputStream out = new FileOutputStream(pdfPath);
        try {
            PdfWriter.getInstance(document, out);
            document.open();
            Image image = Image.getInstance(imagePath);
            // Scales the image to 35% of its native size before centring it on the page.
            image.scalePercent(35);
            image.setAlignment(Element.ALIGN_CENTER);
            document.add(image);
        } catch (DocumentException | IOException | RuntimeException e) {
            out.close();
            new File(pdfPath).delete();
            throw e;
        }

        // The null test short-circuits, so getContext is only called when an instance exists.
        if (DishManager.getInstance() == null || MyPlan.isPlanExpired(DishManager.getInstance().getContext(), 0)) {
            Paragraph p1 = new Paragraph("\n\nPowered by Acme Labs");
            document.add(p1);
        }
        document.close();
    }

    public static void convertText2Pdf(String label, String text, String pdfPath) throws DocumentException, MalformedURLException, IOException {
        Document document = new Document(PageSize.A4);
        document.addAuthor("Acme Labs");
        PdfWriter.getInstance(document, new FileOutputStream(pdfPath));
        document.open();
        // Courier is monospaced, so text laid out in fixed columns keeps its alignment in the PDF.
        Font font = new Font(Font.FontFamily.COURIER, 10);
        Paragraph p1 = new Paragraph(text, font);
        document.add(p1);

        if (DishManager.getInstance() == null || MyPlan.isPlanExpired(DishManager.getInstance().getContext(), 0)) {
            p1 = new Paragraph("\n\nPowered by Acme Labs");
            document.add(p1);
        }
        document.close();
    }
}
