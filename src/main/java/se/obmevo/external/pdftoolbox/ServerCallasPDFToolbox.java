package se.obmevo.external.pdftoolbox;

/**
 * The server's callas pdfToolbox: the one the server runs and checks.
 */
public class ServerCallasPDFToolbox extends CallasPDFToolbox
{
}
