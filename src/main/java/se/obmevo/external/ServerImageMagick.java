package se.obmevo.external;

/**
 * The server's ImageMagick: the one the server runs and checks.
 */
public class ServerImageMagick extends ImageMagick
{
}
