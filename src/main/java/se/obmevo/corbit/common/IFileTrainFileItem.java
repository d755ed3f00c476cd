package se.obmevo.corbit.common;

import se.obmevo.IFileItem;

/**
 * A file handled by a workflow (local file, or FTP file copied locally).
 */
public interface IFileTrainFileItem extends IFileItem
{
}
