package se.obmevo.corbit.client.integration;

import se.obmevo.external.ClientExifTool;

/**
 * Setup pane for ExifTool: the base pane's executable row is all it needs.
 */
public class ExifToolSetupPane extends AExternalToolSetupPane<ClientExifTool>
{
}
