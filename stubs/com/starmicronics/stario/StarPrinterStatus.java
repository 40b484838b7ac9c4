// Stand-in for the Star Micronics StarIO SDK StarPrinterStatus (not served here): only the fields
// this app reads. The stand-in port always reports a ready printer, so all stay false.
package com.starmicronics.stario;

public class StarPrinterStatus {

    public boolean offline = false;
    public boolean coverOpen = false;
    public boolean receiptPaperEmpty = false;
}
