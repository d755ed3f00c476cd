package se.obmevo.external.pdftoolbox;

/**
 * The client's view of the server's pdfToolbox: its setup as the server reports it.
 */
public class ClientCallasPDFToolbox extends CallasPDFToolbox
{
}
