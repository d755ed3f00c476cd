package se.obmevo.corbit.client.integration;

import se.obmevo.external.ClientFFmpeg;

/**
 * Setup pane for FFmpeg: the base pane's executable row is all it needs.
 */
public class FFmpegSetupPane extends AExternalToolSetupPane<ClientFFmpeg>
{
}
