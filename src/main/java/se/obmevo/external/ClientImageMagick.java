package se.obmevo.external;

/**
 * The client's view of the server's ImageMagick: its setup as the server reports it.
 */
public class ClientImageMagick extends ImageMagick
{
}
