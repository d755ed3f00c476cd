package se.obmevo.corbit.client.integration;

import se.obmevo.external.ClientImageMagick;

/**
 * Setup pane for ImageMagick: the base pane's executable row is all it needs.
 */
public class ImageMagickSetupPane extends AExternalToolSetupPane<ClientImageMagick>
{
}
