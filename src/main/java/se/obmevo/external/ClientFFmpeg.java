package se.obmevo.external;

/**
 * The client's view of the server's FFmpeg: its setup as the server reports it.
 */
public class ClientFFmpeg extends AbstractExternalTool
{
	public ClientFFmpeg()
	{
		super("ffmpeg", "FFmpeg", "ffmpeg", "-version");
	}
}
