package se.obmevo.external;

/**
 * The server's FFmpeg: the one the server runs and checks.
 */
public class ServerFFmpeg extends AbstractExternalTool
{
	public ServerFFmpeg()
	{
		super("ffmpeg", "FFmpeg", "ffmpeg", "-version");
	}
}
