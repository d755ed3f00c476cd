package se.obmevo.corbit.client.layout.model;

/**
 * FTP connection layout model of the source panes.
 */
public class CorbitLayoutFTPSourceConnectionModel extends ACorbitLayoutFTPConnectionModel
{

    private static final long serialVersionUID = 1L;

    @Override
    public String getLayoutTypeID()
    {
        // Must equal CorbitLayoutFTPSourceConnection.getLayoutTypeID so the model and component pair
        // up.
        return("ftp-connection-source");
    }

}
