package se.obmevo.external;

/**
 * The client's view of the server's ExifTool: its setup as the server reports it.
 */
public class ClientExifTool extends ExifTool
{
}
