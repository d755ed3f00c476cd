package se.obmevo.external;

/**
 * The server's ExifTool: the one the server runs and checks.
 */
public class ServerExifTool extends ExifTool
{
}
