package se.obmevo.corbit.client.layout.model;

/**
 * FTP connection layout model of the action panes.
 */
public class CorbitLayoutFTPActionConnectionModel extends ACorbitLayoutFTPConnectionModel
{

    private static final long serialVersionUID = 1L;

    @Override
    public String getLayoutTypeID()
    {
        // Must equal CorbitLayoutFTPActionConnection.getLayoutTypeID so the model and component pair
        // up.
        return("ftp-connection-action");
    }

}
